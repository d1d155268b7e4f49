/*
 * Answers whether a context has been granted a named permission, as the platform's grant or deny
 * code.
 */
package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionHelper {

    // PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED, through androidx.core.
    public static int check(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
