/*
 * Draws an aiming overlay whose positions come from a shared BallisticModel. The model's drop and
 * windage, for a target distance and for each enabled distance step, become pixel offsets from the
 * view centre. A panel near the top shows the model's angles, a level bubble and, when wind is
 * set, a wind dial. The constructor fetches the model and its two settings objects once and fixes
 * the paint choices that depend on them. onSizeChanged creates an offscreen bitmap and canvas,
 * stores them in CanvasRenderer's static fields and calls drawTrail, which hands the marker data
 * to CanvasRenderer.renderLayers; onDraw later copies that bitmap to the screen. Every screen
 * position adds the settings offsets (offsetY horizontally, gravity vertically) to the pan offsets
 * set through setOffset.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;

/**
 * Implements ListFormatter so that onDraw can pass this view to CanvasRenderer.drawLabels;
 * formatList is the override.
 */
public final class OverlayView extends View implements ListFormatter {
    /**
     * Offscreen ARGB bitmap sized to the view. It is null until onSizeChanged creates it, and it
     * is replaced on each size change.
     */
    private Bitmap bitmap;
    /**
     * Wraps bitmap; the same Canvas object is also stored in CanvasRenderer.canvas.
     */
    private Canvas canvas;
    private Paint bitmapPaint;
    /**
     * Chosen once in the constructor: it either erases with CLEAR or fills with lineColor. It
     * fills circle interiors before their outlines are stroked and is also passed to
     * CanvasRenderer.
     */
    public Paint clearPaint;
    public Paint linePaint;
    public Paint hintTextPaint;
    public Paint labelPaint;
    public Paint fillPaint;
    public Paint levelPaint;
    public Paint panelPaint;
    public Paint readoutPaint;
    public Paint markerPaint;
    public Paint markerTextPaint;
    public Paint targetPaint;
    public Paint tiltArcPaint;
    /**
     * View width and height from the last onSizeChanged; zero before it runs.
     */
    public int x;
    public int y;
    /**
     * Numbering of settings.mode and of stepOffsets entries as switched on in onDraw and
     * drawMarkers. Only SHAPE_DIAMOND (4) and SHAPE_SQUARE (5) are compared by name, in the
     * constructor.
     */
    public final int SHAPE_CROSS;
    public final int SHAPE_X;
    public final int SHAPE_CIRCLE;
    public final int SHAPE_TRIANGLE;
    public final int SHAPE_DIAMOND;
    public final int SHAPE_SQUARE;
    /**
     * Rebuilt from the model's angles on every onDraw before it is drawn, so the initial text set
     * in the constructor never appears.
     */
    String readout;
    /**
     * Taken once, in the constructor, from the model's staticSettings and dynamicSettings fields.
     */
    ReticleSettings reticleState;
    AssistSettings settings;
    BallisticModel state;
    public int labelSize;
    public int gridSize;
    Activity activity;
    Context context;
    public long minInterval;
    public long maxInterval;
    public float tiltAngle;
    /**
     * Pan offsets in pixels set by setOffset: offsetX is added to every horizontal position and
     * offsetY to every vertical one.
     */
    public float offsetX;
    public float offsetY;
    public float anchorX;
    public float anchorY;
    public float dragX;
    public float dragY;
    public float zoomFactor;
    /**
     * Fraction of the view width at which the top panel and level are centred; 0.5 centres them.
     */
    public float centerRatio;


