/*
 * A wind entry panel where the user drags away from a centre point and the drag vector sets
 * direction and speed. The gesture listener keeps dragOffsetX and dragOffsetY as the finger's
 * offset from centerX and centerY, then invalidates. onDraw recomputes the centre from the canvas
 * size, draws a dial with a wedge and a line along the drag, and derives angleDegrees and
 * speedValue. The accept handler turns those into offsetX and offsetY before calling
 * listener.onAccept, so the accepted values are the ones from the most recent draw. The calm
 * button stores zero for both, and back calls listener.onCancel.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class WindDragInputView  extends InputPanel {

    public TextView windTextView;

    public Button distanceAcceptButton;
    public Activity activity;
    BallisticModel config;
    private GestureDetector gestureDetector;
    /**
     * Offset in pixels from the dial centre, in screen coordinates where y grows downward.
     */
    float dragOffsetX;
    float dragOffsetY;
    /**
     * Written twice per draw: first as the drawArc start angle, then overwritten with the bearing
     * that accept reads.
     */
    float angleDegrees;
    /**
     * First the drag length in pixels for the wedge radius, then overwritten with the scaled speed
     * that accept reads.
     */
    float speedValue;
    /**
     * Set in onDraw. onDown uses the value from the last draw, so a touch before the first draw is
     * measured from 0,0.
     */
    float centerX;
    float centerY;
    float prevDragX;
    float prevDragY;

    public WindDragInputView(Context context, Activity activity) {
        super(context);

        dragOffsetX = 0.0f;
        dragOffsetY = 0.0f;
        angleDegrees = 0.0f;
        speedValue = 0.0f;
        prevDragX = 0.0f;
        prevDragY = 0.0f;
        focusedIndex = 6;
        // A layout that holds inflated children skips onDraw by default; without this call the
        // dial and the readout would not be drawn.
        setWillNotDraw(false);
        this.activity = activity;
        config = BallisticModel.getInstance(context);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        inflater.inflate(R.layout.layout_wind_input6, this, true);

        distanceAcceptButton =(Button) findViewById(R.id.distanceAcceptButton);
        windTextView = (TextView) this.findViewById(R.id.windTextView);
        ((Button) findViewById(R.id.distanceAcceptButton)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onDistanceAcceptButtonClick(v);
            }
        });
        ((Button) findViewById(R.id.backButton)).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });
        ((Button) findViewById(R.id.calmButton)).setOnClickListener(new View.OnClickListener() {
            // Stores zero for both offsets and accepts directly, ignoring any drag.
            public void onClick(View v) {
                try {
                    offsetX = 0.0f;
                    offsetY = 0.0f;
                    if (listener != null) {
                        listener.onAccept();
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            }
        });
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() != 1 || keyCode != 4) {
                    return false;
                }
                goBack();
                return true;
            }
        });
        // Receives every event through onTouchEvent.
        gestureDetector = new GestureDetector(context, new DragGestureListener());
    }

    /**
     * Only notifies cancel; the drag state is kept for the next time the panel is drawn.
     */
    public final void goBack() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * speedValue goes through Float.toString so that Units.parseWindSpeedToMps parses it like
     * typed text; 2.5f becomes 2.5. offsetY is 360 minus the bearing, so a bearing of 270 gives 90
     * and a straight-up drag with bearing 0 gives 360.
     */
    public final void onDistanceAcceptButtonClick(View v) {
        try {
            offsetX = (float)Units.parseWindSpeedToMps(Float.toString(this.speedValue));
            offsetY = 360.0f - this.angleDegrees;
            if (listener != null) {
                listener.onAccept();
            }
        } catch (Exception ex) {
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    final class DragGestureListener  extends GestureDetector.SimpleOnGestureListener {
        private DragGestureListener() {}

        /**
         * A single touch sets the offset to the touch point relative to the centre, so a tap alone
         * defines a vector.
         */
        public final boolean onDown(MotionEvent e) {
            dragOffsetX = e.getX() - centerX;
            dragOffsetY = e.getY() - centerY;
            invalidate();
            return true;
        }

        /**
         * distanceX and distanceY are the previous position minus the new one, so subtracting them
         * makes the offset follow the finger. A 10-pixel move right gives distanceX of -10, and
         * dragOffsetX grows by 10.
         */
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            dragOffsetX -= distanceX;
            dragOffsetY -= distanceY;
            invalidate();
            return true;
        }
    }

    /**
     * Returns true for every event so this view keeps receiving the rest of the gesture.
     */
    public final boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        return true;
    }

    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint paint = new Paint(1);
        paint.setColor(-16711936);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(20.0f);
        paint.setTextAlign(Paint.Align.CENTER);
        // The centre sits at half the width and 65 percent of the height; a 1000 by 1600 canvas
        // gives 500, 1040.
        centerX = ((float) canvas.getWidth()) * 0.5f;
        centerY = ((float) canvas.getHeight()) * 0.65f;
        // Dial radius is 320 scaled by config.dpiScale.
        float externalR = this.config.dpiScale * 320.0f;
        paint.setColor(Color.parseColor(""));
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(this.centerX, this.centerY, externalR,paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(-16711936);
        canvas.drawCircle(this.centerX, this.centerY, externalR, paint);
        // drawArc measures 0 along +x and grows clockwise on screen, while atan2(x, y) measures
        // from +y, so negating and adding 90 gives the drag direction itself. Dragging right (100,
        // 0) gives -90 + 90 = 0, and dragging down (0, 100) gives 90.
        this.angleDegrees = (((float)(-(Math.atan2((double) this.dragOffsetX, (double) this.dragOffsetY) * 180.0d / 3.141592653589793d))) + 90.0f);
        // Drag length in pixels; an offset of 60, 80 gives a wedge radius of 100.
        this.speedValue = (float) Math.sqrt((double) ((this.dragOffsetX * this.dragOffsetX) + (this.dragOffsetY * this.dragOffsetY)));
        paint.setColor(-16776961);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawArc(this.centerX - this.speedValue, this.centerY - this.speedValue, this.centerX + this.speedValue, this.centerY + this.speedValue, this.angleDegrees, 10.0f, true, paint);
        canvas.drawLine(this.centerX, this.centerY, this.centerX + this.dragOffsetX, this.centerY + this.dragOffsetY, paint);
        // Angle from screen up, counterclockwise. Dragging up (0, -100) gives 0, and dragging
        // right (100, 0) gives -90, which the wrap below makes 270. Accept later turns that into
        // the clockwise 90.
        this.angleDegrees = (float)(-(Math.atan2((double) this.dragOffsetX, (double) (-this.dragOffsetY)) * 180.0d / 3.141592653589793d));
        // Wraps negative results into the range 0 to below 360.
        if (this.angleDegrees < 0.0f) {
            this.angleDegrees += 360.0f;
        }
        // Speed is the pixel length divided by 60 and then by dpiScale; 300 pixels at a dpiScale
        // of 2.5 gives 2.0.
        this.speedValue = (((float) Math.sqrt((double) ((this.dragOffsetX * this.dragOffsetX) + (this.dragOffsetY * this.dragOffsetY))))/60.0f) / config.dpiScale;
        String dirText = String.format("", new Object[]{Float.valueOf(360.0f - this.angleDegrees), Float.valueOf(this.speedValue)});
        windTextView.setText(dirText);
    }
}
