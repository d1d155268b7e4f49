package unnamed;

/**
 * What a licence session is keyed to: the app's salt, its package name and the hashed device
 * string (storeKey) that AppSecurityGuard builds.
 */
public final class SessionConfig {
    final byte[] salt;
    final String packageName;
    final String storeKey;

    public SessionConfig(byte[] salt, String packageName, String storeKey) {
        this.salt = salt;
        this.packageName = packageName;
        this.storeKey = storeKey;
    }
}
