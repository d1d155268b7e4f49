/*
 * Returns the lowercase hexadecimal SHA-1 of a byte array, two characters per byte, so the 20-byte
 * digest gives 40 characters. If the algorithm lookup or hashing throws, it returns the string 00
 * instead.
 */
package unnamed;

import java.security.MessageDigest;

public final class Sha1Hex {
    public static String sha1Hex(byte[] data) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA1");
            messageDigest.update(data);
            byte[] sha1hash = messageDigest.digest();
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < sha1hash.length; i++) {
                int j;
                // Masking with 255 maps a negative byte to 0 to 255, so -1 becomes ff rather than
                // ffffffff. A value below 16, such as 0x0a, gives the single digit a, which the
                // padding turns into 0a.
                String h = Integer.toHexString(sha1hash[i] & 255);
                // Pad single-digit bytes with a leading zero
                if (h.length() == 1) {
                    hexString.append("0");
                    j = sha1hash[i];
                } else {
                    j = sha1hash[i];
                }
                hexString.append(Integer.toHexString(j & 255));
            }
            return hexString.toString();
        } catch (Exception e) {
            return "00";
        }
    }
}
