package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the licence server's last answer for this device, in preferences named after the package,
 * under the device's storeKey. The stored answer is a record only: every session asks the server
 * again.
 */
public final class SecureStorage {
    final SessionConfig config;
    private final SharedPreferences preferences;

    public SecureStorage(Context context, SessionConfig config) {
        this.config = config;
        this.preferences = context.getSharedPreferences(config.packageName + ".licence", Context.MODE_PRIVATE);
    }

    final void saveAnswer(int answer) {
        preferences.edit().putInt(config.storeKey, answer).apply();
    }
}
