/*
 * Draws a zoomable, pannable reticle from the shared BallisticModel's marker data and lets the
 * user place two measuring points on it. Each touch event goes to a scale detector that sets zoom,
 * a scroll detector that sets the pan offsets, and a long-press detector that picks the nearer
 * point and starts a drag. onTouchEvent then moves that point on move events and clears the
 * selection on release. Reticle units map to pixels as view centre plus offset plus coordinate
 * times pixelsPerUnit times zoom, and the touch code applies the inverse.
 * rangefinderState.exposureTime bounds the drawing and the zoom and pan limits.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.mivatec.shootassist.RCToolActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class ReticleView extends View implements ListFormatter {
    /**
     * Pixels per reticle unit at zoom 1; every conversion between screen and units multiplies it
     * by zoom.
     */
    float pixelsPerUnit = 40.0f;
    // view-related data
    float viewWidth = 0.0f,
          viewHeight = 0.0f;

    /**
     * State shared by onDraw and the gesture listeners: zoom, the pixel pan offsets, and the two
     * points in reticle units. unitScale is the factor formatList multiplies into each value it
     * prints.
     */
    public float zoom = 1.0f,
                 offsetX = 0.0f, offsetY = 0.0f,
                 firstX = 0.0f, firstY = 0.0f,
                 secondX = 0.0f, secondY = 0.0f,
                 unitScale = 1;
    public RCToolActivity activity;
    /**
     * When true, a dragged point follows the finger freely; when false, it snaps to the nearest
     * eligible marker.
     */
    public boolean manualMode = false;
    BallisticModel app;
    // paints
    public Paint fillPaint, strokePaint, accentPaint, textPaint, markerPaint;
    /**
     * Colours are read from it once in the constructor, while rotation and skew are read from it
     * on every draw.
     */
    ReticleSettings palette;
    // marker point being dragged
    boolean dragging = false;
    // marker point selected
    int selectedPoint = 0;
    /**
     * Pixel shift, scaled by dpiScale, applied to each touch before conversion, so the spot picked
     * or moved lies up and left of the finger. At dpiScale 2 that is 190 px each way. touchX and
     * touchY keep the last shifted long-press position.
     */
    float touchOffsetX = -95.0f,
          touchOffsetY = -95.0f,
          touchX = 0.0f,
          touchY = 0.0f;
    private GestureDetector panDetector;
    private GestureDetector longPressDetector;
    private ScaleGestureDetector scaleDetector;

    private int activePointer = -1;

    /**
     * Gets the shared model with this context and builds the three gesture detectors and five
     * paints. drawCrosshair overwrites markerPaint's settings on every draw.
     */
    public ReticleView(Context context, RCToolActivity activity) {
        super(context);
        this.app = BallisticModel.getInstance(context);
        this.palette = this.app.staticSettings;
        this.activity = activity;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.panDetector = new GestureDetector(context, new ScrollListener());
        this.longPressDetector = new GestureDetector(context, new LongPressListener());
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.fillPaint.setColor(this.palette.shadowColor);
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(this.palette.lineColor);
        this.accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.accentPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.accentPaint.setColor(this.palette.lineColor);
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(this.palette.accentColor);
        this.textPaint.setStrokeWidth(1.0f);
        this.markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.markerPaint.setStyle(Paint.Style.FILL);
        this.markerPaint.setColor(Color.parseColor("#FF00FF00"));
        this.markerPaint.setStrokeWidth(1.0f);
    }

    /**
     * Converts a point in reticle units to pixels and draws a marker there, sized in PEN_SIZE =
     * 2*dpiScale. It draws a larger disc under a smaller disc of another colour, a long diagonal
     * running 40 pens down-right, a short crossing diagonal, and an outlined square from 40 to 55
     * pens down-right. For example, width 1000, offsetX 0, zoom 2 and x = 1.5 give px = 500 +
     * 40*1.5*2 = 620. It leaves markerPaint in STROKE style with its last colour.
     */
    private void drawCrosshair(Canvas canvas, float x, float y) {
        float PEN_SIZE = this.app.dpiScale * 2.0f;
        float px = (float) (canvas.getWidth() * 0.5d + this.offsetX + this.pixelsPerUnit * x * this.zoom);
        float py = (float) (canvas.getHeight() * 0.5d + this.offsetY + this.pixelsPerUnit * y * this.zoom);
        this.markerPaint.setStyle(Paint.Style.FILL);
        this.markerPaint.setStrokeWidth(1.0f);
        this.markerPaint.setColor(-16777216);
        canvas.drawCircle(px, py, PEN_SIZE * 2.0f, this.markerPaint);
        this.markerPaint.setColor(-256);
        canvas.drawCircle(px, py, PEN_SIZE * 1.0f, this.markerPaint);
        canvas.drawLine(px - (7.0f * PEN_SIZE), py - (7.0f * PEN_SIZE), px + (40.0f * PEN_SIZE), py + (40.0f * PEN_SIZE), this.markerPaint);
        canvas.drawLine((7.0f * PEN_SIZE) + px, py - (7.0f * PEN_SIZE), px - (7.0f * PEN_SIZE), (7.0f * PEN_SIZE) + py, this.markerPaint);
        this.markerPaint.setStyle(Paint.Style.STROKE);
        this.markerPaint.setStrokeWidth(1.0f);
        canvas.drawRect(px + (40.0f * PEN_SIZE), py + (40.0f * PEN_SIZE), (55.0f * PEN_SIZE) + px, (55.0f * PEN_SIZE) + py, this.markerPaint);
    }

	/**
	 * Passed to CanvasRenderer.drawLayers as the formatter. It reads element 2 of the list as a
	 * Float, scales it by unitScale, and prints one decimal with English formatting, so the
	 * separator is a dot. For example, 1.5 with unitScale 2 gives "3.0". Element 2 must be a
	 * Float, or the cast throws.
	 */
	@Override
    public final String formatList(ArrayList list) {
        String result;
		Object[] arrayOfObject = new Object[1];
		arrayOfObject[0] = Double.valueOf((double) (((Float) list.get(2)).floatValue() * this.unitScale));
		result = String.format(Locale.ENGLISH, "%.1f", arrayOfObject);
		return result;
	}

	@Override
    protected final void onDraw(Canvas cv) {
        super.onDraw(cv);
        // Stores the canvas size for onTouchEvent and the listeners, which use it to invert the
        // pixel mapping and to bound panning. Before the first draw both values are 0.
        this.viewWidth = (float) cv.getWidth();
        this.viewHeight = (float) cv.getHeight();
        // save and restore bracket the clip, so only the reticle layers and range ring are
        // bounded. The crosshairs, selection box and label drawn after restore can reach the whole
        // view.
        cv.save();
        if (this.app.rangefinderState.exposureTime > 0.0f) {
            float CROPMARGIN = 5.0f;
            // Half-side of the clip square in pixels: half the exposureTime span plus a 5 px
            // margin. For example, exposureTime 10 and zoom 1 give 10*40*1*0.5+5 = 205, a 410 px
            // square around the panned centre.
            float mil = (((this.app.rangefinderState.exposureTime * this.pixelsPerUnit) * this.zoom) * 0.5f) + CROPMARGIN;
            float ctrX = (((float) cv.getWidth()) * 0.5f) + this.offsetX;
            float ctrY = (((float) cv.getHeight()) * 0.5f) + this.offsetY;
            cv.clipRect(ctrX - mil, ctrY - mil, ctrX + mil, ctrY + mil);
        }
        // Both renderers get the combined scale pixelsPerUnit*zoom and the pan offsets, the same
        // mapping drawCrosshair uses, so markers and crosshairs line up.
        CanvasRenderer.drawLayers(cv, this.app.reticleMarkerData, this.palette.rotation, this.palette.skew, this.pixelsPerUnit * this.zoom, this.offsetX, this.offsetY, this.strokePaint, this.textPaint, this.accentPaint, this.fillPaint, this);
        CanvasRenderer.drawRangeRing(cv, this.app.rangefinderState.exposureTime, this.pixelsPerUnit * this.zoom, this.offsetX, this.offsetY, this.strokePaint, this.fillPaint, 0.0f);
        cv.restore();
        drawCrosshair(cv, this.firstX, this.firstY);
        drawCrosshair(cv, this.secondX, this.secondY);
        // Frames the point picked by the long press with a square of half-side 23*dpiScale px;
        // selectedPoint 1 is the first point and 2 is the second.
        if (this.selectedPoint != 0) {
            float f2;
            float f3 = 0.0f;
            if (this.selectedPoint == 1) {
                f2 = this.firstX;
                f3 = this.firstY;
            } else {
                f2 = 0.0f;
            }
            if (this.selectedPoint == 2) {
                f2 = this.secondX;
                f3 = this.secondY;
            }
            float RECT_SIZE = this.app.dpiScale * 23.0f;
            float px = (float) (cv.getWidth() * 0.5d + this.offsetX + f2 * this.pixelsPerUnit * this.zoom);
            float py = (float) (cv.getHeight() * 0.5d + this.offsetY + f3 * this.pixelsPerUnit * this.zoom);
            // Colour, style and width are all reset because drawCrosshair left markerPaint in its
            // own state.
            this.markerPaint.setColor(-65536);
            this.markerPaint.setStyle(Paint.Style.STROKE);
            this.markerPaint.setStrokeWidth(this.app.dpiScale * 2.0f);
            cv.drawRect(px - RECT_SIZE, py - RECT_SIZE, px + RECT_SIZE, py + RECT_SIZE, this.markerPaint);
        }
        // The label is drawn last, left-aligned, 10*dpiScale in from the left edge and 30*dpiScale
        // up from the bottom.
        this.textPaint.setTextSize(this.app.dpiScale * 25.0f);
        this.textPaint.setTextAlign(Paint.Align.LEFT);
        cv.drawText("MRAD", this.app.dpiScale * 10.0f, ((float) cv.getHeight()) - (this.app.dpiScale * 30.0f), this.textPaint);
    }

	/**
	 * Every event goes to all three detectors first, so one gesture can both pan and zoom. After
	 * the long-press listener sets dragging, move events here reposition the selected point, and
	 * the release event ends the drag. The method returns true, consuming the whole gesture.
	 */
	@Override
    public final boolean onTouchEvent(MotionEvent event) {
        this.scaleDetector.onTouchEvent(event);
        this.panDetector.onTouchEvent(event);
        this.longPressDetector.onTouchEvent(event);
        event.getAction();
        // Action 2 is MotionEvent.ACTION_MOVE. A drag with selectedPoint 0 still converts the
        // touch but moves no point.
        if (event.getAction() == 2 && this.dragging) {
            float tx = event.getX() + (this.touchOffsetX * this.app.dpiScale);
            float ty = event.getY() + (this.touchOffsetY * this.app.dpiScale);
            // Inverse of the drawing mapping. With width 1000, offsetX 0 and zoom 1, a shifted
            // touch at x 700 gives sx = (700 - 500)/40 = 5 units.
            float sx = ((tx - (this.viewWidth * 0.5f)) - this.offsetX) / (this.pixelsPerUnit * this.zoom);
            float sy = ((ty - (this.viewHeight * 0.5f)) - this.offsetY) / (this.pixelsPerUnit * this.zoom);
            if (this.manualMode) {
                if (this.selectedPoint == 1) {
                    this.firstX = sx;
                    this.firstY = sy;
                }
                if (this.selectedPoint == 2) {
                    this.secondX = sx;
                    this.secondY = sy;
                }
            } else {
                // snap to the nearest marker point, skipping the listed marker types
                int noindex = 0;
                // Squared distances are compared. A candidate must lie within a squared distance
                // of 100000 to win; if none wins, noindex stays 0 and the point takes the first
                // entry's coordinates.
                float margin = 100000.0f;
                for (int i = 0; i < this.app.reticleMarkerData.size(); i++) {
                    ArrayList marker = this.app.reticleMarkerData.get(i);
                    // Index 0 holds the type and indexes 1 and 2 the x and y, so entries with
                    // fewer than three elements are passed over.
                    if (marker.size() >= 3) {
                        boolean drawable;
                        int markerType = ((Integer) marker.get(0)).intValue();
                        // Entries of the listed types are left out of snapping: drawable true
                        // means the entry is skipped.
                        if (markerType == 2001 || markerType == 2000
                                || markerType == 3000 || markerType == 3
                                || markerType == 10 || markerType == 26
                                || markerType == 17 || markerType == 20
                                || markerType == 19 || markerType == 18) {
                            drawable = true;
                        } else {
                            drawable = false;
                        }
                        if (!drawable) {
                            float coordX = ((Float) marker.get(1)).floatValue();
                            float coordY = ((Float) marker.get(2)).floatValue();
                            float distance = ((coordX - sx) * (coordX - sx)) + ((coordY - sy) * (coordY - sy));
                            if (distance < margin) {
                                margin = distance;
                                noindex = i;
                            }
                        }
                    }
                }
                // Copies the chosen marker's coordinates into the selected point. For example,
                // with the finger nearest a marker at (1.0, 2.0), the point becomes exactly (1.0,
                // 2.0).
                if (this.selectedPoint == 1) {
                    this.firstX = ((Float) ((ArrayList) this.app.reticleMarkerData.get(noindex)).get(1)).floatValue();
                    this.firstY = ((Float) ((ArrayList) this.app.reticleMarkerData.get(noindex)).get(2)).floatValue();
                }
                if (this.selectedPoint == 2) {
                    this.secondX = ((Float) ((ArrayList) this.app.reticleMarkerData.get(noindex)).get(1)).floatValue();
                    this.secondY = ((Float) ((ArrayList) this.app.reticleMarkerData.get(noindex)).get(2)).floatValue();
                }
            }
            invalidate();
        }
        // Action 1 is MotionEvent.ACTION_UP, which ends both the drag and the selection box.
        if (event.getAction() == 1) {
            this.dragging = false;
            this.selectedPoint = 0;
            invalidate();
        }
        return true;
    }

    final class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        private LongPressListener() {
        }

        /**
         * Picks the point to drag: the nearer of the two, measured in squared reticle units, if it
         * is under 25/zoom, with ties going to the second point. At zoom 1 the limit is 5 units,
         * which is 200 px at pixelsPerUnit 40. dragging is set even when no point is picked.
         */
        public final void onLongPress(MotionEvent event) {
            float tx = event.getX() + (ReticleView.this.touchOffsetX * ReticleView.this.app.dpiScale);
            float ty = event.getY() + (ReticleView.this.touchOffsetY * ReticleView.this.app.dpiScale);
            ReticleView.this.touchX = tx;
            ReticleView.this.touchY = ty;
            float sx = ((tx - (ReticleView.this.viewWidth * 0.5f)) - ReticleView.this.offsetX) / (ReticleView.this.pixelsPerUnit * ReticleView.this.zoom);
            float sy = ((ty - (ReticleView.this.viewHeight * 0.5f)) - ReticleView.this.offsetY) / (ReticleView.this.pixelsPerUnit * ReticleView.this.zoom);
            float firstdistance = ((ReticleView.this.firstX - sx) * (ReticleView.this.firstX - sx)) + ((ReticleView.this.firstY - sy) * (ReticleView.this.firstY - sy));
            float secondistance = ((ReticleView.this.secondX - sx) * (ReticleView.this.secondX - sx)) + ((ReticleView.this.secondY - sy) * (ReticleView.this.secondY - sy));
            if (firstdistance < secondistance && firstdistance < 25.0f / ReticleView.this.zoom) {
                ReticleView.this.selectedPoint = 1;
            } else if (secondistance <= firstdistance && secondistance < 25.0f / ReticleView.this.zoom) {
                ReticleView.this.selectedPoint = 2;
            } else {
                ReticleView.this.selectedPoint = 0;
            }
            ReticleView.this.dragging = true;
        }
    }

    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private ScaleListener() {
        }

        /**
         * Multiplies zoom by the pinch factor, then clamps it. When exposureTime is above 1, the
         * limits keep the span exposureTime*pixelsPerUnit*zoom between half and six times
         * screenWidth; for example, screenWidth 1080 and exposureTime 10 give 540/400 = 1.35 to
         * 6480/400 = 16.2. Otherwise zoom stays between 0.3 and 5.
         */
        public final boolean onScale(ScaleGestureDetector detector) {
            float mindiv;
            float maxdiv;
            ReticleView.this.zoom = ReticleView.this.zoom * detector.getScaleFactor();
            if (ReticleView.this.app.rangefinderState.exposureTime > 1.0f) {
                mindiv = (ReticleView.this.app.screenWidth * 0.5f) / (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
                maxdiv = (ReticleView.this.app.screenWidth * 6.0f) / (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
            } else {
                mindiv = 0.3f;
                maxdiv = 5.0f;
            }
            ReticleView.this.zoom = Math.max(mindiv, Math.min(ReticleView.this.zoom, maxdiv));
            ReticleView.this.invalidate();
            return true;
        }
    }

    final class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        private ScrollListener() {
        }

        /**
         * The distances are the finger travel since the last call, so subtracting them moves the
         * content with the finger. ymin and ymax bound offsetX, and xmin and xmax bound offsetY.
         * By default the limits are 45% of view width and height times zoom; for example,
         * viewWidth 1000 and zoom 2 allow offsetX -900 to 900. When exposureTime is above 1, both
         * axes use 45% of exposureTime*pixelsPerUnit*zoom. Before the first draw the view size is
         * 0, so both offsets clamp to 0.
         */
        public final boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            ReticleView.this.offsetX = ReticleView.this.offsetX - distanceX;
            ReticleView.this.offsetY = ReticleView.this.offsetY - distanceY;
            float xmax = (-0.45f * ReticleView.this.viewWidth) * ReticleView.this.zoom;
            float ymin = xmax;
            float xmin = 0.45f * ReticleView.this.viewWidth;
            float ymax = xmin * ReticleView.this.zoom;
            xmin = (-0.45f * ReticleView.this.viewHeight) * ReticleView.this.zoom;
            xmax = (0.45f * ReticleView.this.viewHeight) * ReticleView.this.zoom;
            if (ReticleView.this.app.rangefinderState.exposureTime > 1.0f) {
                ymin = ReticleView.this.zoom * -0.45f * (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
                ymax = ReticleView.this.zoom * 0.45f * (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
                xmin = ReticleView.this.zoom * -0.45f * (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
                xmax = ReticleView.this.zoom * 0.45f * (ReticleView.this.app.rangefinderState.exposureTime * ReticleView.this.pixelsPerUnit);
            }
            if (ReticleView.this.offsetX < ymin) {
                ReticleView.this.offsetX = ymin;
            }
            if (ReticleView.this.offsetX > ymax) {
                ReticleView.this.offsetX = ymax;
            }
            if (ReticleView.this.offsetY < xmin) {
                ReticleView.this.offsetY = xmin;
            }
            if (ReticleView.this.offsetY > xmax) {
                ReticleView.this.offsetY = xmax;
            }
            ReticleView.this.invalidate();
            return true;
        }
    }
}
