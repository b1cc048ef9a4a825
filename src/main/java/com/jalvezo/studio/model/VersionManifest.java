/*
 * Holds the release manifest as plain public fields that Jackson fills straight from JSON. Each
 * platform lists downloadable assets, which may carry a checksum, an architecture and signing
 * flags; a Boolean is left null when the JSON omits it. update.downloadUrl is a single-link
 * alternative that UpdateInstaller falls back on when a platform lists no assets.
 */
package com.jalvezo.studio.model;

import java.util.List;

public class VersionManifest {

    public Platforms platforms;
    public Update update;
    public Version version;
    public Meta meta;

    public static class Platforms {
        public PlatformRelease windows;
        public PlatformRelease macos;
        public PlatformRelease linux;
    }

    public static class PlatformRelease {
        public List<ReleaseAsset> assets;
        public String recommendedAsset;
        /**
         * A platform-level signed flag of true is enough for the resolved asset to report as
         * signed, even when the asset's own flag is null.
         */
        public Boolean signed;
        public Boolean notarized;
    }

    public static class ReleaseAsset {
        public String name;
        public String fileName;
        public String url;
        public String packageType;
        public String architecture;
        public String buildId;
        public String sha256;
        public Boolean signed;
        public Boolean notarized;
    }

    public static class Update {
        public String downloadUrl;
    }

    public static class Version {
        public String latest;
    }

    public static class Meta {
        public String buildId;
    }
}