    /**
     * Settings are read here once, so the clearPaint mode and targetPaint's style and stroke width
     * are not recomputed anywhere in this class when dynamicSettings changes later.
     */
    public OverlayView(Context context, Activity activity) {
        super(context);
        this.SHAPE_CROSS = 0;
        this.SHAPE_X = 1;
        this.SHAPE_CIRCLE = 2;
        this.SHAPE_TRIANGLE = 3;
        this.SHAPE_DIAMOND = 4;
        this.SHAPE_SQUARE = 5;
        this.readout = "Accelerometer Data";
        this.labelSize = 20;
        this.gridSize = 50;
        this.minInterval = 1;
        this.maxInterval = 2;
        this.tiltAngle = 0.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.anchorX = 0.0f;
        this.anchorY = 0.0f;
        this.dragX = 0.0f;
        this.dragY = 0.0f;
        this.zoomFactor = 0.125f;
        this.centerRatio = 0.5f;
        this.activity = activity;
        this.context = context;
        // Every position, angle, colour and scale this view draws with is read from this model.
        this.state = BallisticModel.getInstance(context);
        this.settings = this.state.dynamicSettings;
        this.reticleState = this.state.staticSettings;
        // With enabled set, CLEAR makes covered pixels transparent; otherwise clearPaint is a
        // plain fill in lineColor.
        if (this.state.dynamicSettings.enabled) {
            this.clearPaint = new Paint(1);
            this.clearPaint.setStyle(Style.FILL_AND_STROKE);
            this.clearPaint.setXfermode(new PorterDuffXfermode(Mode.CLEAR));
        } else {
            this.clearPaint = new Paint();
            this.clearPaint.setColor(this.settings.lineColor);
        }
        this.linePaint = new Paint(1);
        this.linePaint.setStyle(Style.STROKE);
        this.linePaint.setStrokeWidth(1.0f);
        this.hintTextPaint = new Paint(1);
        this.hintTextPaint.setTextAlign(Align.CENTER);
        this.hintTextPaint.setTextSize(20.0f);
        this.labelPaint = new Paint(1);
        this.labelPaint.setTextAlign(Align.CENTER);
        this.labelPaint.setStyle(Style.FILL_AND_STROKE);
        this.labelPaint.setTextSize(20.0f);
        this.fillPaint = new Paint(1);
        this.fillPaint.setStyle(Style.FILL_AND_STROKE);
        this.levelPaint = new Paint();
        this.levelPaint.setStyle(Style.STROKE);
        this.levelPaint.setStrokeWidth(2.0f);
        this.panelPaint = new Paint();
        this.panelPaint.setStyle(Style.FILL);
        this.panelPaint.setStrokeWidth(2.0f);
        this.readoutPaint = new Paint(1);
        this.readoutPaint.setTextAlign(Align.CENTER);
        // onDraw sets this again every frame, because the wind readout enlarges it.
        this.readoutPaint.setTextSize(this.state.densityScale * 10.0f);
        this.markerPaint = new Paint(1);
        this.markerPaint.setStyle(Style.STROKE);
        this.markerPaint.setStrokeWidth(1.0f);
        this.markerTextPaint = new Paint(1);
        this.markerTextPaint.setTextAlign(Align.LEFT);
        // This starting size is always replaced before use: onDraw sets marginSize and drawMarkers
        // sets stepHeights before each drawText.
        this.markerTextPaint.setTextSize(this.settings.scale + 20.0f);
        this.targetPaint = new Paint(1);
        this.targetPaint.setStyle(Style.STROKE);
        // settings.density also sets the wedge half-angle (density * 10 degrees) in mode 5 and the
        // dot radius (density * 3 dp) in mode 4.
        this.targetPaint.setStrokeWidth(this.settings.density);
        // Modes 4 (dots) and 5 (wedges) draw shapes that should be solid, so the target paint
        // fills instead of stroking for them.
        if (this.settings.mode == this.SHAPE_SQUARE || this.settings.mode == this.SHAPE_DIAMOND) {
            this.targetPaint.setStyle(Style.FILL);
        }
        this.tiltArcPaint = new Paint(1);
        this.tiltArcPaint.setStyle(Style.STROKE);
        this.tiltArcPaint.setStrokeWidth(3.0f);
    }

