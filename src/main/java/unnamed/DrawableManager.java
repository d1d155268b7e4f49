/*
 * Keeps one shared instance, made when the class loads, whose loadDrawable passes the context and
 * resource id to androidx.core's ContextCompat.getDrawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

// The shared drawable loader behind ColorCompat.getDrawable, through androidx.core.
final class DrawableManager {

    private static final DrawableManager INSTANCE = new DrawableManager();

    static DrawableManager getInstance() {
        return INSTANCE;
    }

    Drawable loadDrawable(Context context, int resId) {
        return ContextCompat.getDrawable(context, resId);
    }
}
