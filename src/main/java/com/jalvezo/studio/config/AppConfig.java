/*
 * Reads the application settings from classpath YAML once and serves them through static getters.
 * load parses /application.yaml, then, if a file for the active profile exists, deep-merges it
 * over the base so profile values win key by key. The merged tree is held in one static map. Every
 * getter reaches it through app(), which loads on first use, and reads the nested "app" section,
 * falling back to built-in defaults for absent keys. Server endpoint getters join a configured
 * path onto a base URL, which an environment variable can replace.
 */
package com.jalvezo.studio.config;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class AppConfig {

    /**
     * Parsed and merged YAML root. It is null until load succeeds; after that load returns at
     * once, so later resource changes are not picked up.
     */
    private static Map<String, Object> config;

    public static void load() {
        if (config != null) return;
        Yaml  yaml  = new Yaml();
        try (InputStream is = AppConfig.class.getResourceAsStream("/application.yaml")) {
            if (is == null) {
                throw new IllegalStateException("application.yaml not found in resources");
            }
            // The base file must be present. The profile file is optional, and a missing one
            // leaves the base unchanged.
            config = yaml.load(is);
            String profile = resolveProfile();
            try (InputStream profileStream = AppConfig.class.getResourceAsStream("/application-" + profile + ".yaml")) {
                if (profileStream != null) {
                    Map<String, Object> overrides = yaml.load(profileStream);
                    config = deepMerge(config, overrides);
                }
            }
        } catch (Exception e) {
            // Any parse or I/O failure, including the missing-file error above, reaches the first
            // caller of a getter as an unchecked exception.
            throw new RuntimeException("Failed to load application.yaml: " + e.getMessage(), e);
        }
    }

    private static String resolveProfile() {
        String configured = System.getenv("JALVEZO_PROFILE");
        // JALVEZO_PROFILE set to " Staging " gives "staging" and loads /application-staging.yaml;
        // unset or blank means prod.
        if (configured != null && !configured.isBlank()) {
            return configured.trim().toLowerCase();
        }
        return "prod";
    }

    // ── getters ──────────────────────────────────────────────────────────────

    @SuppressWarnings("unchecked")
    private static Map<String, Object> app() {
        if (config == null) {
            load();
        }
        return (Map<String, Object>) config.get("app");
    }

    public static String getAppName()  { return (String) app().getOrDefault("name",    "JalveZo Studio"); }

    public static String getVersion()  { return (String) app().getOrDefault("version", "0.0.0"); }

    /**
     * With no buildId key, the build id equals the version, which is 0.0.0 when neither key is
     * set.
     */
    public static String getBuildId()  { return (String) app().getOrDefault("buildId", getVersion()); }

    public static String getReleaseTag() {
        return (String) app().getOrDefault("releaseTag", "local-" + getVersion());
    }

    public static String getProfile() {
        // Reads the environment on each call, so it reports the current variable, which need not
        // be the profile used when the YAML was merged.
        return resolveProfile();
    }

    @SuppressWarnings("unchecked")
    public static boolean isTelemetryEnabled() {
        Map<String, Object> telemetry = (Map<String, Object>) app().get("telemetry");
        // Only a YAML boolean true enables telemetry. A missing section, a missing key or the
        // string "true" gives false.
        return telemetry != null && Boolean.TRUE.equals(telemetry.getOrDefault("enabled", false));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> server() {
        return (Map<String, Object>) app().get("server");
    }

    public static String getServerBaseUrl() {
        String override = System.getenv("JALVEZO_SERVER_BASE_URL");
        // The variable takes precedence over YAML and is returned untrimmed. Every endpoint getter
        // below builds on this value.
        if (override != null && !override.isBlank()) {
            return override;
        }

        Map<String, Object> server = server();
        return server != null ? (String) server.getOrDefault("baseUrl", "http://localhost:8787") : "http://localhost:8787";
    }

    public static String getReleaseManifestUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("releaseManifestPath", "/api/v1/releases/latest") : "/api/v1/releases/latest";
        return joinServerUrl(path);
    }

    public static String getUsageEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("usagePath", "/api/v1/usage") : "/api/v1/usage";
        return joinServerUrl(path);
    }

    public static String getUserIdentityEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("userIdentityPath", "/api/v1/users/register") : "/api/v1/users/register";
        return joinServerUrl(path);
    }

    public static String getCertificateEndpointUrl() {
        Map<String, Object> server = server();
        String path = server != null ? (String) server.getOrDefault("certificatePath", "/api/v1/certificates/issue") : "/api/v1/certificates/issue";
        return joinServerUrl(path);
    }

    public static String getDefaultCluster() {
        return (String) app().getOrDefault("defaultCluster", "jalvezo-minikube");
    }

    public static String getConfigDirName() {
        return (String) app().getOrDefault("configDirName", ".jalvezo-studio");
    }

    private static String joinServerUrl(String path) {
        String baseUrl = getServerBaseUrl();
        if (path == null || path.isBlank()) {
            return baseUrl;
        }
        if (path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }

        if (baseUrl.endsWith("/") && path.startsWith("/")) {
            return baseUrl.substring(0, baseUrl.length() - 1) + path;
        }
        if (!baseUrl.endsWith("/") && !path.startsWith("/")) {
            return baseUrl + "/" + path;
        }
        return baseUrl + path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> deepMerge(Map<String, Object> base, Map<String, Object> overrides) {
        // A null side, as produced by an empty YAML file, leaves the other side as the result.
        if (base == null) return overrides;
        if (overrides == null) return base;
        // Copying base leaves both input maps unmodified. Key order follows base, with new
        // override keys appended.
        Map<String, Object> merged = new LinkedHashMap<>(base);
        overrides.forEach((key, value) -> {
            Object current = merged.get(key);
            // The merge recurses only when both values are maps; lists and scalars from the
            // override replace the base value whole. For example, {server:{baseUrl:a,
            // usagePath:b}} merged with {server:{baseUrl:c}} keeps usagePath b and sets baseUrl c.
            if (current instanceof Map<?, ?> currentMap && value instanceof Map<?, ?> nextMap) {
                merged.put(key, deepMerge((Map<String, Object>) currentMap, (Map<String, Object>) nextMap));
            } else {
                merged.put(key, value);
            }
        });
        return merged;
    }
}
