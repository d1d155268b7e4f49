/*
 * Opens the running app's installed package archive and checks each of four named entries by
 * hashing its bytes and comparing the result with an expected byte array. Whenever an entry does
 * not match, or its lookup or read fails, a static two-int setter found by reflection is called
 * with a getter's value and the number 11. verifyApk finds the archive path through the package
 * manager and calls verifyEntry once per entry. Every exception is swallowed, so callers never see
 * an error. Entry names, the digest algorithm name and the reflected class and method names all
 * come from StringDecoder.decodeString with fixed indexes.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class ApkEntryVerifier {

    private static final String entryNameE = StringDecoder.decodeString(72);
    private static final String entryNameF = StringDecoder.decodeString(73);
    private static final String entryNameG = StringDecoder.decodeString(74);
    private static final String entryNameH = StringDecoder.decodeString(75);

    private static String hookClassName = StringDecoder.decodeString(76);
    private static String hookGetterName = StringDecoder.decodeString(77);
    private static String hookCheckName = StringDecoder.decodeString(78);
    private static String hookSetterName = StringDecoder.decodeString(79);

    public static void verifyApk(Context context) {
        try {
            // obtain APK path
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            // sourceDir is the file path of the installed base archive, which ZipFile can open
            // directly.
            String apkPath = ai.sourceDir;
            ZipFile zipFile = new ZipFile(apkPath);

            verifyEntry(zipFile, StringDecoder.decodeString(68), new byte[]{});
            verifyEntry(zipFile, StringDecoder.decodeString(69), new byte[]{});
            verifyEntry(zipFile, StringDecoder.decodeString(70), new byte[]{});
            verifyEntry(zipFile, StringDecoder.decodeString(71), new byte[]{});

        } catch (Exception e) {
            // silent fail
        }
    }

    /**
     * Streams the entry through the digest in 8192-byte chunks and returns early only when the
     * digest equals expectedHash byte for byte. Arrays.equals also requires equal lengths. A
     * missing entry makes getEntry return null, and the failure that follows is caught and treated
     * like a mismatch.
     */
    private static void verifyEntry(ZipFile zipFile, String entryName, byte[] expectedHash) {
        try {
            ZipEntry entry = zipFile.getEntry(entryName);
            InputStream is = zipFile.getInputStream(entry);

            byte[] buf = new byte[8192];
            int nr;
            MessageDigest sha1 = MessageDigest.getInstance(StringDecoder.decodeString(67));

            // read returns -1 at end of stream, which ends the loop; a return of 0 ends it as
            // well.
            while ((nr = is.read(buf)) > 0) {
                sha1.update(buf, 0, nr);
            }
            is.close();

            byte[] actualHash = sha1.digest();

            if (Arrays.equals(expectedHash, actualHash)) {
                return;
            }
        } catch (Exception e) {
            // fall through to the reflected call
        }

        // Reached after a mismatch or any exception above. invoke is called with a null receiver,
        // so both methods must be static. A getter result that is null or not an Integer fails at
        // the cast or unboxing and is ignored like any other reflection failure.
        try {
            Class<?> clazz = Class.forName(hookClassName);
            Method getter = clazz.getMethod(hookGetterName);
            Method setter = clazz.getMethod(hookSetterName, int.class, int.class);
            int value = ((Integer) getter.invoke(null)).intValue();
            setter.invoke(null, value, 11);
        } catch (Exception ignored) {
        }
    }
}
