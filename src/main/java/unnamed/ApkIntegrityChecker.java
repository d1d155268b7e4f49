/*
 * Checks one entry of the installed package archive against a 32-byte expected value stored as
 * eight int color resources. Whenever the check does not pass, it sets App.rotationLockFlag to
 * R.layout.activity_tools. verifyAppIntegrity reads the eight colors, packs them into a byte
 * array, hashes the named entry and compares the two arrays; only an exact match returns before
 * the flag is set. Any exception, such as a missing resource, entry or algorithm, is swallowed and
 * also ends in setting the flag. Both arrays are zeroed after the comparison on either branch.
 */
package unnamed;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import com.mivatec.shootassist.App;
import com.mivatec.shootassist.R;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipFile;

public final class ApkIntegrityChecker {

    private static final String entryNameConstant = StringDecoder.decodeString(62);
    private static String hookNameB = StringDecoder.decodeString(63);
    private static String hookNameC = StringDecoder.decodeString(64);
    private static String hookNameD = StringDecoder.decodeString(65);
    private static String hookNameE = StringDecoder.decodeString(66);

    /**
     * The colors are read before the archive is opened, so a missing color resource throws at once
     * and goes straight to setting the flag.
     */
    public static void verifyAppIntegrity(Context context) {
        try {
            int color1 = ColorResources.getColor(context, R.color.color_foreground_color1);
            int color2 = ColorResources.getColor(context, R.color.color_foreground_color2);
            int color3 = ColorResources.getColor(context, R.color.color_foreground_color3);
            int color4 = ColorResources.getColor(context, R.color.color_foreground_color4);
            int color5 = ColorResources.getColor(context, R.color.color_foreground_color5);
            int color6 = ColorResources.getColor(context, R.color.color_foreground_color6);
            int color7 = ColorResources.getColor(context, R.color.color_foreground_color7);
            int color8 = ColorResources.getColor(context, R.color.color_foreground_color8);

            // ByteBuffer is big-endian by default, so each color's high byte comes first. For
            // example, 0xFF112233 at offset 0 fills positions 0 to 3 with FF 11 22 33. The eight
            // ints fill exactly 32 bytes, and the digest must have that same length for
            // Arrays.equals to succeed.
            ByteBuffer buffer = ByteBuffer.allocate(32);
            buffer.putInt(0, color1);
            buffer.putInt(4, color2);
            buffer.putInt(8, color3);
            buffer.putInt(12, color4);
            buffer.putInt(16, color5);
            buffer.putInt(20, color6);
            buffer.putInt(24, color7);
            buffer.putInt(28, color8);
            byte[] combinedColors = buffer.array();

            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), 0);
            // sourceDir is the path of the installed base archive.
            ZipFile zipFile = new ZipFile(appInfo.sourceDir);

            // Retrieve the ZIP entry to be hashed
            InputStream inputStream = zipFile.getInputStream(
                    zipFile.getEntry(StringDecoder.decodeString(60)));
            byte[] buf = new byte[8192];
            MessageDigest digest = MessageDigest.getInstance(StringDecoder.decodeString(61));

            // Update the digest with the content of the entry
            while (true) {
                int len = inputStream.read(buf);
                // Either -1 at end of stream or a zero-length read ends the loop.
                if (len <= 0) {
                    break;
                }
                digest.update(buf, 0, len);
            }
            inputStream.close();

            byte[] computedDigest = digest.digest();

            // Compare the packed color values with the digest of the entry
            if (Arrays.equals(combinedColors, computedDigest)) {
                // Both arrays are wiped before returning, so neither keeps the expected or
                // computed bytes after the method ends.
                Arrays.fill(combinedColors, (byte) 0);
                Arrays.fill(computedDigest, (byte) 0);
                return;
            } else {
                Arrays.fill(combinedColors, (byte) 0);
                Arrays.fill(computedDigest, (byte) 0);
            }

        } catch (Exception e) {
            // Fail silently
        }
        // Runs after a mismatch or a caught exception; only a match skips it by returning earlier.
        App.rotationLockFlag = R.layout.activity_tools;
    }
}
