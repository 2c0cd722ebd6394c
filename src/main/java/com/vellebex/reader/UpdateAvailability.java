package com.vellebex.reader;

/**
 * Decides whether the desktop advertises an update worth offering: a newer version code of this
 * package, with the same package, size and hash rules that downloadUpdate enforces.
 */
final class UpdateAvailability {
    private UpdateAvailability() {}

    static boolean newer(long installed, long versionCode, String versionName, String packageName,
            long bytes, String sha256) {
        return versionCode > installed && versionName != null && !versionName.trim().isEmpty()
                && BuildConfig.APPLICATION_ID.equals(packageName)
                && sha256 != null && sha256.matches("[a-f0-9]{64}")
                && bytes >= 1 && bytes <= 128L * 1024 * 1024;
    }
}
