/*
 * Draws lineCount horizontal lines spaced one step apart, where the step is the canvas height
 * divided by lineCount, each line shifted down by a tenth of a step. Every second gap is shaded
 * with a translucent band.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public final class GridOverlayView extends View
{
    public Paint linePaint;
    public Paint halfLinePaint;
    public int lineCount = 10;

    public GridOverlayView(Context context)
    {
        super(context);
        linePaint = new Paint();
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(2);
        halfLinePaint = new Paint();
        halfLinePaint.setColor(Color.parseColor("#44FFFFFF"));
        halfLinePaint.setStrokeWidth(2);
    }

    @Override
    protected final void onDraw(Canvas canvas)
    {
        // The division is done on integers before the float conversion, so a height of 1005 with
        // 10 lines gives a step of 100.0, and a lineCount of 0 throws.
        float widthStep = canvas.getHeight() / lineCount;
        // The band stroke equals one step, so each band fills a whole gap: with step 100, i=2
        // gives y=210 and a band centred at 160 that spans 110 to 210.
        halfLinePaint.setStrokeWidth(widthStep);
        for (int i = 1; i <= lineCount; i++)
        {
            float y = widthStep * i + widthStep * 0.1f;
            canvas.drawLine(0, y, canvas.getWidth(), y, linePaint);
            if (i % 2 == 0)
            {
                canvas.drawLine(0, y - widthStep * 0.5f, canvas.getWidth(), y - widthStep * 0.5f, halfLinePaint);
            }
        }
    }
}
