package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

/**
 * androidx.core's ContextCompat, whose getColor and getDrawable it inherits, with the permission
 * check and colour state list look-up under the names the code calls.
 */
public final class ColorResources extends ContextCompat {

    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    public static ColorStateList resolveColorStateList(Context context, int resId) {
        return getColorStateList(context, resId);
    }
}
