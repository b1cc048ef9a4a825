/*
 * Runs UpdateInstaller against a loopback HTTP server that is started once for the whole class,
 * with user.home pointed at a temporary folder so the update cache and pending-update state are
 * written there. The server answers every path under /files/ with the same shell-script installer
 * and counts those downloads; every other path gets a 404. Manifests are built in code and fill in
 * only the Linux platform, so the expectations hold only where UpdateInstaller treats the host as
 * Linux. Each install uses its own version number, so the tests, which share the folder and the
 * counter, never hit the same cache path.
 */
package com.jalvezo.studio.core.check;

import com.jalvezo.studio.model.VersionManifest;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UpdateInstallerTest {

    /**
     * When run, the script writes "launched" to launched.txt beside itself; the install test waits
     * for that file to prove that the installer really was started.
     */
    private static final byte[] INSTALLER =
            "#!/bin/sh\necho launched > \"$(dirname \"$0\")/launched.txt\"\n".getBytes(StandardCharsets.UTF_8);
    /**
     * Picks an architecture the host does not have, so an asset tagged with it counts as
     * incompatible: x64 on an aarch64 host, arm64 anywhere else.
     */
    private static final String OTHER_ARCH = System.getProperty("os.arch").contains("aarch64") ? "x64" : "arm64";

    @TempDir
    static Path home;
    private static HttpServer server;
    private static String base;
    private static final AtomicInteger downloads = new AtomicInteger();

    @BeforeAll
    static void start() throws Exception {
        // user.home is redirected before any test runs, so cache paths such as
        // .jalvezo-studio/updates/<version>/<buildId>/<fileName> resolve inside the temporary
        // folder.
        System.setProperty("user.home", home.toString());
        // Port 0 lets the system choose a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().startsWith("/files/");
            if (found) {
                // Only installer downloads are counted, so the cache-reuse check can tell a cache
                // hit apart from a second download.
                downloads.incrementAndGet();
            }
            // A length of -1 tells HttpServer that there is no response body, which is used for
            // the 404 case.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? INSTALLER.length : -1);
            exchange.getResponseBody().write(found ? INSTALLER : new byte[0]);
            exchange.close();
        });
        server.start();
        base = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    @AfterAll
    static void stop() {
        server.stop(0);
    }

    @Test
    void resolveAssetPicksRecommendedThenPreferredTypeThenFirstCompatibleThenFallback() {
        VersionManifest recommended = manifest(asset("deb", null), asset("appimage", null));
        recommended.platforms.linux.recommendedAsset = "deb";
        recommended.platforms.linux.signed = true;
        UpdateInstaller.ResolvedAsset picked = UpdateInstaller.resolveAsset(recommended);
        assertEquals("linux DEB", picked.describe());
        assertTrue(picked.isSigned());
        // With no recommendation, appimage is chosen over a deb listed ahead of it, so appimage
        // ranks as a preferred type.
        recommended.platforms.linux.recommendedAsset = null;
        assertEquals("appimage", UpdateInstaller.resolveAsset(recommended).asset().packageType);

        // The appimage is tagged with the foreign architecture and is skipped, so selection falls
        // back to deb; an asset with a null architecture counts as compatible.
        VersionManifest otherArch = manifest(asset("deb", null), asset("appimage", OTHER_ARCH));
        assertEquals("deb", UpdateInstaller.resolveAsset(otherArch).asset().packageType);

        // None of tar, rpm and zip is a preferred type, and tar is the wrong architecture, so the
        // first compatible asset, rpm, is chosen.
        VersionManifest unknownTypes = manifest(asset("tar", OTHER_ARCH), asset("rpm", null), asset("zip", null));
        assertEquals("rpm", UpdateInstaller.resolveAsset(unknownTypes).asset().packageType);

        // With no assets listed, the download URL is turned into an unsigned asset whose file name
        // is the last path segment and whose package type comes from the extension: setup.deb
        // gives deb.
        VersionManifest fallback = manifest();
        fallback.update = new VersionManifest.Update();
        fallback.update.downloadUrl = "https://downloads.test/files/setup.deb";
        UpdateInstaller.ResolvedAsset download = UpdateInstaller.resolveAsset(fallback);
        assertEquals("setup.deb", download.asset().fileName);
        assertEquals("deb", download.asset().packageType);
        assertFalse(download.isSigned());

        // A manifest with neither platforms nor a download URL resolves to null.
        assertNull(UpdateInstaller.resolveAsset(new VersionManifest()));
    }

    @Test
    void installDownloadsVerifiesRecordsAndLaunchesThenReusesTheCachedFile() throws Exception {
        VersionManifest manifest = installable("2.0.0", "/files/update.AppImage", sha256(INSTALLER));
        // The counter is shared with the other tests, so it is reset before this test counts
        // downloads.
        downloads.set(0);
        UpdateInstaller.installAsync(manifest, null).join();

        Map<String, Object> pending = UpdateStateService.readPendingUpdate();
        // The installer path is stored as a string in the state map.
        Path installer = Path.of((String) pending.get("installerPath"));
        assertEquals("2.0.0", pending.get("targetVersion"));
        assertTrue(Files.isExecutable(installer));
        Path trace = installer.resolveSibling("launched.txt");
        // The installer runs on its own and may finish after join returns, so the test polls for
        // up to 100 × 100 ms, that is 10 seconds.
        for (int i = 0; i < 100 && !Files.exists(trace); i++) {
            Thread.sleep(100);
        }
        assertTrue(Files.exists(trace));

        // Installing the same version again must reuse the verified file already in the cache, so
        // the download count stays at 1.
        UpdateInstaller.installAsync(manifest, null).join();
        assertEquals(1, downloads.get());
    }

    @Test
    void installFailsOnBadOrMissingChecksumHttpErrorNoInstallerAndEscapingFileName() {
        // Sixty-four zeros have the shape of a SHA-256 hex string but match no content here; the
        // file that fails the check must not be left in the cache.
        VersionManifest badChecksum = installable("2.1.0", "/files/update.AppImage", "0".repeat(64));
        assertTrue(failure(badChecksum).contains("checksum verification failed"));
        assertFalse(Files.exists(home.resolve(".jalvezo-studio/updates/2.1.0/build-2.1.0/update.AppImage")));

        // An HTTP error from the server shows up in the failure message with its status code.
        assertTrue(failure(installable("2.2.0", "/missing/update.AppImage", null)).contains("status 404"));

        // A null checksum is also refused as a failed verification, and nothing is cached.
        assertTrue(failure(installable("2.4.0", "/files/update.AppImage", null)).contains("checksum verification failed"));
        assertFalse(Files.exists(home.resolve(".jalvezo-studio/updates/2.4.0/build-2.4.0/update.AppImage")));

        assertEquals("No downloadable installer is available for this platform.", failure(new VersionManifest()));

        VersionManifest escaping = installable("2.3.0", "/files/update.AppImage", null);
        // A manifest file name that climbs out with .. is rejected before it can be written
        // outside the cache folder.
        escaping.platforms.linux.assets.get(0).fileName = "../../escape.AppImage";
        assertTrue(failure(escaping).contains("must stay inside the update cache directory"));
    }

    /**
     * Returns the innermost cause's message, because join wraps the install failure in a
     * CompletionException.
     */
    private static String failure(VersionManifest manifest) {
        Throwable error = assertThrows(CompletionException.class,
                () -> UpdateInstaller.installAsync(manifest, null).join());
        while (error.getCause() != null) {
            error = error.getCause();
        }
        return error.getMessage();
    }

    private static VersionManifest installable(String version, String path, String sha256) {
        VersionManifest.ReleaseAsset asset = asset("appimage", null);
        asset.fileName = "update.AppImage";
        asset.url = base + path;
        // A buildId of build-<version> makes the expected cache path
        // updates/<version>/build-<version>/update.AppImage.
        asset.buildId = "build-" + version;
        asset.sha256 = sha256;
        VersionManifest manifest = manifest(asset);
        manifest.version = new VersionManifest.Version();
        manifest.version.latest = version;
        return manifest;
    }

    /**
     * Only the Linux release is filled in. List.of gives an unmodifiable list, and with no
     * arguments it gives an empty list, which the fallback case relies on.
     */
    private static VersionManifest manifest(VersionManifest.ReleaseAsset... assets) {
        VersionManifest manifest = new VersionManifest();
        manifest.platforms = new VersionManifest.Platforms();
        manifest.platforms.linux = new VersionManifest.PlatformRelease();
        manifest.platforms.linux.assets = List.of(assets);
        return manifest;
    }

    /**
     * The name is derived from the type, and a null architecture means the asset places no limit
     * on the architecture.
     */
    private static VersionManifest.ReleaseAsset asset(String packageType, String architecture) {
        VersionManifest.ReleaseAsset asset = new VersionManifest.ReleaseAsset();
        asset.name = packageType + "-asset";
        asset.packageType = packageType;
        asset.architecture = architecture;
        return asset;
    }

    /**
     * Gives the digest as 64 lower-case hex characters, the form that the matching manifests
     * carry.
     */
    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
