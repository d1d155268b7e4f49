/*
 * Guards an Activity at start-up and then hands it to a session. start() scores seven groups of
 * build properties against decoded strings and finishes the Activity when more than three groups
 * match. It then compares the SHA-1 hex of the first signing certificate with a decoded value,
 * derives a storage key from device settings and build fields, and starts a SessionManager. The
 * static fields activity, exitHandler and session are shared by start(), stopSession() and
 * DefaultExitHandler, so start() must run before the other two.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;

public final class AppSecurityGuard {

    /**
     * Decoded once, when the class is initialized.
     */
    public static final String label = StringDecoder.decodeString(135);
    // 占位盐值，需替换为应用自己的值
    private static final byte[] keyMaterial = new byte[]{
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0,
            0, 0, 0, 0};

    /**
     * Set only by start() and shared by every method here, so each call to start() replaces the
     * previous Activity, handler and session.
     */
    private static Activity activity;
    private static ExitHandler exitHandler;
    private static SessionManager session;

    /**
     * session is assigned only in start(), so this must be called after start().
     */
    public static void stopSession() {
        session.stop();
    }

    public static void start(Activity a) {
        activity = a;

        // 模拟器特征计数，超过 3 项则退出
        int i = 0;

        // 生产设备
        if (Build.PRODUCT.contains(StringDecoder.decodeString(80)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(81)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(82)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(83)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(84)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(85)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(86)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(87)) ||
                Build.PRODUCT.contains(StringDecoder.decodeString(88))) {
            // Each group adds at most one, however many of its tests match.
            i++;
        }

        // 制造商
        if (Build.MANUFACTURER.equals(StringDecoder.decodeString(89)) ||
                Build.MANUFACTURER.equals(StringDecoder.decodeString(90)) ||
                Build.MANUFACTURER.contains(StringDecoder.decodeString(91)) ||
                Build.MANUFACTURER.contains(StringDecoder.decodeString(92)) ||
                Build.MANUFACTURER.contains(StringDecoder.decodeString(93)) ||
                Build.MANUFACTURER.contains(StringDecoder.decodeString(94))) {
            i++;
        }

        // 品牌
        if (Build.BRAND.equals(StringDecoder.decodeString(95)) ||
                Build.BRAND.equals(StringDecoder.decodeString(96)) ||
                Build.BRAND.equals(StringDecoder.decodeString(97)) ||
                Build.BRAND.contains(StringDecoder.decodeString(98))) {
            i++;
        }

        // 硬件设备
        if (Build.DEVICE.contains(StringDecoder.decodeString(99)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(100)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(101)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(102)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(103)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(104)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(105)) ||
                Build.DEVICE.contains(StringDecoder.decodeString(106))) {
            i++;
        }

        // 型号
        if (Build.MODEL.equals(StringDecoder.decodeString(107)) ||
                Build.MODEL.equals(StringDecoder.decodeString(108)) ||
                Build.MODEL.contains(StringDecoder.decodeString(109)) ||
                Build.MODEL.contains(StringDecoder.decodeString(110)) ||
                Build.MODEL.contains(StringDecoder.decodeString(111)) ||
                Build.MODEL.equals(StringDecoder.decodeString(112)) ||
                Build.MODEL.equals(StringDecoder.decodeString(113))) {
            i++;
        }

        // 硬件设备
        if (Build.HARDWARE.equals(StringDecoder.decodeString(114)) ||
                Build.HARDWARE.equals(StringDecoder.decodeString(115)) ||
                Build.HARDWARE.contains(StringDecoder.decodeString(116)) ||
                Build.HARDWARE.contains(StringDecoder.decodeString(117))) {
            i++;
        }

        // 特征指纹
        if (Build.FINGERPRINT.contains(StringDecoder.decodeString(118)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(119)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(120)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(121)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(122)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(123)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(124)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(125)) ||
                Build.FINGERPRINT.contains(StringDecoder.decodeString(126))) {
            i++;
        }

        // With seven groups, at least four must match; for example three matching groups give i =
        // 3 and the Activity stays open.
        if (i > 3) {
            ((Activity) activity).finish();
        }

        // 是否是正确的签名

        Context context = activity;

        // Empty default so signatures is non-null if the package lookup throws.
        Signature[] signatures = new Signature[]{};

        try {
            // GET_SIGNATURES fills PackageInfo.signatures with the certificates the package was
            // signed with.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);

            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Hashes the encoded bytes of the first certificate only; any further certificates are not
        // checked.
        String hex = Sha1Hex.sha1Hex(signatures[0].toByteArray());

        // context is the Activity passed to start(), so the instanceof test holds whenever start()
        // is called.
        if (!hex.equals(StringDecoder.decodeString(131))) {
            if (context instanceof Activity) {
                ((Activity) context).finish();
            }
        }

        // Created before the session because session.start() receives it.
        exitHandler = new DefaultExitHandler();

        // Settings.Secure.getString can return null, and Java string concatenation then
        // contributes the text "null" to shareKey.
        String secureSetting = Settings.Secure.getString(activity.getContentResolver(), StringDecoder.decodeString(132));

        // The order and set of fields matter: changing either changes shareKey and therefore
        // storeKey.
        String buildString = Build.BOARD +
                Build.BRAND +
                Build.CPU_ABI +
                Build.DEVICE +
                Build.DISPLAY +
                Build.HOST +
                Build.ID +
                Build.MANUFACTURER +
                Build.MODEL +
                Build.PRODUCT +
                Build.TAGS +
                Build.TYPE +
                Build.USER;

        String shareKey = secureSetting +
                buildString +
                StringDecoder.decodeString(133);

        // getBytes() uses the platform default charset, and the result is the SHA-1 hex of the
        // secure setting, build string and decoded suffix joined in that order.
        String storeKey = Sha1Hex.sha1Hex(shareKey.getBytes());

        // The config combines keyMaterial, the package name and the derived storeKey, so storeKey
        // differs when any of its inputs differs.
        SessionConfig config = new SessionConfig(keyMaterial, activity.getPackageName(), storeKey);

        SecureStorage storage = new SecureStorage(activity, config);

        // Built from the storage above and a decoded string, then started with the exit handler on
        // the next line.
        session = new SessionManager(activity, storage, StringDecoder.decodeString(134));

        session.start(exitHandler);
    }

    /**
     * Acts on the static activity, so it always targets the Activity from the most recent start()
     * call.
     */
    final static class DefaultExitHandler implements ExitHandler {
        @Override
        public final void exitIfRunning() {
            // Returns early when the Activity is already finishing, so finish() is not requested
            // twice.
            if (activity.isFinishing()) {
                return;
            }

            activity.finish();
        }

        @Override
        public final void exit() {
            // Unlike exitIfRunning(), finishes without checking whether the Activity is already
            // finishing.
            activity.finish();
        }
    }
}
