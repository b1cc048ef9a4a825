package com.jalvezo.studio.config;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

// Surefire runs the tests with JALVEZO_PROFILE=test, so application-test.yaml overlays application.yaml.
class AppConfigTest {

    @Test
    void profileOverlayIsMergedAndEndpointsJoinWithOneSlash() {
        AppConfig.load();
        assertEquals("test", AppConfig.getProfile());
        assertEquals("http://localhost:9999/", AppConfig.getServerBaseUrl());
        assertEquals("1.0.0", AppConfig.getVersion());
        assertEquals("local-1.0.0", AppConfig.getReleaseTag());
        assertEquals("http://localhost:9999/api/v1/releases/latest", AppConfig.getReleaseManifestUrl());
        assertEquals("http://localhost:9999/api/v1/usage", AppConfig.getUsageEndpointUrl());
        // The certificate endpoint is not on the base host, so it is expected exactly as
        // configured and is not joined to the base URL.
        assertEquals("https://certificates.test/issue", AppConfig.getCertificateEndpointUrl());
    }
}
