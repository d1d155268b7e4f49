/*
 * Draws a round dial split into sectorCount equal wedges and turns touches into a bearing snapped
 * to the middle of one wedge. A touch-down stores the finger's offset from the centre, computes
 * touchBearing, calls the stored listener and requests a redraw. A drag shifts that same offset
 * and redraws. onDraw derives bearing from the offset and highlights the wedge, so centerX and
 * centerY come from an earlier draw. Both bearings are measured counterclockwise from straight up,
 * in steps of 360/sectorCount.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public final class CompassView extends View {
    /**
     * Each onDraw overwrites this twice: first with a canvas angle, then with the snapped dial
     * bearing that holds once onDraw returns.
     */
    public float bearing = 0;
    /**
     * Snapped bearing of the last touch-down, set only by onDown; dragging leaves it unchanged.
     */
    public float touchBearing = 0;
    /**
     * Written by onDraw and read by onDown, so both stay 0 until the first draw.
     */
    public float centerX, centerY;
    /**
     * Finger offset from the centre in pixels; both stay 0 until the first touch, which keeps the
     * highlight off.
     */
    float deltaX = 0, deltaY = 0;
    /**
     * Kept here instead of being registered with View, so the framework's own click handling never
     * calls it; onDown calls it with a null view.
     */
    public OnClickListener clickListener;
    private GestureDetector gestureDetector;
    /**
     * 16 wedges of 22.5 degrees each; every angle in onDraw and onDown is derived from this count.
     */
    int sectorCount = 16;
    public CompassView(Context context) {
        super(context);
        gestureDetector=new GestureDetector(context, new DialGestureListener());
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.argb(255, 100, 100, 100));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        paint.setTextSize(20);
        paint.setTextAlign(Paint.Align.CENTER);

        centerX = canvas.getWidth() * 0.5f;
        centerY = canvas.getHeight() * 0.5f;
        float radius = Math.min(canvas.getWidth(), canvas.getHeight()) * 0.5f;
        float multiplier = 0.5f;
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.argb(255, 0, 0, 0));
        // With 16 sectors, sectorAngle is 22.5, sector is 11.25 and curAngle is the first border,
        // 11.25 degrees in radians. Canvas angles start at 3 o'clock and grow clockwise because y
        // points down.
        float sectorAngle = 360f / sectorCount;
        double sector = sectorAngle * 0.5;
        double curAngle = sector * Math.PI / 180.0;
        // sector borders plus an arrow marker for each sector
        for (int i = 0; i < sectorCount; i++) {
            // Border i lies at 11.25 + 22.5*i degrees, so wedge centres fall on multiples of 22.5
            // and one centre sits straight up at 270.
            canvas.drawLine(centerX, centerY, centerX + (radius * (float)Math.cos(curAngle + 2.0 * sector * Math.PI / 180.0 * i)), centerY + (radius * (float)Math.sin(curAngle + 2.0 * sector * Math.PI / 180.0 * i)), paint);
            // Arrow shaft along wedge centre 22.5*i, from half the radius out to the rim.
            canvas.drawLine(centerX + (radius * multiplier) * (float)Math.cos(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + (radius * multiplier) * (float) Math.sin(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerX + radius * (float) Math.cos(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + radius * (float) Math.sin(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), paint);
            // This line and the next are barbs from the half-radius point out to 0.7 of the
            // radius, 0.15 of a half wedge (about 1.7 degrees) to either side, so the arrowhead's
            // tip points at the centre.
            canvas.drawLine(centerX + (radius * multiplier) * (float)Math.cos(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + (radius * multiplier) * (float) Math.sin(0.0 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerX + radius * 0.7f * (float) Math.cos(0.15 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + radius * 0.7f * (float) Math.sin(0.15 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), paint);
            canvas.drawLine(centerX + (radius* multiplier) * (float)Math.cos(0.0 * sector*Math.PI/180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + (radius * multiplier) * (float) Math.sin(0.0 * sector*Math.PI/180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerX + radius * 0.7f * (float) Math.cos(-0.15 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), centerY + radius * 0.7f * (float) Math.sin(-0.15 * sector * Math.PI / 180.0 + 2.0 * sector * Math.PI / 180.0 * i), paint);
        }

        // atan2(dx, -dy) measures clockwise from straight up, and adding 270 turns that into a
        // canvas angle in (90, 450]. Straight up gives 0 + 270 = 270, and straight right gives 90
        // + 270 = 360.
        bearing = ((float) ((180.0 / Math.PI) * Math.atan2(deltaX, -deltaY))+ 360.0f - (90.0f));
        float currAngle = sectorAngle * 0.5f;
        float zeroAngle = currAngle;
        // Steps to the first border at or past bearing, which is the end edge of the wedge holding
        // it. For 270 this is 11.25 + 12*22.5 = 281.25, so the wedge runs from 258.75 to 281.25.
        while (currAngle < bearing) {
            currAngle = currAngle + sectorAngle;
        }

        // Both offsets must be nonzero, so the untouched view, and any offset lying exactly on an
        // axis, draws no highlight.
        if (deltaX != 0 && deltaY != 0) {
            paint.setColor(Color.argb(255, 20, 20, 255));
            RectF oval = new RectF();
            oval.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
            // Fills the selected wedge; drawArc uses the same clockwise-from-3-o'clock degrees.
            canvas.drawArc(oval, currAngle - sectorAngle, sectorAngle, true, paint);
            paint.setColor(Color.argb(255, 250, 250, 250));
            // Centre of the selected wedge, where the arrow is redrawn in white over the fill.
            // Barbs at 0.42 and 0.58 of a wedge back from the end edge sit 1.8 degrees to either
            // side.
            curAngle = (currAngle - sector)* Math.PI / 180.0;
            canvas.drawLine(centerX + (radius* multiplier) * (float)Math.cos(curAngle), centerY + (radius * multiplier) * (float) Math.sin(curAngle), centerX + radius * (float) Math.cos(curAngle), centerY + radius * (float) Math.sin(curAngle), paint);
            canvas.drawLine(centerX + (radius * multiplier) * (float)Math.cos(curAngle), centerY + (radius * multiplier) * (float) Math.sin(curAngle), centerX + radius * 0.7f * (float) Math.cos((currAngle - 0.42 * sectorAngle) * Math.PI / 180.0), centerY + radius * 0.7f * (float) Math.sin((currAngle - 0.42 * sectorAngle) * Math.PI / 180.0), paint);
            canvas.drawLine(centerX + (radius * multiplier) * (float)Math.cos(curAngle), centerY + (radius * multiplier) * (float) Math.sin(curAngle), centerX + radius * 0.7f * (float) Math.cos((currAngle - 0.58 * sectorAngle) * Math.PI / 180.0), centerY + radius * 0.7f * (float) Math.sin((currAngle - 0.58 * sectorAngle) * Math.PI / 180.0), paint);
        }
        // Turns the end edge into a counterclockwise bearing from straight up. 281.25 gives 270 -
        // 270 = 0 (up), 191.25 gives 90 (left), and 371.25 gives -90, wrapped to 270 (right). With
        // no touch yet, atan2(0, -0) is pi, so the result is 180.
        bearing = 270.0f - (currAngle - zeroAngle);
        if (bearing < 0.0f) bearing = bearing + 360.0f;
    }
    /**
     * Falls back to 300 px per side when the parent leaves the size open, and caps it at 300 under
     * AT_MOST. onDraw then sizes the radius from the smaller side.
     */
    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize;
        int heightSize;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        widthSize = MeasureSpec.getSize(widthMeasureSpec);

        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int width;
        int height;

        //Measure Width
        if (widthMode ==  MeasureSpec.EXACTLY) {
            //Must be this size
            width = widthSize;
        } else if (widthMode ==  MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            width = Math.min(300, widthSize);
        } else {
            //Be whatever you want
            width = 300;
        }

        //Measure Height
        if (heightMode ==  MeasureSpec.EXACTLY) {
            //Must be this size
            height = heightSize;
        } else if (heightMode ==  MeasureSpec.AT_MOST) {
            //Can't be bigger than...
            height = Math.min(300, heightSize);
        } else {
            //Be whatever you want
            height =  300;
        }

        //MUST CALL THIS
        setMeasuredDimension(width, height);

    }
    /**
     * Always returns true so the view keeps receiving the moves after ACTION_DOWN, which the
     * detector turns into onDown and onScroll.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    final class DialGestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent event) {

            // Uses the centre stored by the last onDraw.
            deltaX = event.getX() - centerX;
            deltaY = event.getY() - centerY;
            float sectorAngle = 360f / sectorCount;
            // Same mapping and snapping as onDraw, done here so touchBearing is final before the
            // listener runs, without waiting for the redraw.
            touchBearing = (float) ((180.0 / Math.PI) * Math.atan2(deltaX, -deltaY))+ 360.0f - (90.0f);
            float zeroAngle = sectorAngle * 0.5f, currAngle = zeroAngle;
            while (currAngle < touchBearing) {
                currAngle = currAngle + sectorAngle;
            }

            touchBearing = (270.0f - (currAngle - zeroAngle));
            if (touchBearing < 0.0f) touchBearing = touchBearing + 360.0f;
            invalidate();
            if (clickListener != null) {
                // The view argument is null; a listener has to read touchBearing from this view
                // itself.
                clickListener.onClick(null);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX and distanceY are the previous position minus the current one, so
            // subtracting moves the stored offset with the finger. Only onDraw's bearing follows
            // the drag; touchBearing and the listener are not updated.
            deltaX -= distanceX;
            deltaY -= distanceY;
            invalidate();
            return true;
        }
    }
}
