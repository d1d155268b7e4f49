/*
 * Draws an image span vertically centred on the surrounding text line. getSize reports the
 * drawable's right bound as the span's width and copies the paint's font metrics, so the line
 * height stays that of the text. draw then offsets the drawable so its middle meets the middle of
 * the text's ascent-to-descent band. Both methods fetch the drawable through getCachedDrawable,
 * which rebuilds it from ImageSpan.getDrawable once the weak reference has been cleared.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.style.ImageSpan;

import java.lang.ref.WeakReference;

public final class CenteredImageSpan extends ImageSpan {
    /**
     * Cleared by the garbage collector when nothing else holds the drawable, so it is never
     * assumed non-null.
     */
    private WeakReference<Drawable> drawableRef;

    public CenteredImageSpan(Drawable b) {
        super(b);
    }

    // Keeps the drawable behind a weak reference and reloads it once it has been collected
    private Drawable getCachedDrawable() {
        WeakReference<Drawable> wr = this.drawableRef;
        Drawable d = null;

        if (wr != null) {
            d = wr.get();
        }

        if (d == null) {
            d = getDrawable();
            this.drawableRef = new WeakReference<Drawable>(d);
        }
        return d;
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable b = getCachedDrawable();
        canvas.save();

        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        // The text band's middle is baseline + descent − (descent − ascent)/2, and half the
        // drawable height is subtracted from that. Example: y=100, ascent=−20, descent=6, height
        // 16 gives 100+6−13−8=85, so the drawable spans 85–101 with its centre at 93, the text's
        // centre.
        int transY = y + fm.descent - (fm.descent - fm.ascent) / 2 - (b.getBounds().bottom - b.getBounds().top) / 2;

        canvas.translate(x, transY);
        b.draw(canvas);
        canvas.restore();
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable d = getCachedDrawable();
        Rect rect = d.getBounds();

        if (fm != null) {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            fm.ascent = fmPaint.ascent;
            fm.descent = fmPaint.descent;

            fm.top = fmPaint.top;
            fm.bottom = fmPaint.bottom;
        }

        // The right edge of the bounds is used as the advance width, which equals the width only
        // when bounds start at left 0.
        return rect.right;
    }
}