    /**
     * Draws one mark and a whole-number label for each enabled entry of zoomSteps, using that
     * entry's value as the distance asked of the model. enabledSteps, stepWidths, stepHeights,
     * stepScales and stepOffsets are indexed in step with zoomSteps, so each must be at least as
     * long.
     */
    private void drawMarkers(Canvas canvas) {
        // Labels alternate between the right and the left side of successive markers.
        float multiplier = 1.0f;
        for (int i = 0; i < this.settings.zoomSteps.length; i++) {
            if (this.settings.enabledSteps[i]) {
                float zoomLevel = this.settings.zoomSteps[i];
                // Mark half-size in dp: a stepWidths value of 8 at dpiScale 2 gives 16 px.
                float markerSize = this.settings.stepWidths[i] * this.state.dpiScale;
                double dropInches = this.state.getTrajectoryDrop((double) zoomLevel);
                double windageInches = this.state.getWindageAt((double) zoomLevel);
                String displayText = String.format("%.0f", new Object[]{Float.valueOf(zoomLevel)});
                // Estimated label width at 0.34 of the text height per character. For "300" at
                // height 20 that is 3 * 20 * 0.34 = 20.4 px.
                float textWidth = (((float) displayText.length()) * this.settings.stepHeights[i]) * 0.34f;
                float offsetX;
                float offsetY;
                // With invertColors set, drop and windage go through solveAngles and the two
                // returned values are plotted; otherwise drop and windage are plotted directly.
                if (this.settings.invertColors) {
                    double[] angles = this.state.solveAngles(dropInches, windageInches, (double) zoomLevel);
                    // The names are swapped here: offsetX holds the vertical pixel position (from
                    // the canvas height plus settings.gravity and this.offsetY) and offsetY holds
                    // the horizontal one. Every value passes through value * scale /
                    // (magnification * 3.4377). With scale 10 and magnification 2, a value of
                    // 6.8754 gives 10 px.
                    offsetX = (((((float) (canvas.getHeight() / 2)) + this.settings.gravity) + 0.0f) + ((((float) angles[1]) * this.settings.textSize) / (this.reticleState.magnification * 3.4377f))) + this.offsetY;
                    offsetY = (((((float) (canvas.getWidth() / 2)) + this.settings.offsetY) + 0.0f) + ((((float) angles[0]) * this.settings.textSize) / (this.reticleState.magnification * 3.4377f))) + this.offsetX;
                } else {
                    offsetX = (((((float) (canvas.getHeight() / 2)) + this.settings.gravity) + 0.0f) + ((((float) dropInches) * this.settings.textSize) / (this.reticleState.magnification * 3.4377f))) + this.offsetY;
                    offsetY = (((((float) (canvas.getWidth() / 2)) + this.settings.offsetY) + 0.0f) + ((((float) windageInches) * this.settings.textSize) / (this.reticleState.magnification * 3.4377f))) + this.offsetX;
                }
                // stepOffsets[i] picks the shape using the same numbering as settings.mode in
                // onDraw. A value outside 0 to 5 draws no mark and leaves the label starting at
                // the mark's centre.
                switch (this.settings.stepOffsets[i]) {
                    case 0:
                        this.markerPaint.setStyle(Style.STROKE);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        canvas.drawLine(offsetY - markerSize, offsetX, offsetY + markerSize, offsetX, this.markerPaint);
                        canvas.drawLine(offsetY, offsetX - markerSize, offsetY, offsetX + markerSize, this.markerPaint);
                        // With multiplier 1 the label starts markerSize + 10 dp right of centre;
                        // with -1 it starts markerSize + 10 dp + 2 * textWidth to the left. For
                        // markerSize 10, dpiScale 1 and textWidth 20.4 that is +20 px, then -60.8
                        // px.
                        offsetY += ((markerSize + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                    case 1:
                        this.markerPaint.setStyle(Style.STROKE);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        // Inverted V: the apex sits on the point and both legs end 1.5 *
                        // markerSize below it.
                        canvas.drawLine(offsetY - markerSize, offsetX + (1.5f * markerSize), offsetY, offsetX, this.markerPaint);
                        canvas.drawLine(offsetY, offsetX, offsetY + markerSize, offsetX + (1.5f * markerSize), this.markerPaint);
                        offsetY += ((markerSize + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                    case 2:
                        this.markerPaint.setStyle(Style.STROKE);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        canvas.drawLine(offsetY - markerSize, offsetX - markerSize, offsetY + markerSize, offsetX + markerSize, this.markerPaint);
                        canvas.drawLine(offsetY + markerSize, offsetX - markerSize, offsetY - markerSize, offsetX + markerSize, this.markerPaint);
                        offsetY += ((markerSize + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                    case 3:
                        this.markerPaint.setStyle(Style.STROKE);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        // clearPaint fills the inside first, then the outline is stroked over it.
                        canvas.drawCircle(offsetY, offsetX, markerSize, this.clearPaint);
                        canvas.drawCircle(offsetY, offsetX, markerSize, this.markerPaint);
                        offsetY += ((markerSize + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                    case 4:
                        this.markerPaint.setStyle(Style.FILL);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        // Three dots of radius 3 * stepScales dp on a circle of radius markerSize:
                        // one straight above, two below at 30 degrees from horizontal. 0.8660254
                        // and 0.5 are cos and sin of 30 degrees, so the dots are 120 degrees
                        // apart.
                        canvas.drawCircle(offsetY, offsetX - markerSize, (3.0f * this.settings.stepScales[i]) * this.state.dpiScale, this.markerPaint);
                        canvas.drawCircle(offsetY + (markerSize * 0.8660254f), offsetX + (markerSize * 0.5f), (3.0f * this.settings.stepScales[i]) * this.state.dpiScale, this.markerPaint);
                        canvas.drawCircle(offsetY - (markerSize * 0.8660254f), offsetX + (markerSize * 0.5f), (3.0f * this.settings.stepScales[i]) * this.state.dpiScale, this.markerPaint);
                        offsetY += ((markerSize + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                    case 5:
                        this.markerPaint.setStyle(Style.FILL);
                        this.markerPaint.setStrokeWidth(this.settings.stepScales[i]);
                        // Each of four pie wedges spans 2 * angle degrees, so stepScales 2 gives
                        // 40-degree wedges. leftLimit moves each wedge's apex 0.2 * markerSize out
                        // from the centre (down, up, left, right), leaving a gap in the middle.
                        float angle = this.settings.stepScales[i] * 10.0f;
                        float leftLimit = 0.2f * markerSize;
                        RectF rect1 = new RectF();
                        RectF rect2 = new RectF();
                        RectF rect3 = new RectF();
                        RectF rect4 = new RectF();
                        rect1.set(offsetY - (1.2f * markerSize), (offsetX + leftLimit) - (1.2f * markerSize), offsetY + (1.2f * markerSize), (leftLimit + offsetX) + (1.2f * markerSize));
                        rect2.set(offsetY - (1.2f * markerSize), (offsetX - leftLimit) - (1.2f * markerSize), offsetY + (1.2f * markerSize), (offsetX - leftLimit) + (1.2f * markerSize));
                        rect3.set((offsetY - leftLimit) - (1.2f * markerSize), offsetX - (1.2f * markerSize), (offsetY - leftLimit) + (1.2f * markerSize), offsetX + (1.2f * markerSize));
                        rect4.set((leftLimit + offsetY) - (1.2f * markerSize), offsetX - (1.2f * markerSize), (leftLimit + offsetY) + (1.2f * markerSize), offsetX + (1.2f * markerSize));
                        canvas.drawArc(rect1, 90.0f - angle, angle * 2.0f, true, this.markerPaint);
                        canvas.drawArc(rect2, 270.0f - angle, angle * 2.0f, true, this.markerPaint);
                        canvas.drawArc(rect3, 180.0f - angle, angle * 2.0f, true, this.markerPaint);
                        canvas.drawArc(rect4, 0.0f - angle, angle * 2.0f, true, this.markerPaint);
                        // Wedges reach 1.2 * markerSize + leftLimit from the centre, so the label
                        // gap is measured from that reach instead of from markerSize.
                        offsetY += ((((1.2f * markerSize) + leftLimit) + (this.state.dpiScale * 10.0f)) + ((1.0f - multiplier) * textWidth)) * multiplier;
                        break;
                }
                this.markerTextPaint.setTextSize(this.settings.stepHeights[i]);
                // Lowering the baseline by 0.34 of the text height roughly centres the label on
                // the mark's vertical position.
                canvas.drawText(displayText, offsetY, ((this.settings.stepHeights[i] * 0.34f) + offsetX) + 0.0f, this.markerTextPaint);
                // Only enabled steps flip the side; a disabled step leaves the next label on the
                // same side.
                multiplier *= -1.0f;
            }
        }
    }

    /**
     * Reads the Float at index 2, scales it by magnification * 3.4377 and asks the model's
     * getTimeAt for that value. Results above 2 are shown rounded to a whole number; anything else
     * gives "". With magnification 4 and a value of 1, the lookup value is about 13.75; a result
     * of 2.0 gives "" and 2.6 gives "3". Fewer than three elements, or a non-Float at index 2,
     * throws.
     */
    @Override
    public final String formatList(ArrayList buffer) {
        float distance = ((Float) buffer.get(2)).floatValue() * this.reticleState.magnification * 3.4377f;
        double windage = this.state.getTimeAt((double) distance);
        return windage > 2.0d ? String.format("%.0f", new Object[]{Double.valueOf(windage)}) : "";
    }

    /**
     * Runs only while showTimestamp is set, the same flag under which onDraw copies the offscreen
     * bitmap to the screen.
     */
    public final void drawTrail() {
        if (this.settings.showTimestamp) {
            ArrayList<ArrayList> markerData = this.state.reticleMarkerData;
            float scale = this.settings.textSize;
            // Throughout the view, settings.offsetY pairs with this.offsetX on the horizontal axis
            // and settings.gravity pairs with this.offsetY on the vertical axis. Keep that pairing
            // when adding a position.
            float horizontalOffset = this.offsetX + this.settings.offsetY;
            float verticalOffset = this.offsetY + this.settings.gravity;
            CanvasRenderer.renderLayers(markerData, scale, horizontalOffset, verticalOffset, this.linePaint, this.fillPaint, this.clearPaint);
        }
    }

    /**
     * Stores new pan offsets and reruns drawTrail with them. onDraw and drawMarkers read the same
     * fields on every frame.
     */
    public final void setOffset(float x, float y) {
        this.offsetX = x;
        this.offsetY = y;
        drawTrail();
    }

    /**
     * Draws back to front: the offscreen bitmap with labels and range ring, the long crosshair,
     * the target mark, the hint line, the capture circle, the step marks, and last the top panel.
     * Each layer has its own settings flag except the panel, which is always drawn.
     */
    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The bitmap drawn here is created by onSizeChanged, so this block relies on that having
        // run first.
        if (this.settings.showTimestamp) {
            // save/restore keeps the clip below inside this block, so later layers can draw
            // anywhere.
            canvas.save();
            if (this.state.rangefinderState.exposureTime > 0.0f) {
                // Half-side of the clip square: exposureTime 2 with textSize 10 gives 2 * 10 * 0.5
                // + 5 = 15, a 30 px square around the aim point.
                float size = ((this.state.rangefinderState.exposureTime * this.settings.textSize) * 0.5f) + 5.0f;
                float centerX = (((float) canvas.getWidth()) * 0.5f) + this.settings.offsetY + this.offsetX;
                float centerY = (((float) canvas.getHeight()) * 0.5f) + this.settings.gravity + this.offsetY;
                canvas.clipRect(centerX - size, centerY - size, centerX + size, centerY + size);
            }
            canvas.drawBitmap(this.bitmap, 0.0f, 0.0f, this.bitmapPaint);
            if (this.settings.showDebug) {
                ArrayList<ArrayList> markerData = this.state.reticleMarkerData;
                CanvasRenderer.drawLabels(canvas, markerData, this.settings.textSize, this.settings.scale, this.offsetX + this.settings.offsetY, this.offsetY + this.settings.gravity, this.labelPaint, this);
            }
            CanvasRenderer.drawRangeRing(canvas, this.state.rangefinderState.exposureTime, this.settings.textSize, this.offsetX + this.settings.offsetY, this.offsetY + this.settings.gravity, this.linePaint, this.clearPaint, 0.0f);
            canvas.restore();
        }
        if (this.settings.flipHorizontal) {
            this.linePaint.setStrokeWidth(1.0f);
            // Crosshair arms reach 300 dp each way from the offset centre.
            float halfLength = this.state.dpiScale * 300.0f;
            float width = ((float) (canvas.getWidth() / 2)) + this.settings.offsetY + this.offsetX;
            float height = ((float) (canvas.getHeight() / 2)) + this.settings.gravity + this.offsetY;
            canvas.drawLine(width - halfLength, height, width + halfLength, height, this.linePaint);
            canvas.drawLine(width, height - halfLength, width, height + halfLength, this.linePaint);
        }
        if (this.settings.showGrid) {
            float radius = this.settings.radius * this.state.dpiScale;
            float targetDistance = (float) this.state.targetDistance;
            double dropInches = this.state.getTrajectoryDrop((double) targetDistance);
            double windageInches = this.state.getWindageAt((double) targetDistance);
            String distanceStr = Units.wholeFormat.format((double) targetDistance);
            float yPos;
            float xPos;
            // showCenter forces the direct drop and windage path even with invertColors set;
            // drawMarkers has no such exception.
            if (this.settings.invertColors && !this.settings.showCenter) {
                double[] angles = this.state.solveAngles(dropInches, windageInches, (double) targetDistance);
                yPos = ((float) (canvas.getHeight() / 2)) + this.settings.gravity + ((float) angles[1]) * this.settings.textSize / (this.reticleState.magnification * 3.4377f) + this.offsetY;
                xPos = ((float) (canvas.getWidth() / 2)) + this.settings.offsetY + ((float) angles[0]) * this.settings.textSize / (this.reticleState.magnification * 3.4377f) + this.offsetX;
            } else {
                // A drop of 10 with textSize 5 and magnification 1 moves the mark 50 / 3.4377,
                // about 14.5 px, down from the offset centre.
                yPos = ((float) (canvas.getHeight() / 2)) + this.settings.gravity + ((float) dropInches) * this.settings.textSize / (this.reticleState.magnification * 3.4377f) + this.offsetY;
                xPos = ((float) (canvas.getWidth() / 2)) + this.settings.offsetY + ((float) windageInches) * this.settings.textSize / (this.reticleState.magnification * 3.4377f) + this.offsetX;
            }
            float textX;
            float textY;
            // settings.mode picks the shape: 0 cross, 1 inverted V, 2 diagonal cross, 3 circle, 4
            // three dots, 5 four wedges. Any other value draws nothing and puts the label on the
            // point itself.
            switch (this.settings.mode) {
                case 0:
                    canvas.drawLine(xPos - radius, yPos, xPos + radius, yPos, this.targetPaint);
                    canvas.drawLine(xPos, yPos - radius, xPos, yPos + radius, this.targetPaint);
                    textY = yPos + 0.0f;
                    // Each shape's label starts 10 dp past its right extent.
                    textX = xPos + (radius + this.state.dpiScale * 10.0f);
                    break;
                case 1: {
                    float lowerY = yPos + radius * 1.5f;
                    canvas.drawLine(xPos - radius, lowerY, xPos, yPos, this.targetPaint);
                    canvas.drawLine(xPos, yPos, xPos + radius, lowerY, this.targetPaint);
                    textY = yPos + 0.0f;
                    textX = xPos + (radius + this.state.dpiScale * 10.0f);
                    break;
                }
                case 2:
                    canvas.drawLine(xPos - radius, yPos - radius, xPos + radius, yPos + radius, this.targetPaint);
                    canvas.drawLine(xPos + radius, yPos - radius, xPos - radius, yPos + radius, this.targetPaint);
                    textY = yPos + 0.0f;
                    textX = xPos + (radius + this.state.dpiScale * 10.0f);
                    break;
                case 3:
                    canvas.drawCircle(xPos, yPos, radius, this.clearPaint);
                    canvas.drawCircle(xPos, yPos, radius, this.targetPaint);
                    textY = yPos + 0.0f;
                    textX = xPos + (radius + this.state.dpiScale * 10.0f);
                    break;
                case 4:
                    canvas.drawCircle(xPos, yPos - radius, this.settings.density * 3.0f * this.state.dpiScale, this.targetPaint);
                    canvas.drawCircle(xPos + (0.8660254f * radius), radius * 0.5f + yPos, this.settings.density * 3.0f * this.state.dpiScale, this.targetPaint);
                    canvas.drawCircle(xPos - (0.8660254f * radius), radius * 0.5f + yPos, this.settings.density * 3.0f * this.state.dpiScale, this.targetPaint);
                    textY = yPos + 0.0f;
                    textX = xPos + (radius + this.state.dpiScale * 10.0f);
                    break;
                case 5: {
                    float angle = this.settings.density * 10.0f;
                    float offset = radius * 0.2f;
                    float arcRadius = 1.2f * radius;
                    RectF rect1 = new RectF();
                    RectF rect2 = new RectF();
                    RectF rect3 = new RectF();
                    RectF rect4 = new RectF();
                    rect1.set(xPos - arcRadius, (yPos + offset) - arcRadius, xPos + arcRadius, (yPos + offset) + arcRadius);
                    rect2.set(xPos - arcRadius, (yPos - offset) - arcRadius, xPos + arcRadius, (yPos - offset) + arcRadius);
                    rect3.set((xPos - offset) - arcRadius, yPos - arcRadius, (xPos - offset) + arcRadius, yPos + arcRadius);
                    rect4.set((xPos + offset) - arcRadius, yPos - arcRadius, (xPos + offset) + arcRadius, yPos + arcRadius);
                    canvas.drawArc(rect1, 90.0f - angle, angle * 2.0f, true, this.targetPaint);
                    canvas.drawArc(rect2, 270.0f - angle, angle * 2.0f, true, this.targetPaint);
                    canvas.drawArc(rect3, 180.0f - angle, angle * 2.0f, true, this.targetPaint);
                    canvas.drawArc(rect4, 0.0f - angle, angle * 2.0f, true, this.targetPaint);
                    // Wedges reach arcRadius + offset from the centre, so the label starts beyond
                    // that.
                    textX = xPos + (arcRadius + offset + this.state.dpiScale * 10.0f);
                    textY = yPos + 0.0f;
                    break;
                }
                default:
                    textX = xPos;
                    textY = yPos;
                    break;
            }
            // Lowered by 0.34 of marginSize, the same centring used for step labels.
            float textBaseline = textY + this.settings.marginSize * 0.34f;
            this.markerTextPaint.setTextSize(this.settings.marginSize);
            if (this.settings.showCenter) {
                // One or two arcs on the side the device is tilted towards.
                int centerX = (int) xPos;
                int centerY = (int) yPos;
                // tiltAngle -1.5 draws only the inner arc (50 px); -2.5 adds the outer one (70
                // px). The 160-to-200-degree arcs sit on the left and the 340-degree ones wrap
                // through 0 on the right. Radii are raw pixels, not scaled by dpiScale.
                if (this.state.tiltAngle < -1.0d) {
                    RectF arcRect = new RectF();
                    arcRect.set(centerX - 50, centerY - 50, centerX + 50, centerY + 50);
                    canvas.drawArc(arcRect, 160.0f, 40.0f, false, this.tiltArcPaint);
                }
                if (this.state.tiltAngle < -2.0d) {
                    RectF arcRect = new RectF();
                    arcRect.set(centerX - 70, centerY - 70, centerX + 70, centerY + 70);
                    canvas.drawArc(arcRect, 160.0f, 40.0f, false, this.tiltArcPaint);
                }
                if (this.state.tiltAngle > 1.0d) {
                    RectF arcRect = new RectF();
                    arcRect.set(centerX - 50, centerY - 50, centerX + 50, centerY + 50);
                    canvas.drawArc(arcRect, 340.0f, 40.0f, false, this.tiltArcPaint);
                }
                if (this.state.tiltAngle > 2.0d) {
                    RectF arcRect = new RectF();
                    arcRect.set(centerX - 70, centerY - 70, centerX + 70, centerY + 70);
                    canvas.drawArc(arcRect, 340.0f, 40.0f, false, this.tiltArcPaint);
                }
                // Pushes the distance label 50 px right so it clears the inner arc.
                textX += 50.0f;
            }
            canvas.drawText(distanceStr, textX, textBaseline, this.markerTextPaint);
        }
        if (this.settings.showHints) {
            // dotSize is printed in MOA with one decimal and placed using the same scale as the
            // marks. dotSize 2, textSize 10 and magnification 1 put the line about 5.8 px below
            // centre.
            String str = String.format("%.01f  MOA", new Object[]{Float.valueOf(this.settings.dotSize)});
            float lineY = canvas.getHeight() / 2 + this.settings.gravity + this.settings.dotSize * this.settings.textSize / (this.reticleState.magnification * 3.4377f) + this.offsetY;
            // The line spans 10 px either side of the horizontal centre; the text is centred 60 px
            // right of it and 6 px lower.
            float lineLeft = canvas.getWidth() / 2 + this.settings.offsetY - 10;
            canvas.drawLine(this.offsetX + lineLeft, lineY, canvas.getWidth() / 2 + this.settings.offsetY + 10 + this.offsetX, lineY, this.linePaint);
            canvas.drawText(str, canvas.getWidth() / 2 + 60 + this.settings.offsetY + this.offsetX, lineY + 6.0f, this.hintTextPaint);
        }
        if (this.settings.autoCapture) {
            // Radius is dashLength converted with the same value-to-pixel scale as the marks,
            // centred on the offset centre.
            canvas.drawCircle(((float) (canvas.getWidth() / 2)) + this.settings.offsetY + this.offsetX, ((float) (canvas.getHeight() / 2)) + this.settings.gravity + this.offsetY, (this.settings.dashLength * this.settings.textSize) / (this.reticleState.magnification * 3.4377f), this.linePaint);
        }
        if (this.settings.showLabels) {
            drawMarkers(canvas);
        }
        // Panel box is 260 dp wide around centerRatio of the width and runs from bottom - 56 dp to
        // bottom + 20 dp. bottom (densityScale * 48) is also the height of the level line.
        float bottom = this.state.densityScale * 48.0f;
        float centerTop = ((float) canvas.getWidth()) * this.centerRatio;
        canvas.drawRect(new RectF(centerTop - (this.state.dpiScale * 130.0f), bottom - (56.0f * this.state.dpiScale), this.state.dpiScale * 130.0f + centerTop, (this.state.dpiScale * 20.0f) + bottom), this.panelPaint);
        // %+.1f always prints a sign, so zero shows as +0.0. R shows tiltAngle and Y shows
        // rollAngle.
        this.readout = String.format("P: %+.1f  R: %+.1f  Y: %+.1f", new Object[]{Float.valueOf(this.state.pitchAngle), Float.valueOf(this.state.tiltAngle), Float.valueOf(this.state.rollAngle)});
        // Reset every frame because the wind readout below changes this paint to size 13.
        this.readoutPaint.setTextSize(this.state.densityScale * 10.0f);
        canvas.drawText(this.readout, centerTop, bottom - (30.0f * this.state.dpiScale), this.readoutPaint);
        this.levelPaint.setColor(this.state.reticleColorMain);
        this.levelPaint.setStrokeWidth(this.state.dpiScale * 2.0f);
        // Level bar 200 dp wide with a 24 dp tick at its centre.
        canvas.drawLine(centerTop - (100.0f * this.state.dpiScale), bottom, (100.0f * this.state.dpiScale) + centerTop, bottom, this.levelPaint);
        canvas.drawLine(centerTop, bottom - (12.0f * this.state.dpiScale), centerTop, (12.0f * this.state.dpiScale) + bottom, this.levelPaint);
        this.levelPaint.setStrokeWidth(this.state.dpiScale * 15.0f);
        // The bubble moves 15 dp per degree against tiltAngle and is clamped to the bar's 100 dp
        // half-length. With dpiScale 2, tilt 3 gives -90 px; tilt 10 gives -300, clamped to -200.
        float roll = (-this.state.tiltAngle) * 15.0f * this.state.dpiScale;
        if (roll > 100.0f * this.state.dpiScale) {
            roll = 100.0f * this.state.dpiScale;
        }
        if (roll < (-100.0f) * this.state.dpiScale) {
            roll = (-100.0f) * this.state.dpiScale;
        }
        canvas.drawPoint(centerTop + roll, bottom, this.levelPaint);
        if (this.state.windSpeed > 0.0f) {
            // FILL and anti-aliasing are not undone, so later frames start with them on
            // levelPaint; only colour and stroke width are set again each frame.
            this.levelPaint.setStyle(Style.FILL);
            this.levelPaint.setAntiAlias(true);
            this.levelPaint.setColor(this.state.reticleColorBlue);
            // Dial centre lies 38 dp beyond the panel's right edge at centerTop + 130 dp.
            float dialX = ((((float) canvas.getWidth()) * this.centerRatio) + (this.state.dpiScale * 130.0f)) + (this.state.dpiScale * 38.0f);
            float dialY = this.state.densityScale * 39.0f;
            // Wind direction is taken relative to the device by subtracting tiltAngle from
            // windAngle.
            float relativeWindAngle = this.state.windAngle - this.state.tiltAngle;
            CanvasRenderer.drawPointer(canvas, this.levelPaint, this.panelPaint, relativeWindAngle, dialX, dialY, this.state.dpiScale * 38.0f);
            this.readoutPaint.setTextSize(this.state.densityScale * 13.0f);
            // Baseline half a text height below the dial centre, so the speed reads roughly
            // centred on it.
            canvas.drawText(Units.wholeFormat.format((double) this.state.windSpeed), dialX, dialY + (this.readoutPaint.getTextSize() * 0.5f), this.readoutPaint);
        }
    }

    /**
     * Replaces the offscreen bitmap with a blank one of the new size, discarding anything drawn
     * before. Bitmap.createBitmap throws for a zero width or height. The new canvas, bitmap and
     * dithering paint (flag 4) are stored in CanvasRenderer's static fields before drawTrail runs.
     */
    @Override
    protected final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.bitmap = Bitmap.createBitmap(width, height, Config.ARGB_8888);
        this.canvas = new Canvas(this.bitmap);
        this.bitmapPaint = new Paint(4);
        // These static fields are shared; a later size change, or another OverlayView, overwrites
        // them.
        CanvasRenderer.canvas = this.canvas;
        CanvasRenderer.bitmap = this.bitmap;
        CanvasRenderer.paint = this.bitmapPaint;
        this.x = width;
        this.y = height;
        LogHelper.logMessage("OverlayView", String.format("onSizeChanged(): w = %d  h = %d", new Object[]{Integer.valueOf(this.x), Integer.valueOf(this.y)}));
        drawTrail();
    }
}
