/*
 * Persists a single pending update as a pretty-printed JSON object in updates/pending-update.json
 * under the user's config folder, the same folder where UpdateInstaller caches installers. Each
 * record call replaces the whole file, readPendingUpdate returns its keys as a map, and
 * clearPendingUpdate deletes it. Every operation logs failures and carries on instead of throwing,
 * so callers see an empty map or a missing file rather than an exception.
 */
package com.jalvezo.studio.core.check;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UpdateStateService {

    /**
     * This is a default Jackson mapper writing a plain map, so the JSON keys are exactly those put
     * below.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private UpdateStateService() {}

    public static void recordPendingUpdate(String targetVersion,
                                           String targetBuildId,
                                           String sourceVersion,
                                           String sourceBuildId,
                                           String installerName,
                                           Path installerPath) {
        // Short form for callers without asset details. Platform, type, URL and hash are stored as
        // empty strings.
        recordPendingUpdate(
                targetVersion,
                targetBuildId,
                sourceVersion,
                sourceBuildId,
                installerName,
                installerPath,
                "",
                "",
                "",
                ""
        );
    }

    public static void recordPendingUpdate(String targetVersion,
                                           String targetBuildId,
                                           String sourceVersion,
                                           String sourceBuildId,
                                           String installerName,
                                           Path installerPath,
                                           String platform,
                                           String packageType,
                                           String installerUrl,
                                           String installerSha256) {
        try {
            Path file = pendingUpdateFile();
            Files.createDirectories(file.getParent());

            // The map is insertion-ordered, so the file lists fields in this order.
            Map<String, Object> state = new LinkedHashMap<>();
            state.put("targetVersion", blank(targetVersion));
            state.put("targetBuildId", blank(targetBuildId));
            state.put("sourceVersion", blank(sourceVersion));
            state.put("sourceBuildId", blank(sourceBuildId));
            state.put("installerName", blank(installerName));
            // Stored as an absolute path, so the record points at the same file whatever the
            // working directory is when it is read.
            state.put("installerPath", installerPath != null ? installerPath.toAbsolutePath().toString() : "");
            state.put("platform", blank(platform));
            state.put("packageType", blank(packageType));
            state.put("downloadUrl", blank(installerUrl));
            state.put("sha256", blank(installerSha256));
            // An ISO-8601 UTC instant, as produced by Instant.toString.
            state.put("recordedAt", Instant.now().toString());

            // Overwrites any earlier record, so only one pending update is ever kept.
            MAPPER.writerWithDefaultPrettyPrinter().writeValue(file.toFile(), state);
            LoggerUtil.info("[Update] Recorded pending installer state for " + blank(targetVersion));
        } catch (Exception ex) {
            // The failure is only logged, so an update can go ahead with no record on disk.
            LoggerUtil.warn("[Update] Failed to record pending installer state: " + ex.getMessage());
        }
    }

    public static Map<String, Object> readPendingUpdate() {
        try {
            Path file = pendingUpdateFile();
            // A missing or zero-length file means nothing is pending.
            if (Files.notExists(file) || Files.size(file) == 0) {
                // Map.of is immutable, while a parsed file gives a mutable LinkedHashMap. The
                // result can be modified only when it came from a file.
                return Map.of();
            }
            // Values keep their JSON types, so every field written by recordPendingUpdate comes
            // back as a string.
            return MAPPER.readValue(file.toFile(), new TypeReference<LinkedHashMap<String, Object>>() {});
        } catch (Exception ex) {
            LoggerUtil.warn("[Update] Failed to read pending installer state: " + ex.getMessage());
            return Map.of();
        }
    }

    public static void clearPendingUpdate() {
        try {
            // An absent file is not an error.
            Files.deleteIfExists(pendingUpdateFile());
        } catch (IOException ex) {
            LoggerUtil.warn("[Update] Failed to clear pending installer state: " + ex.getMessage());
        }
    }

    public static Path pendingUpdateFile() {
        return Path.of(System.getProperty("user.home"), AppConfig.getConfigDirName(), "updates", "pending-update.json");
    }

    private static String blank(String value) {
        // null becomes empty and other values are trimmed, so " 1.2 " is stored as "1.2".
        return value == null ? "" : value.trim();
    }
}
