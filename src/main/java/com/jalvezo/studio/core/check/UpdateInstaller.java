/*
 * Chooses an installer from a release manifest for the running OS and CPU, downloads it into a
 * per-version cache under the user's home, verifies its SHA-256, records it as a pending update
 * and starts it. resolveAsset can be called alone to show what would be installed. installAsync
 * runs the whole chain off the caller's thread, and any failure completes the returned future
 * exceptionally. Progress reaches the optional listener as a message and a fraction: 0.05 while
 * preparing, 0.10 to 0.85 during the download, and 0.95 at launch. The cache folder is shared with
 * UpdateStateService, whose pending-update file sits in the same updates directory.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.config.AppConfig;
import com.jalvezo.studio.core.logging.LoggerUtil;
import com.jalvezo.studio.model.VersionManifest;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class UpdateInstaller {

    /**
     * One client serves all downloads. Under the NORMAL policy it follows redirects, except from
     * HTTPS to HTTP.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private UpdateInstaller() {}

    public static CompletableFuture<Void> installAsync(
            VersionManifest manifest,
            BiConsumer<String, Double> progressListener) {
        // Without an executor, runAsync uses the common fork-join pool. Exceptions from install
        // complete the future exceptionally instead of reaching the caller directly.
        return CompletableFuture.runAsync(() -> install(manifest, progressListener));
    }

    /**
     * Selection order is: the platform's recommendedAsset, matched by package type or name; then
     * the first asset of each preferred package type in turn; then any compatible asset; then a
     * synthesized asset built from update.downloadUrl. Returns null only when all of these fail.
     */
    public static ResolvedAsset resolveAsset(VersionManifest manifest) {
        String platform = detectPlatform();
        VersionManifest.PlatformRelease platformRelease = switch (platform) {
            case "windows" -> manifest.platforms != null ? manifest.platforms.windows : null;
            case "macos" -> manifest.platforms != null ? manifest.platforms.macos : null;
            default -> manifest.platforms != null ? manifest.platforms.linux : null;
        };

        if (platformRelease != null && platformRelease.assets != null && !platformRelease.assets.isEmpty()) {
            // Assets with no architecture are kept. Those built for another CPU are dropped before
            // any rule below can pick them.
            List<VersionManifest.ReleaseAsset> compatibleAssets = platformRelease.assets.stream()
                    .filter(Objects::nonNull)
                    .filter(asset -> isCompatibleArchitecture(asset.architecture))
                    .toList();

            String recommended = blankToNull(platformRelease.recommendedAsset);
            if (recommended != null) {
                for (VersionManifest.ReleaseAsset asset : compatibleAssets) {
                    // The match ignores case, so a recommendedAsset of "DMG" matches packageType
                    // "dmg" or an asset named "dmg".
                    if (recommended.equalsIgnoreCase(asset.packageType) || recommended.equalsIgnoreCase(asset.name)) {
                        return new ResolvedAsset(
                                platform,
                                asset,
                                platformRelease.signed,
                                platformRelease.notarized
                        );
                    }
                }
            }

            // The outer loop runs over preferences, so preference wins over manifest order: on
            // Windows, an msi anywhere in the list beats an earlier exe.
            for (String type : preferredTypes(platform)) {
                for (VersionManifest.ReleaseAsset asset : compatibleAssets) {
                    if (type.equalsIgnoreCase(blankToEmpty(asset.packageType))) {
                        return new ResolvedAsset(platform, asset, platformRelease.signed, platformRelease.notarized);
                    }
                }
            }

            // Last resort among platform assets: a compatible asset whose package type is not
            // preferred, such as an rpm on Linux.
            VersionManifest.ReleaseAsset first = compatibleAssets.stream()
                    .findFirst()
                    .orElse(null);
            if (first != null) {
                return new ResolvedAsset(platform, first, platformRelease.signed, platformRelease.notarized);
            }
        }

        String fallbackUrl = manifest.update != null ? blankToNull(manifest.update.downloadUrl) : null;
        if (fallbackUrl == null) {
            return null;
        }

        // The file name comes from the URL's last path segment and the type from its extension.
        // For example, .../app-2.1.dmg gives fileName app-2.1.dmg and type dmg. Platform signing
        // flags are passed as null.
        VersionManifest.ReleaseAsset fallbackAsset = new VersionManifest.ReleaseAsset();
        fallbackAsset.name = platform + "-download";
        fallbackAsset.fileName = extractFileName(fallbackUrl);
        fallbackAsset.url = fallbackUrl;
        fallbackAsset.packageType = inferPackageType(fallbackAsset.fileName, platform);
        return new ResolvedAsset(platform, fallbackAsset, null, null);
    }

    private static void install(VersionManifest manifest, BiConsumer<String, Double> progressListener) {
        ResolvedAsset resolved = resolveAsset(manifest);
        // A blank URL counts as unusable, the same as having no asset.
        if (resolved == null || blankToNull(resolved.asset.url) == null) {
            throw new IllegalStateException("No downloadable installer is available for this platform.");
        }

        try {
            progress(progressListener, "Preparing update package", 0.05);
            String targetVersion = manifest.version != null && manifest.version.latest != null
                    ? manifest.version.latest
                    : "unknown";
            // The asset's build id wins over the manifest meta build id. If both are blank the
            // result is the empty string, never null.
            String targetBuildId = firstNonBlank(resolved.asset.buildId, manifest.meta != null ? manifest.meta.buildId : null);
            String expectedSha256 = blankToNull(resolved.asset.sha256);
            // Layout is ~/<configDirName>/updates/<version>/<cache key>. Version 1.4.0 with build
            // id b123 maps to updates/1.4.0/b123, so a rebuild of the same version lands in its
            // own folder.
            Path cacheDir = Path.of(System.getProperty("user.home"),
                    AppConfig.getConfigDirName(), "updates", sanitize(targetVersion), artifactCacheKey(targetVersion, targetBuildId, expectedSha256));
            Files.createDirectories(cacheDir);

            String fileName = blankToNull(resolved.asset.fileName);
            if (fileName == null) {
                fileName = extractFileName(resolved.asset.url);
            }
            if (fileName == null || fileName.isBlank()) {
                fileName = "jalvezo-update-" + artifactCacheKey(targetVersion, targetBuildId, expectedSha256);
            }

            Path normalizedCacheDir = cacheDir.normalize();
            // The name comes from the manifest or URL, so after resolving and normalising it must
            // still land strictly inside the cache folder. Names such as ../run.sh or . are
            // refused before anything is written.
            Path installerPath = normalizedCacheDir.resolve(fileName).normalize();
            if (!installerPath.startsWith(normalizedCacheDir) || installerPath.equals(normalizedCacheDir)) {
                throw new IllegalStateException("Installer file name must stay inside the update cache directory.");
            }
            // checksumMatches is false whenever no expected hash is given. A cached file is
            // therefore reused only when it matches a known SHA-256, and a release without one
            // fails at the check below after downloading.
            if (Files.exists(installerPath) && checksumMatches(installerPath, expectedSha256)) {
                LoggerUtil.info("[Update] Reusing downloaded installer: " + installerPath.getFileName()
                        + " [" + artifactCacheKey(targetVersion, targetBuildId, expectedSha256) + "]");
            } else {
                // Removes a stale or corrupt copy first, so the atomic move in download has no
                // existing target to replace.
                Files.deleteIfExists(installerPath);
                download(resolved.asset.url, installerPath, progressListener);
            }
            // Runs even after a fresh download. A bad file is deleted so the next attempt starts
            // over.
            if (!checksumMatches(installerPath, expectedSha256)) {
                Files.deleteIfExists(installerPath);
                throw new IllegalStateException("Downloaded installer checksum verification failed.");
            }

            // Recorded only after verification and before launch, so the state written here points
            // at a file that passed the hash check. Recording failures are only logged inside
            // UpdateStateService.
            UpdateStateService.recordPendingUpdate(
                    targetVersion,
                    targetBuildId,
                    AppConfig.getVersion(),
                    AppConfig.getBuildId(),
                    fileName,
                    installerPath,
                    resolved.platform,
                    resolved.asset.packageType,
                    resolved.asset.url,
                    expectedSha256
            );

            // Must run before launchInstaller, because an AppImage on Linux is executed directly
            // and needs the execute bit.
            prepareExecutable(installerPath, resolved.asset.packageType);
            progress(progressListener, "Launching installer", 0.95);
            launchInstaller(installerPath, resolved);
            LoggerUtil.info("[Update] Installer ready: " + installerPath.getFileName()
                    + " [" + blankToEmpty(resolved.asset.packageType) + "]");
        } catch (Exception ex) {
            LoggerUtil.error("[Update] Failed to prepare update installer", ex);
            // Wrapping lets the Runnable in installAsync rethrow checked exceptions; the original
            // cause is kept.
            throw new RuntimeException(ex);
        }
    }

    private static void download(
            String url,
            Path target,
            BiConsumer<String, Double> progressListener) throws Exception {
        // Bytes go to a .part file beside the target and appear under the real name only once
        // fully written, so an interrupted transfer leaves nothing under the installer's name.
        Path tmpFile = target.resolveSibling(target.getFileName() + ".part");
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .GET()
                .build();

        HttpResponse<InputStream> response = HTTP.send(request, HttpResponse.BodyHandlers.ofInputStream());
        // Responses outside 2xx are refused. The body stream is closed first so the connection is
        // released.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            response.body().close();
            throw new IllegalStateException("Download failed with status " + response.statusCode());
        }

        // This is -1 when the server sends no length; in that case only the 0.10 start message is
        // reported during the transfer.
        long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1L);
        long readBytes = 0L;
        byte[] buffer = new byte[8192];
        progress(progressListener, "Downloading installer", 0.10);

        try (InputStream input = response.body();
             OutputStream output = Files.newOutputStream(tmpFile)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
                readBytes += read;
                if (totalBytes > 0) {
                    // Maps the downloaded share onto 0.10 to 0.85. For example, 50 of 200 bytes
                    // gives 0.10 + 0.25 × 0.75 = 0.2875. The min caps the value if more bytes
                    // arrive than announced.
                    double fraction = 0.10 + (Math.min(1.0, (double) readBytes / totalBytes) * 0.75);
                    progress(progressListener, "Downloading installer", fraction);
                }
            }
        }

        // Source and target share a directory, which gives ATOMIC_MOVE its best chance. It throws
        // if the file system cannot move atomically.
        Files.move(tmpFile, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    private static void prepareExecutable(Path installerPath, String packageType) throws Exception {
        String normalizedType = blankToEmpty(packageType).toLowerCase(Locale.ROOT);
        // Windows has no execute bit to set.
        if (System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win")) {
            return;
        }

        // The suffix check is case-sensitive (.AppImage), while the package type is compared in
        // lower case.
        boolean executableCandidate = normalizedType.equals("appimage") || installerPath.getFileName().toString().endsWith(".AppImage");
        if (!executableCandidate) {
            return;
        }

        try {
            Files.setPosixFilePermissions(installerPath, Files.getPosixFilePermissions(installerPath));
            // Grants execute to all users, not just the owner. The catch covers file systems
            // without POSIX attributes, where reading the permissions throws.
            installerPath.toFile().setExecutable(true, false);
        } catch (UnsupportedOperationException ignored) {
            installerPath.toFile().setExecutable(true, false);
        }
    }

    /**
     * Starts the installer as a separate process and returns without waiting for it or reading its
     * output.
     */
    private static void launchInstaller(Path installerPath, ResolvedAsset resolved) throws Exception {
        String platform = resolved.platform;
        String packageType = blankToEmpty(resolved.asset.packageType).toLowerCase(Locale.ROOT);
        ProcessBuilder builder;

        if ("windows".equals(platform)) {
            if ("msi".equals(packageType) || installerPath.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".msi")) {
                builder = new ProcessBuilder("msiexec", "/i", installerPath.toAbsolutePath().toString());
            } else {
                // The empty argument is the window title for start, so the installer path is not
                // taken as the title.
                builder = new ProcessBuilder("cmd", "/c", "start", "", installerPath.toAbsolutePath().toString());
            }
        } else if ("macos".equals(platform)) {
            builder = new ProcessBuilder("open", installerPath.toAbsolutePath().toString());
        } else {
            // Other Linux packages, such as a .deb, are handed to the desktop's default opener.
            if ("appimage".equals(packageType) || installerPath.getFileName().toString().endsWith(".AppImage")) {
                builder = new ProcessBuilder(installerPath.toAbsolutePath().toString());
            } else {
                builder = new ProcessBuilder("xdg-open", installerPath.toAbsolutePath().toString());
            }
        }

        builder.start();
    }

    private static boolean checksumMatches(Path path, String expectedSha256) {
        String expected = blankToNull(expectedSha256);
        // No expected hash, or no file, means no match; this path never throws.
        if (expected == null || !Files.exists(path)) {
            return false;
        }

        try (InputStream stream = Files.newInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = stream.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
            }
            // HexFormat produces lower case, so comparing while ignoring case accepts upper-case
            // digests from the manifest.
            return HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(expected);
        } catch (Exception ex) {
            LoggerUtil.warn("[Update] Checksum verification failed: " + ex.getMessage());
            return false;
        }
    }

    private static void progress(BiConsumer<String, Double> listener, String message, double fraction) {
        if (listener != null) {
            listener.accept(message, fraction);
        }
    }

    private static String detectPlatform() {
        String osName = System.getProperty("os.name", "unknown").toLowerCase(Locale.ROOT);
        // Matches any os.name containing win or mac. Everything else, including unknown, is
        // handled as Linux.
        if (osName.contains("win")) return "windows";
        if (osName.contains("mac")) return "macos";
        return "linux";
    }

    private static List<String> preferredTypes(String platform) {
        return switch (platform) {
            case "windows" -> List.of("msi", "exe");
            case "macos" -> preferredMacTypes();
            default -> List.of("appimage", "deb");
        };
    }

    private static List<String> preferredMacTypes() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm64 = arch.contains("aarch64") || arch.contains("arm64");
        // Architecture-tagged types come first, so an arm64 Mac picks pkg-arm64 over a generic
        // pkg. Intel Macs also accept the x86_64 spellings.
        return arm64
                ? List.of("pkg-arm64", "dmg-arm64", "pkg", "dmg")
                : List.of("pkg-x64", "dmg-x64", "pkg-x86_64", "dmg-x86_64", "pkg", "dmg");
    }

    private static String extractFileName(String url) {
        try {
            String path = URI.create(url).getPath();
            int slash = path.lastIndexOf('/');
            return slash >= 0 ? path.substring(slash + 1) : path;
        } catch (Exception e) {
            // Covers malformed URLs and opaque ones whose getPath is null.
            return "jalvezo-update";
        }
    }

    private static String inferPackageType(String fileName, String platform) {
        String lower = blankToEmpty(fileName).toLowerCase(Locale.ROOT);
        if (lower.endsWith(".msi")) return "msi";
        if (lower.endsWith(".exe")) return "exe";
        if (lower.endsWith(".pkg")) return "pkg";
        if (lower.endsWith(".dmg")) return "dmg";
        if (lower.endsWith(".deb")) return "deb";
        if (lower.endsWith(".appimage")) return "appimage";
        // Unknown extensions fall back to the platform name, such as linux, which matches no
        // preferred type.
        return platform;
    }

    private static String sanitize(String value) {
        // Keeps letters, digits, dot, underscore and hyphen. For example, 1.4.0+rc/1 becomes
        // 1.4.0_rc_1, which cannot add path levels.
        return blankToEmpty(value).replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * The build id wins. Otherwise the key is the version plus the hash's first 12 characters,
     * such as 1.4.0-3fa9c01b77de. Failing both, it is the version alone, shared by every hashless
     * build of that version.
     */
    private static String artifactCacheKey(String targetVersion, String targetBuildId, String expectedSha256) {
        String buildId = blankToNull(targetBuildId);
        if (buildId != null) {
            return sanitize(buildId);
        }

        String sha = blankToNull(expectedSha256);
        if (sha != null) {
            return sanitize(targetVersion) + "-" + sha.substring(0, Math.min(12, sha.length()));
        }

        return sanitize(targetVersion);
    }

    private static String firstNonBlank(String... values) {
        for (String value : values) {
            String clean = blankToNull(value);
            if (clean != null) {
                return clean;
            }
        }
        return "";
    }

    private static String blankToNull(String value) {
        return value == null || value.isBlank() ? null : value;
    }

    private static String blankToEmpty(String value) {
        return value == null ? "" : value;
    }

    /**
     * Uses the same architecture filter as resolveAsset, so callers can test availability without
     * choosing an asset.
     */
    static boolean hasCompatibleAsset(VersionManifest.PlatformRelease platformRelease) {
        return platformRelease != null
                && platformRelease.assets != null
                && platformRelease.assets.stream()
                    .filter(Objects::nonNull)
                    .anyMatch(asset -> isCompatibleArchitecture(asset.architecture));
    }

    private static boolean isCompatibleArchitecture(String assetArchitecture) {
        String required = normalizeArchitecture(assetArchitecture);
        // An asset without an architecture counts as universal.
        if (required == null) {
            return true;
        }
        String current = normalizeArchitecture(System.getProperty("os.arch", ""));
        // Both sides go through the same aliases, so an asset tagged amd64 installs where os.arch
        // is x86_64.
        return required.equals(current);
    }

    private static String normalizeArchitecture(String architecture) {
        if (architecture == null || architecture.isBlank()) {
            return null;
        }

        // Hyphens become underscores first, so x86-64 matches the x86_64 case. Unlisted names pass
        // through in lower case, such as ppc64le.
        String value = architecture.toLowerCase(Locale.ROOT).replace('-', '_');
        return switch (value) {
            case "x86_64", "amd64", "x64" -> "x64";
            case "aarch64", "arm64" -> "arm64";
            case "x86", "i386", "i686" -> "x86";
            default -> value;
        };
    }

    /**
     * Pairs the chosen asset with the platform-level signing flags; a true at either level counts.
     */
    public record ResolvedAsset(String platform,
                                VersionManifest.ReleaseAsset asset,
                                Boolean platformSigned,
                                Boolean platformNotarized) {

        /**
         * A null flag is treated as false at both levels.
         */
        public boolean isSigned() {
            return Boolean.TRUE.equals(asset.signed) || Boolean.TRUE.equals(platformSigned);
        }

        public boolean isNotarized() {
            return Boolean.TRUE.equals(asset.notarized) || Boolean.TRUE.equals(platformNotarized);
        }

        public String describe() {
            String architecture = UpdateInstaller.blankToEmpty(asset.architecture).toUpperCase(Locale.ROOT);
            String packageType = UpdateInstaller.blankToEmpty(asset.packageType).toUpperCase(Locale.ROOT);
            // For example, windows MSI X64. The architecture part is dropped when blank.
            return (platform + " " + packageType + (architecture.isBlank() ? "" : " " + architecture)).trim();
        }
    }
}
