/*
 * Draws a 16-sector wind dial over an inflated button layout and turns a finger drag into a wind
 * direction and speed. Touches go to a GestureDetector whose DragListener keeps dragX/dragY as the
 * finger's offset from the dial centre. Each onDraw recomputes that centre, snaps the drag angle
 * to a sector, derives the speed from the drag length and shows both in windTextView. Accept
 * copies the values from the last draw into offsetX and offsetY and notifies listener. Back, the
 * back key and calm end the input through the same listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class WindCompassView extends InputPanel {

    public TextView windTextView;
    public Button distanceAcceptButton;
    public Activity activity;
    BallisticModel settings;

    /**
     * Written in onDraw and read by DragListener, so touch offsets are measured from the centre of
     * the last drawn frame; before the first draw both are 0.
     */
    float centerX, centerY;

    /**
     * Inside onDraw this briefly holds the raw drag angle; after each draw it is the snapped
     * heading, one of the 16 multiples of 22.5 in [0, 360), which accept turns into offsetY.
     */
    float heading = 0;
    /**
     * Drag length in pixels divided by 24, refreshed on every draw.
     */
    float windSpeed = 0;

    /**
     * Finger position relative to the dial centre, reset on touch down and moved by scrolls.
     */
    float dragX = 0;
    float dragY = 0;
    float prevDragX = 0;
    float prevDragY = 0;

    public WindCompassView(Context context, Activity activity) {
        super(context);
        focusedIndex = 4;
        // Inflating into this panel makes it a container, and containers skip onDraw unless this
        // flag is cleared; without it no dial would appear.
        this.setWillNotDraw(false);
        this.activity = activity;
        settings = BallisticModel.getInstance(context);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        inflater.inflate(R.layout.layout_wind_input4, this, true);

        distanceAcceptButton = (Button) findViewById(R.id.distanceAcceptButton);
        windTextView = (TextView) findViewById(R.id.windTextView);

        Button distanceAcceptButton = (Button) findViewById(R.id.distanceAcceptButton);
        distanceAcceptButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onDistanceAcceptButtonClick(v);
            }
        });
        Button backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        Button calmButton = (Button) findViewById(R.id.calmButton);
        calmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // Calm reports zero for both values without reading the dial.
                    offsetX = 0;
                    offsetY = 0;
                    if (listener != null) listener.onAccept();
                } catch (Exception e) {
                    if (listener != null) listener.onCancel();
                }
            }
        });

        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener( new OnKeyListener() {
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                // Only the key release is handled, so the back press is consumed on ACTION_UP
                // while the down event falls through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // cancelar
                    cancel();
                    return true;
                }
                return false;
            }
        });

        gestureDetector = new GestureDetector(context, new DragListener());
    }

    public void cancel() {
        if (listener != null) listener.onCancel();
    }

    /**
     * Uses heading and windSpeed from the most recent onDraw, not the live drag, so accept reports
     * what was last shown. offsetY = 360 - heading equals the displayed A value: a drag straight
     * right draws heading 270 and stores 90. An exception from the speed parse reports cancel
     * instead of accept.
     */
    public void onDistanceAcceptButtonClick(View v) {
        try {
            offsetX = (float) Units.parseWindSpeedToMps(Float.toString(windSpeed));
            offsetY = 360 - heading;
            if (listener != null) listener.onAccept();

        } catch (Exception e) {
            if (listener != null) listener.onCancel();
        }
    }


    private GestureDetector gestureDetector;

    final class DragListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            // A new touch restarts the drag at the finger's own offset from the centre, so the
            // pointer jumps to where the finger lands.
            dragX = e.getX() - centerX;
            dragY = e.getY() - centerY;
            invalidate();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent startEvent,
                                MotionEvent currentEvent, float distanceX, float distanceY) {

            // distanceX/Y are the previous minus the current position, so subtracting them moves
            // the drag point along with the finger.
            dragX -= distanceX;
            dragY -= distanceY;
            invalidate();
            return true;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.argb(255,100,100,100));
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2.0f);
        paint.setTextSize(20f);
        paint.setTextAlign(Paint.Align.CENTER);

        // The centre follows the canvas size on every draw, so later touches are measured from
        // wherever the dial now sits.
        centerX = canvas.getWidth() * 0.6f;
        centerY = canvas.getHeight() * 0.3f;

        float radius = (250f * settings.dpiScale);

        canvas.drawCircle(centerX, centerY, radius, paint);

        paint.setColor(Color.BLACK);

        //16 sectors, each with a sector border and an arrow mark
        double step = (2 * Math.PI) / 16;
        // Each step gets a sector border half a step past its spoke, and a spoke from half the
        // radius to the rim with two short barbs ending at 0.7 of the radius.
        for (int i = 0; i < 16; i++) {
            double angle = i * step;

            canvas.drawLine(centerX, centerY, centerX + (float) (radius * Math.cos(angle + step / 2)), centerY + (float) (radius * Math.sin(angle + step / 2)), paint);

            canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(angle + 0)), centerY + (float) (radius * 0.5 * Math.sin(angle + 0)), centerX + (float) (radius * Math.cos(angle + 0)), centerY + (float) (radius * Math.sin(angle + 0)), paint);

            canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(angle + 0)), centerY + (float) (radius * 0.5 * Math.sin(angle + 0)), centerX + (float) (radius * 0.7f * Math.cos(angle + 0.02945243112740431)), centerY + (float) (radius * 0.7f * Math.sin(angle + 0.02945243112740431)), paint);

            canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(angle + 0)), centerY + (float) (radius * 0.5 * Math.sin(angle + 0)), centerX + (float) (radius * 0.7f * Math.cos(angle + -0.02945243112740431)), centerY + (float) (radius * 0.7f * Math.sin(angle + -0.02945243112740431)), paint);
        }

        // atan2(dragX, -dragY) measures clockwise from straight up; adding 270 converts to canvas
        // degrees (0 = right, clockwise because y grows downward). Example: a drag straight up,
        // (0, -100), gives atan2(0, 100) = 0 and heading 270. With no drag yet, -dragY is -0.0, so
        // atan2 returns pi and heading is 450.
        heading = (float) (Math.atan2(dragX, -dragY) * 180 / Math.PI) + 360 - 90;

        //end angle of the sector containing the heading
        float selected = 360f/32;
        // Steps the sector end by 22.5 degrees from 11.25 until it reaches the heading; for 270 it
        // stops at 281.25, so the arc covers 258.75 to 281.25, centred on straight up.
        while(selected < heading) {
            selected += 360f/16;
        }

        paint.setColor(Color.argb(255,20,20,255));
        RectF theRect = new RectF();
        theRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(theRect, selected - 360f/16, 360f/16, true, paint);

        paint.setColor(Color.argb(255,250,250,250));
        //arrow in the middle of the selected sector
        double arrowAngle = (selected - 11.25) * Math.PI / 180;
        double leftAngle = (selected - 9.45) * Math.PI / 180;
        double rightAngle = (selected - 13.049999999999999) * Math.PI / 180;

        canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(arrowAngle)), centerY + (float) (radius * 0.5 * Math.sin(arrowAngle)), centerX + (float) (radius * Math.cos(arrowAngle)), centerY + (float) (radius * Math.sin(arrowAngle)), paint);

        canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(arrowAngle)), centerY + (float) (radius * 0.5 * Math.sin(arrowAngle)), centerX + (float) (radius * 0.7f * Math.cos(leftAngle)), centerY + (float) (radius * 0.7f * Math.sin(leftAngle)), paint);

        canvas.drawLine(centerX + (float) (radius * 0.5 * Math.cos(arrowAngle)), centerY + (float) (radius * 0.5 * Math.sin(arrowAngle)), centerX + (float) (radius * 0.7f * Math.cos(rightAngle)), centerY + (float) (radius * 0.7f * Math.sin(rightAngle)), paint);

        // Turns the midpoint back into a dial reading: midpoint 270 (up) gives 0, and midpoint 360
        // (right) gives -90, which wraps to 270.
        heading = 270 - (selected - 360f/32);
        if (heading < 0)
            heading += 360;

        windSpeed = (float) Math.sqrt(dragX * dragX + dragY * dragY) / 24.0f;

        // Shows 360 - heading, so up reads 360 and right reads 90, the same value accept stores in
        // offsetY.
        String wind = String.format("A:%.01f   V:%.01f" ,360 - heading, windSpeed);

        windTextView.setText(wind);
    }

    public boolean onTouchEvent(MotionEvent event) {

        // Always returns true so the view keeps getting the moves after ACTION_DOWN, which
        // GestureDetector needs in order to report onScroll.
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
