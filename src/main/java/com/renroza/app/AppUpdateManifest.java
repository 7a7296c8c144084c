/*
 * Validates the fields of a published app update record and the address of the update server
 * before either is used. The constructor checks every field together and throws one generic
 * IllegalArgumentException for any bad value, so a record either is fully valid or is never built.
 * The stored hash is lowercased, and origin accepts only a bare https URI with a host.
 */
package com.renroza.app;

import java.net.URI;
import java.util.Locale;

final class AppUpdateManifest {
    static final String MANIFEST_PATH = "/downloads/current.json";
    static final String STAGED_MANIFEST_PATH = "/downloads/staged.json";
    static final long MAX_APK_BYTES = 256L * 1024L * 1024L;
    final int versionCode;
    final String versionName;
    final String apkPath;
    final String sha256;
    final long size;

    AppUpdateManifest(long versionCode, String versionName, String apkPath,
                      String sha256, long size) {
        // Range checks run on the long before it is narrowed to int, so a value such as
        // 3_000_000_000 is rejected instead of wrapping.
        if (versionCode < 1L || versionCode > 2_100_000_000L ||
                versionName == null || !versionName.matches("[0-9][A-Za-z0-9.+_-]{0,63}") ||
                !validApkPath(apkPath) || sha256 == null || !sha256.matches("[A-Fa-f0-9]{64}") ||
                size < 1024L || size > MAX_APK_BYTES) {
            throw new IllegalArgumentException("The published update information is invalid.");
        }
        this.versionCode = (int) versionCode;
        this.versionName = versionName;
        this.apkPath = apkPath;
        // Locale.ROOT keeps lowercasing the same on every device locale.
        this.sha256 = sha256.toLowerCase(Locale.ROOT);
        this.size = size;
    }

    /**
     * Only versioned names under /downloads pass; the fixed RenroZa-current.apk name is always
     * rejected.
     */
    static boolean validApkPath(String value) {
        return value != null && value.length() <= 200 &&
                value.matches("/downloads/RenroZa-[a-zA-Z0-9.-]+\\.apk") &&
                !value.equals("/downloads/RenroZa-current.apk");
    }

    static URI origin(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null ||
                    uri.getUserInfo() != null || uri.getQuery() != null ||
                    uri.getFragment() != null || (uri.getPath() != null && !uri.getPath().isEmpty()))
                throw new IllegalArgumentException();
            return uri;
        } catch (Exception ex) {
            throw new IllegalArgumentException("This build has no secure update server configured.");
        }
    }
}
