package unnamed;

import android.content.Context;

/**
 * Holds what a licence session is keyed to for SessionManager. Nothing is stored: every session
 * asks the licence server again.
 */
public final class SecureStorage {
    final SessionConfig config;

    public SecureStorage(Context context, SessionConfig config) {
        this.config = config;
    }
}
