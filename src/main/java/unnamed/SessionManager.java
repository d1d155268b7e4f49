package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * A licence session for one activity start. start asks the licence server about this package and
 * device; its answer arrives on the main thread after the caller returns, and anything but a
 * grant goes to the exit handler. stop drops an answer that has not arrived.
 */
public final class SessionManager {
    private final SecureStorage storage;
    private final String serverKey;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingAnswer;

    public SessionManager(Context context, SecureStorage storage, String serverKey) {
        this.storage = storage;
        this.serverKey = serverKey;
    }

    public final void start(final ExitHandler exitHandler) {
        pendingAnswer = new Runnable() {
            @Override
            public void run() {
                int answer = LicenceServer.check(storage.config.packageName,
                        storage.config.storeKey, serverKey);
                if (answer == LicenceServer.NOT_LICENSED) {
                    exitHandler.exitIfRunning();
                } else if (answer != LicenceServer.LICENSED) {
                    exitHandler.exit();
                }
            }
        };
        handler.post(pendingAnswer);
    }

    public final void stop() {
        handler.removeCallbacks(pendingAnswer);
    }
}
