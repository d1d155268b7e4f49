/*
 * Draws a scope overlay on a transparent View: reticle layers and a range ring taken from the
 * shared BallisticModel, an aim marker moved by the computed drop and windage, and optional
 * hold-line, readout and click-correction panels. The constructor binds the model singleton and
 * its staticSettings and builds the paints. onSizeChanged then sets the panel rectangles, text
 * sizes and arrow bitmaps that onDraw and drawClickOutputs read. Each frame recomputes drop and
 * windage from targetCache[0][0] at model.targetDistance, passing them through solveAngles when
 * tiltAngle is non-zero. Pinch and drag gestures write scale and offsets back into the shared
 * settings and invalidate, and moveAimPoint changes the model's zero offsets and saves them to the
 * active profile.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.mivatec.shootassist.R;
import com.mivatec.shootassist.StaticActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The view passes itself to CanvasRenderer.drawLayers as the ListFormatter, so formatList is the
 * text hook for those layers.
 */
public final class ScopeOverlayView extends View implements ListFormatter {
    /**
     * These five numbers match the literal case labels of the marker switch in onDraw. The switch
     * does not read these fields.
     */
    public final int shapeCross = 0;
    public final int shapeTriangleUp = 1;
    public final int shapeTriangleDown = 2;
    public final int shapeFilledCircle = 3;
    public final int shapeRing = 4;
    /**
     * Null until something assigns it. onDraw draws it only when it is non-null.
     */
    Bitmap reticleBitmap;
    public Paint clearPaint;
    public Paint linePaint;
    public Paint solidPaint;
    public Paint panelPaint;
    public Paint strokePaint;
    public Paint textPaint;
    public Paint backgroundPaint;
    public Paint borderPaint;
    public Paint labelPaint;
    public ReticleSettings settings;
    public BallisticModel model;
    public boolean overlayEnabled = false;
    /**
     * Read only once, in the constructor, to colour textPaint. Changing the field afterwards does
     * not recolour that paint.
     */
    public int crosshairColor = -16711936;
    /**
     * Pixel size of one reticle unit before zoom. Every drawing and gesture bound multiplies it by
     * settings.scale.
     */
    float baseSize = 40f;
    /**
     * Both sizes stay 0 until the first onSizeChanged. A drag before then clamps the offsets to 0,
     * unless exposureTime is above 1 and the bounds come from baseSize instead.
     */
    float viewWidth = 0f;
    float viewHeight = 0f;
    /**
     * Field initialisers run after super(context), so getResources() is usable here. onSizeChanged
     * replaces these bitmaps with square copies sized to textSize.
     */
    Bitmap arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_up);
    Bitmap arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_down);
    Bitmap arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_left);
    Bitmap arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_right);
    /**
     * Width and height in the model's distance units. onDraw turns them, with the target distance,
     * into an angle through atan2 to size reticleBitmap on screen.
     */
    float stepWidth = 0.30f;
    float stepHeight = 0.30f;
    public StaticActivity activity;
    /**
     * Both sizes are 0 until onSizeChanged sets 42 and 30 times dpiScale. Text drawn before layout
     * therefore has zero size.
     */
    public float textSize = 0f;
    public float smallTextSize = 0f;
    int textColor = 0;
    int panelBackgroundColor = 0;
    /**
     * The panel* rectangle is the top readout strip drawn when settings.locked is set. The
     * sidePanel* rectangle is the bottom strip used by drawClickOutputs. Both are laid out in
     * onSizeChanged.
     */
    float panelLeft = 0f;
    float panelRight = 0f;
    float panelTop = 0f;
    float panelBottom = 0f;
    float sidePanelLeft = 0f;
    float sidePanelRight = 0f;
    float sidePanelTop = 0f;
    float sidePanelBottom = 0f;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private int selectedIndex = -1;

    /**
     * The constructor must run with an activity whose theme defines the three UDRL attributes,
     * because their resolved data words become the text, panel and border colours.
     */
    public ScopeOverlayView(Context context, StaticActivity staticActivity) {
        super(context);
        this.model = BallisticModel.getInstance(context);
        this.settings = this.model.staticSettings;
        this.activity = staticActivity;
        this.scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        this.gestureDetector = new GestureDetector(context, new ScrollListener());
        // Puts a fresh TrajectoryData in targetCache[0][0] before updateBaseCache runs. Every
        // drop, windage and click lookup in this class reads that slot.
        this.model.targetCache[0][0] = new TrajectoryData();
        this.model.updateBaseCache();
        // Flag 1 is Paint.ANTI_ALIAS_FLAG. The CLEAR transfer mode makes clearPaint erase pixels
        // instead of painting them, which lets the renderer cut gaps in the lines.
        this.clearPaint = new Paint(1);
        this.clearPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        this.linePaint = new Paint(1);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setColor(this.settings.lineColor);
        this.solidPaint = new Paint(1);
        this.solidPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.solidPaint.setColor(this.settings.lineColor);
        this.panelPaint = new Paint(1);
        this.panelPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        this.panelPaint.setColor(this.settings.accentColor);
        this.strokePaint = new Paint(1);
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(this.settings.highlightColor);
        // With settings.visible the aim marker paints over the reticle (SRC_OVER). Otherwise it
        // goes behind pixels already drawn (DST_OVER), so only its uncovered parts show.
        this.strokePaint.setXfermode(new PorterDuffXfermode(this.settings.visible ? PorterDuff.Mode.SRC_OVER : PorterDuff.Mode.DST_OVER));
        this.textPaint = new Paint(1);
        this.textPaint.setStyle(Paint.Style.FILL);
        this.textPaint.setColor(this.crosshairColor);
        this.textPaint.setStrokeWidth(1.0f);
        // A single TypedValue is reused, and each resolveAttribute overwrites it. Its data is
        // therefore copied out right after each call.
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = staticActivity.getTheme();
        theme.resolveAttribute(R.attr.UDRLTextColor, typedValue, true);
        this.textColor = typedValue.data;
        theme.resolveAttribute(R.attr.UDRLPanelBackgroudColor, typedValue, true);
        this.panelBackgroundColor = typedValue.data;
        theme.resolveAttribute(R.attr.UDRLPanelLineColor, typedValue, true);
        int lineColor = typedValue.data;
        this.backgroundPaint = new Paint(1);
        this.backgroundPaint.setStrokeWidth(1.0f);
        this.backgroundPaint.setStyle(Paint.Style.FILL);
        this.backgroundPaint.setColor(this.panelBackgroundColor);
        this.borderPaint = new Paint(1);
        this.borderPaint.setStrokeWidth(3.0f * this.model.dpiScale);
        this.borderPaint.setStyle(Paint.Style.STROKE);
        this.borderPaint.setColor(lineColor);
        this.labelPaint = new Paint(1);
        this.labelPaint.setTextAlign(Paint.Align.LEFT);
        this.labelPaint.setTextSize(this.textSize * this.model.dpiScale);
        this.labelPaint.setColor(this.textColor);
        // Layer type 2 is the hardware layer. Giving the view its own layer makes CLEAR-mode
        // drawing erase only this view's pixels and not the camera image below.
        setLayerType(2, null);
    }

    // Draws the bottom panel with absolute and relative click corrections.
    private void drawClickOutputs(Canvas canvas) {
        // The same drop and windage computation as in onDraw, repeated here so the panel agrees
        // with the marker position.
        float targetDist = (float) this.model.targetDistance;
        double drop = BallisticMath.computeDrop(this.model.targetCache[0][0], targetDist);
        double windage = BallisticMath.computeWindage(this.model.targetCache[0][0], targetDist);
        // solveAngles returns windage at index 0 and drop at index 1, which is why the indices are
        // swapped when assigned.
        if (this.model.tiltAngle != 0.0f) {
            double[] r = this.model.solveAngles(drop, windage, this.model.targetDistance);
            drop = r[1];
            windage = r[0];
        }
        String absClicksUp = "";
        String absClicksSide = "";
        String absMoaUp = "";
        String absMoaSide = "";
        String absMradUp = "";
        String absMradSide = "";
        String relClicksUp = "";
        String relClicksSide = "";
        String relMoaUp = "";
        String relMoaSide = "";
        String relMradUp = "";
        String relMradSide = "";
        boolean clicksOutOfRangeH = false;
        boolean clicksOutOfRangeW = false;
        // With no reticle marker data, every value string stays empty. The enabled columns still
        // draw their labels over blank values.
        if (this.model.reticleMarkerData.size() > 0) {
            double verticalClickValue = this.model.verticalClickValue;
            double horizontalClickValue = this.model.horizontalClickValue;
            // Rounds each angle to whole clicks. For example, drop 2.6 with a click value of 0.25
            // gives 10.4, which rounds to 10. Windage is negated so that the sign follows the R/L
            // letters chosen below.
            int baseValueJ = Math.round((float) (drop / verticalClickValue));
            int baseValueK = Math.round((float) ((-windage) / horizontalClickValue));
            int offsetValueJ = Math.round((float) ((-this.model.zeroOffsetY) / verticalClickValue));
            int offsetValueK = Math.round((float) (this.model.zeroOffsetX / horizontalClickValue));
            // The full count adds settings.precision and settings.density to the other terms.
            // Outside 0 up to the rangefinderState limit, the matching row is drawn in the alert
            // colour.
            int surplusValueJ = this.settings.precision + offsetValueJ + this.settings.segments + baseValueJ;
            int surplusValueK = this.settings.density + offsetValueK + this.settings.thickness + baseValueK;
            clicksOutOfRangeH = surplusValueJ < 0 || surplusValueJ > this.model.rangefinderState.whiteBalance;
            clicksOutOfRangeW = surplusValueK < 0 || surplusValueK > this.model.rangefinderState.flashMode;
            // When settings.flipX is false, the range check is switched off and both rows keep the
            // normal text colour.
            if (!this.settings.flipX) {
                clicksOutOfRangeH = false;
                clicksOutOfRangeW = false;
            }
            // The absolute values leave out precision and density, so they are the offset and the
            // segments or thickness term plus the relative clicks.
            int surplusValueJ2 = offsetValueJ + this.settings.segments + baseValueJ;
            int surplusValueK2 = offsetValueK + this.settings.thickness + baseValueK;
            // Only the sign picks the letter. A count of zero shows as U or R.
            String absVertical = surplusValueJ2 < 0 ? "D" : "U";
            String absHorizontal = surplusValueK2 < 0 ? "L" : "R";
            String relVertical = baseValueJ < 0 ? "D" : "U";
            String relHorizontal = baseValueK < 0 ? "L" : "R";
            // Any non-zero relative correction switches the panel to a fixed highlight colour. The
            // colour resets when both corrections round to zero.
            if (baseValueJ == 0 && baseValueK == 0) {
                this.backgroundPaint.setColor(this.panelBackgroundColor);
            } else {
                this.backgroundPaint.setColor(-14335962);
            }
            // Splits clicks into whole turns and leftover clicks. Java division and remainder
            // truncate toward zero, so -7 with 4 subdivisions gives -1 and -3, shown as "D 1:3".
            // In the MOA and mrad strings, only the leftover part is converted to angle.
            if (this.settings.smooth && this.model.rangefinderState.sceneMode > 1) {
                int subdivs = this.model.rangefinderState.sceneMode;
                int absUpWhole = surplusValueJ2 / subdivs;
                int absUpPart = surplusValueJ2 % subdivs;
                absClicksUp = String.format(Locale.ENGLISH, "%s %d:%d", absVertical, Integer.valueOf(Math.abs(absUpWhole)), Integer.valueOf(Math.abs(absUpPart)));
                int absSideWhole = surplusValueK2 / subdivs;
                int absSidePart = surplusValueK2 % subdivs;
                absClicksSide = String.format(Locale.ENGLISH, "%s %d:%d", absHorizontal, Integer.valueOf(Math.abs(absSideWhole)), Integer.valueOf(Math.abs(absSidePart)));
                double absUpPartMoa = absUpPart * verticalClickValue;
                absMoaUp = String.format(Locale.ENGLISH, "%s %d:%.1f", absVertical, Integer.valueOf(Math.abs(absUpWhole)), Double.valueOf(Math.abs(absUpPartMoa)));
                double absSidePartMoa = absSidePart * horizontalClickValue;
                absMoaSide = String.format(Locale.ENGLISH, "%s %d:%.1f", absHorizontal, Integer.valueOf(Math.abs(absSideWhole)), Double.valueOf(Math.abs(absSidePartMoa)));
                // The mrad strings are the MOA strings divided by 3.4377, the same factor onDraw
                // uses.
                absMradUp = String.format(Locale.ENGLISH, "%s %d:%.1f", absVertical, Integer.valueOf(Math.abs(absUpWhole)), Double.valueOf(Math.abs(absUpPartMoa / 3.4377000331878662d)));
                absMradSide = String.format(Locale.ENGLISH, "%s %d:%.1f", absHorizontal, Integer.valueOf(Math.abs(absSideWhole)), Double.valueOf(Math.abs(absSidePartMoa / 3.4377000331878662d)));
                int relUpWhole = baseValueJ / subdivs;
                int relUpPart = baseValueJ % subdivs;
                relClicksUp = String.format(Locale.ENGLISH, "%s %d:%d", relVertical, Integer.valueOf(Math.abs(relUpWhole)), Integer.valueOf(Math.abs(relUpPart)));
                int relSideWhole = baseValueK / subdivs;
                int relSidePart = baseValueK % subdivs;
                relClicksSide = String.format(Locale.ENGLISH, "%s %d:%d", relHorizontal, Integer.valueOf(Math.abs(relSideWhole)), Integer.valueOf(Math.abs(relSidePart)));
                double relUpPartMoa = relUpPart * verticalClickValue;
                relMoaUp = String.format(Locale.ENGLISH, "%s %d:%.1f", relVertical, Integer.valueOf(Math.abs(relUpWhole)), Double.valueOf(Math.abs(relUpPartMoa)));
                double relSidePartMoa = relSidePart * horizontalClickValue;
                relMoaSide = String.format(Locale.ENGLISH, "%s %d:%.1f", relHorizontal, Integer.valueOf(Math.abs(relSideWhole)), Double.valueOf(Math.abs(relSidePartMoa)));
                relMradUp = String.format(Locale.ENGLISH, "%s %d:%.1f", relVertical, Integer.valueOf(Math.abs(relUpWhole)), Double.valueOf(Math.abs(relUpPartMoa / 3.4377000331878662d)));
                relMradSide = String.format(Locale.ENGLISH, "%s %d:%.1f", relHorizontal, Integer.valueOf(Math.abs(relSideWhole)), Double.valueOf(Math.abs(relSidePartMoa / 3.4377000331878662d)));
            } else {
                absClicksUp = String.format(Locale.ENGLISH, "%s %d", absVertical, Integer.valueOf(Math.abs(surplusValueJ2)));
                absClicksSide = String.format(Locale.ENGLISH, "%s %d", absHorizontal, Integer.valueOf(Math.abs(surplusValueK2)));
                absMoaUp = String.format(Locale.ENGLISH, "%s %.1f", absVertical, Double.valueOf(Math.abs(surplusValueJ2) * verticalClickValue));
                absMoaSide = String.format(Locale.ENGLISH, "%s %.1f", absHorizontal, Double.valueOf(Math.abs(surplusValueK2) * horizontalClickValue));
                absMradUp = String.format(Locale.ENGLISH, "%s %.1f", absVertical, Double.valueOf(Math.abs(surplusValueJ2) * verticalClickValue / 3.4377000331878662d));
                absMradSide = String.format(Locale.ENGLISH, "%s %.1f", absHorizontal, Double.valueOf(Math.abs(surplusValueK2) * horizontalClickValue / 3.4377000331878662d));
                relClicksUp = String.format(Locale.ENGLISH, "%s %d", relVertical, Integer.valueOf(Math.abs(baseValueJ)));
                relClicksSide = String.format(Locale.ENGLISH, "%s %d", relHorizontal, Integer.valueOf(Math.abs(baseValueK)));
                double relUpMoa = baseValueJ * verticalClickValue;
                relMoaUp = String.format(Locale.ENGLISH, "%s %.1f", relVertical, Double.valueOf(Math.abs(relUpMoa)));
                double relSideMoa = baseValueK * horizontalClickValue;
                relMoaSide = String.format(Locale.ENGLISH, "%s %.1f", relHorizontal, Double.valueOf(Math.abs(relSideMoa)));
                relMradUp = String.format(Locale.ENGLISH, "%s %.1f", relVertical, Double.valueOf(Math.abs(relUpMoa / 3.4377000331878662d)));
                relMradSide = String.format(Locale.ENGLISH, "%s %.1f", relHorizontal, Double.valueOf(Math.abs(relSideMoa / 3.4377000331878662d)));
            }
        }
        // Column text starts 7 dp-scaled pixels inside the bottom strip and spreads toward its
        // right edge.
        float xStepBase = this.sidePanelLeft + (this.model.dpiScale * 7.0f);
        float xStepMax = this.sidePanelRight;
        List<String> labels = new ArrayList<>();
        List<String> upValues = new ArrayList<>();
        List<String> leftValues = new ArrayList<>();
        // Each enabled settings flag appends one label with its vertical and horizontal strings.
        // The three lists stay the same length, with from zero to six columns.
        if (this.settings.snapToGrid) {
            labels.add(this.activity.getString(R.string.static_clicks_abs_clicks));
            upValues.add(absClicksUp);
            leftValues.add(absClicksSide);
        }
        if (this.settings.showDots) {
            labels.add(this.activity.getString(R.string.static_clicks_abs_moa));
            upValues.add(absMoaUp);
            leftValues.add(absMoaSide);
        }
        if (this.settings.showMarks) {
            labels.add(this.activity.getString(R.string.static_clicks_abs_mrad));
            upValues.add(absMradUp);
            leftValues.add(absMradSide);
        }
        if (this.settings.showScale) {
            labels.add(this.activity.getString(R.string.static_clicks_rel_clicks));
            upValues.add(relClicksUp);
            leftValues.add(relClicksSide);
        }
        if (this.settings.showHints) {
            labels.add(this.activity.getString(R.string.static_clicks_rel_moa));
            upValues.add(relMoaUp);
            leftValues.add(relMoaSide);
        }
        if (this.settings.showBorder) {
            labels.add(this.activity.getString(R.string.static_clicks_rel_mrad));
            upValues.add(relMradUp);
            leftValues.add(relMradSide);
        }
        int columns = labels.size();
        float[] xSteps = new float[columns];
        for (int i = 0; i < columns; i++) {
            // Interpolates from A = xStepBase + 40·dpiScale toward the panel's right edge B
            // without reaching it. For example, A=50, B=1050 and four columns give x positions 50,
            // 300, 550 and 800.
            xSteps[i] = (xStepBase + this.model.dpiScale * 40.0f) * (columns - i) / columns + xStepMax * i / columns;
        }
        // Fills first, then strokes the border on top, so the border is not covered by the fill.
        canvas.drawRect(this.sidePanelLeft, this.sidePanelTop, this.sidePanelRight, this.sidePanelBottom, this.backgroundPaint);
        canvas.drawRect(this.sidePanelLeft, this.sidePanelTop, this.sidePanelRight, this.sidePanelBottom, this.borderPaint);
        // The three text rows are weighted blends of the label line and the panel bottom. For
        // example, top 0, bottom 76 and smallTextSize 30 give rows at 28.5, 49.875 and 71.25.
        float labelY = this.sidePanelTop + this.smallTextSize * 0.95f;
        float upValueY = 0.55f * labelY + this.sidePanelBottom * 0.45f;
        float sideValueY = 0.1f * labelY + this.sidePanelBottom * 0.9f;
        this.labelPaint.setTextSize(this.smallTextSize);
        this.labelPaint.setColor(this.textColor);
        for (int i = 0; i < columns; i++) {
            canvas.drawText(labels.get(i), xSteps[i], labelY, this.labelPaint);
        }
        this.labelPaint.setTextSize(this.textSize);
        for (int i = 0; i < columns; i++) {
            // The colour is reset before every string, because the vertical and horizontal rows
            // can each be out of range independently.
            this.labelPaint.setColor(clicksOutOfRangeH ? -65536 : this.textColor);
            canvas.drawText(upValues.get(i), xSteps[i], upValueY, this.labelPaint);
            this.labelPaint.setColor(clicksOutOfRangeW ? -65536 : this.textColor);
            canvas.drawText(leftValues.get(i), xSteps[i], sideValueY, this.labelPaint);
        }
        // With no column enabled, three prompt lines fill the panel instead, drawn at the larger
        // textSize left on labelPaint.
        if (columns == 0) {
            canvas.drawText(this.activity.getString(R.string.static_clicks_choose_output1), xStepBase, labelY, this.labelPaint);
            canvas.drawText(this.activity.getString(R.string.static_clicks_choose_output2), xStepBase, upValueY, this.labelPaint);
            canvas.drawText(this.activity.getString(R.string.static_clicks_choose_output3), xStepBase, sideValueY, this.labelPaint);
        }
    }

    @Override
    public final String formatList(ArrayList inputList) {
        String message = "";
        // Element 2 must be a Float: it is cast and unboxed, so null or another type throws. It is
        // scaled by magnification times 3.4377 before the click lookup.
        double distance = (Float) inputList.get(2) * this.settings.magnification * 3.4377f;
        if (this.settings.invert) {
            PointD point = BallisticMath.computeClickPair(this.model.targetCache[0][0], distance);
            // Values of 2 or less return an empty string, so small corrections produce no label.
            if (point.xValue > 2.0d) {
                message = String.format(Locale.ENGLISH, "%.0f (%.1f)", Double.valueOf(point.xValue), Double.valueOf(point.yValue));
            }
        } else {
            double clicks = BallisticMath.computeClicks(this.model.targetCache[0][0], distance);
            if (clicks > 2.0d) {
                message = String.format(Locale.ENGLISH, "%.0f", Double.valueOf(clicks));
            }
        }
        return message;
    }

    /**
     * A positive aimDiffY lowers zeroOffsetY, and a positive aimDiffX raises zeroOffsetX. For
     * example, aimDiffY 2 with a click value of 0.25 subtracts 0.5.
     */
    public final void moveAimPoint(int aimDiffX, int aimDiffY) {
        this.model.zeroOffsetY -= ((double) aimDiffY) * this.model.verticalClickValue;
        this.model.zeroOffsetX += ((double) aimDiffX) * this.model.horizontalClickValue;
        // Snaps values within 1e-10 of zero to exactly 0, so that plus and minus steps that should
        // cancel do not leave floating-point remainders.
        if (Math.abs(this.model.zeroOffsetY) < 1.0E-10d) {
            this.model.zeroOffsetY = 0d;
        }
        if (Math.abs(this.model.zeroOffsetX) < 1.0E-10d) {
            this.model.zeroOffsetX = 0d;
        }
        // Copies the offsets into the active profile before saving, so the file holds the new
        // zero. The bullet record is updated only when bulletBase exists.
        this.model.activeProfile.zeroOffsetX = this.model.zeroOffsetX;
        this.model.activeProfile.zeroOffsetY = this.model.zeroOffsetY;
        this.model.saveBallisticProfileToFile(this.model.activeProfile);
        if (this.model.bulletBase != null) {
            this.model.bulletBase.updateBulletFromBallisticProfile(this.model.activeProfile);
        }
        // Zero, base cache and angles are recomputed in this order before invalidate() schedules a
        // redraw that reads them.
        this.model.recalcZero();
        this.model.updateBaseCache();
        this.model.recalcAngles();
        invalidate();
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawARGB(0, 0, 0, 0);
        // The save/restore pair limits the clip below to the reticle layers and range ring.
        // Markers, panels and ticks drawn later are not clipped.
        canvas.save();
        // A positive exposureTime clips to a square around the reticle centre. For example, 10 ×
        // 40 × scale 1 × 0.5 + 5 gives a half-size of 205 px.
        if (this.model.rangefinderState.exposureTime > 0.0f) {
            float clipHalfSize = this.model.rangefinderState.exposureTime * this.baseSize * this.settings.scale * 0.5f + 5.0f;
            float centerX = (((float) canvas.getWidth()) * 0.5f) + this.settings.offsetX;
            float centerY = (((float) canvas.getHeight()) * 0.5f) + this.settings.offsetY;
            canvas.clipRect(centerX - clipHalfSize, centerY - clipHalfSize, centerX + clipHalfSize, centerY + clipHalfSize);
        }
        // drawLayers and drawRangeRing receive the same pixel unit, offsets and rotation as the
        // gestures control, so the layers move and zoom together.
        CanvasRenderer.drawLayers(canvas, this.model.reticleMarkerData, this.settings.rotation, this.settings.skew, (this.baseSize * this.settings.scale), this.settings.offsetX, this.settings.offsetY, this.linePaint, this.panelPaint, this.solidPaint, this.clearPaint, this);
        CanvasRenderer.drawRangeRing(canvas, this.model.rangefinderState.exposureTime, (this.baseSize * this.settings.scale), this.settings.offsetX, this.settings.offsetY, this.linePaint, this.clearPaint, this.settings.rotation);
        canvas.restore();
        // settings.range times dpiScale is the half-size of the aim marker in pixels.
        float range = this.settings.range * this.model.dpiScale;
        float targetDist2 = (float) this.model.targetDistance;
        double drop2 = BallisticMath.computeDrop(this.model.targetCache[0][0], targetDist2);
        double windage2 = BallisticMath.computeWindage(this.model.targetCache[0][0], targetDist2);
        if (this.model.tiltAngle != 0.0f) {
            double[] r = this.model.solveAngles(drop2, windage2, this.model.targetDistance);
            drop2 = r[1];
            windage2 = r[0];
        }
        String.format(Locale.ENGLISH, "%.0f", Float.valueOf(targetDist2));
        // Converts angle to pixels by dividing the angle by magnification times 3.4377 and
        // multiplying by baseSize·scale. For example, drop 6.8754, magnification 2, baseSize 40
        // and scale 1 put the marker 40 px below centre. Positive drop moves down because canvas y
        // grows downward.
        float yCenter = (float) (canvas.getHeight() * 0.5d + this.settings.offsetY + drop2 * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
        float xCenter = (float) (canvas.getWidth() * 0.5d + this.settings.offsetX + windage2 * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
        float lineStartY;
        float lineEndY;
        // With showLabels, full-width and full-height guide lines cross at the marker. Otherwise
        // two shorter legs join the marker to the reticle centre's row and column.
        if (this.settings.showLabels) {
            this.strokePaint.setStrokeWidth(1.0f);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setAlpha(155);
            canvas.drawLine(0.0f, yCenter, (float) canvas.getWidth(), yCenter, this.strokePaint);
            lineStartY = 0.0f;
            lineEndY = canvas.getHeight();
        } else {
            this.strokePaint.setStrokeWidth(1.0f);
            this.strokePaint.setStyle(Paint.Style.STROKE);
            this.strokePaint.setAlpha(155);
            float screenCenterX = (((float) canvas.getWidth()) * 0.5f) + this.settings.offsetX;
            lineStartY = yCenter;
            canvas.drawLine(xCenter, lineStartY, screenCenterX, yCenter, this.strokePaint);
            lineEndY = (((float) canvas.getHeight()) * 0.5f) + this.settings.offsetY;
        }
        canvas.drawLine(xCenter, lineStartY, xCenter, lineEndY, this.strokePaint);
        this.textPaint.setTextSize(this.baseSize * this.settings.scale * 0.5f);
        this.strokePaint.setStrokeWidth(this.settings.zoom);
        this.strokePaint.setColor(this.settings.highlightColor);
        // Cases 0 to 4 draw a cross, a chevron with its apex on the point, an X, a filled disc and
        // a ring with diagonal ticks. Any other mode draws no marker.
        switch (this.settings.mode) {
            case 0:
                canvas.drawLine(xCenter - range, yCenter, xCenter + range, yCenter, this.strokePaint);
                canvas.drawLine(xCenter, yCenter - range, xCenter, yCenter + range, this.strokePaint);
                break;
            case 1:
                canvas.drawLine(xCenter - range, yCenter + (range * 1.5f), xCenter, yCenter, this.strokePaint);
                canvas.drawLine(xCenter, yCenter, xCenter + range, yCenter + (range * 1.5f), this.strokePaint);
                break;
            case 2:
                canvas.drawLine(xCenter - range, yCenter - range, xCenter + range, yCenter + range, this.strokePaint);
                canvas.drawLine(xCenter + range, yCenter - range, xCenter - range, yCenter + range, this.strokePaint);
                break;
            case 3:
                // The FILL style remains on strokePaint for the bitmap and hold line below. The
                // guide-line code resets it to STROKE at the start of the next frame.
                this.strokePaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(xCenter, yCenter, range, this.strokePaint);
                break;
            case 4:
                this.strokePaint.setStyle(Paint.Style.STROKE);
                canvas.drawCircle(xCenter, yCenter, range, this.strokePaint);
                // Each tick runs from 1.3r inward to 0.707r along a diagonal, which is distance r
                // from the centre, so every tick ends on the ring.
                canvas.drawLine(xCenter - (range * 1.3f), yCenter - (range * 1.3f), xCenter - (range * 0.707f), yCenter - (range * 0.707f), this.strokePaint);
                canvas.drawLine(xCenter + (range * 1.3f), yCenter + (range * 1.3f), xCenter + (range * 0.707f), yCenter + (range * 0.707f), this.strokePaint);
                canvas.drawLine(xCenter + (range * 1.3f), yCenter - (range * 1.3f), xCenter + (range * 0.707f), yCenter - (range * 0.707f), this.strokePaint);
                canvas.drawLine(xCenter - (range * 1.3f), yCenter + (range * 1.3f), xCenter - (range * 0.707f), yCenter + (range * 0.707f), this.strokePaint);
                break;
            default:
                break;
        }
        // Centres reticleBitmap on the same aim point as the marker. Its size is the angle that
        // stepWidth and stepHeight span at the target distance, converted with the same pixel
        // scale.
        if (this.reticleBitmap != null) {
            float targetDist3 = (float) this.model.targetDistance;
            double distance3 = targetDist3;
            double drop3 = BallisticMath.computeDrop(this.model.targetCache[0][0], distance3);
            double windage3 = BallisticMath.computeWindage(this.model.targetCache[0][0], distance3);
            if (this.model.tiltAngle != 0.0f) {
                double[] r2 = this.model.solveAngles(drop3, windage3, this.model.targetDistance);
                drop3 = r2[1];
                windage3 = r2[0];
            }
            int bitmapCenterY = (int) (canvas.getHeight() * 0.5d + this.settings.offsetY + drop3 * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
            int bitmapCenterX = (int) (canvas.getWidth() * 0.5d + this.settings.offsetX + windage3 * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
            // atan2 with the half-width and the distance gives the half-angle in radians. It stays
            // finite even at distance 0.
            double halfWidthUnits = BallisticMath.radiansToUnits(Math.atan2(this.stepWidth * 0.5d, distance3));
            int halfWidth = (int) (halfWidthUnits * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
            double halfHeightUnits = BallisticMath.radiansToUnits(Math.atan2(this.stepHeight * 0.5d, distance3));
            int halfHeight = (int) (halfHeightUnits * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
            Rect destRect = new Rect(bitmapCenterX - halfWidth, bitmapCenterY - halfHeight, bitmapCenterX + halfWidth, bitmapCenterY + halfHeight);
            canvas.drawBitmap(this.reticleBitmap, null, destRect, this.strokePaint);
        }
        // Draws one horizontal hold line at the point computeHoldPoint returns, with that point's
        // distance printed to the right. The text size grows with opacity plus skew.
        if (this.settings.showGrid) {
            float sc = this.model.dpiScale * 1.5f * this.baseSize * this.settings.scale;
            this.textPaint.setTextSize(this.baseSize * this.settings.scale * (this.settings.opacity + this.settings.skew));
            this.strokePaint.setStrokeWidth(this.model.dpiScale);
            PointD point = BallisticMath.computeHoldPoint(this.model.targetCache[0][0]);
            float holdDistance = (float) point.xValue;
            double holdOffset = point.yValue;
            String text = String.format(Locale.ENGLISH, "%.0f", Float.valueOf(holdDistance));
            double lineBase = canvas.getHeight() * 0.5f + this.settings.offsetY;
            float holdZeroLine = (float) (lineBase + holdOffset * this.baseSize * this.settings.scale / (this.settings.magnification * 3.4377f));
            float leftX = (((float) canvas.getWidth()) * 0.5f) + this.settings.offsetX;
            canvas.drawLine(leftX - sc, holdZeroLine, leftX + sc, holdZeroLine, this.strokePaint);
            canvas.drawText(text, leftX + (sc + this.model.dpiScale * 10.0f), holdZeroLine + 0.0f, this.textPaint);
        }
        // The top readout appears only when settings.locked is set and the activity's control
        // panel is not VISIBLE (value 0).
        if (this.settings.locked && this.activity.controlPanel.getVisibility() != 0) {
            float targetDist5 = (float) this.model.targetDistance;
            double distance5 = targetDist5;
            double drop4 = BallisticMath.computeDrop(this.model.targetCache[0][0], distance5);
            double windage4 = BallisticMath.computeWindage(this.model.targetCache[0][0], distance5);
            if (this.model.tiltAngle != 0.0f) {
                double[] r3 = this.model.solveAngles(drop4, windage4, this.model.targetDistance);
                drop4 = r3[1];
                windage4 = r3[0];
            }
            float drop5 = (float) drop4;
            float windage5 = (float) windage4;
            String dropDisplayMOA = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(drop5)));
            String windageDisplayMOA = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(windage5)));
            String dropDisplayMrad = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(drop5 / 3.4377f)));
            String windageDisplayMrad = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(windage5 / 3.4377f)));
            // Linear offset at the target is sin(angle) times distance times 100, divided by
            // Units.cmPerInch. Its sign chooses the arrow, and its magnitude fills the third
            // column.
            float dropDisplayCM = (float) (Math.sin(BallisticMath.unitsToRadians(drop4)) * distance5 * 100.0d / Units.cmPerInch);
            float windageDisplayCM = (float) (distance5 * Math.sin(BallisticMath.unitsToRadians(windage4)) * 100.0d / Units.cmPerInch);
            String dropDisplayCM2 = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(dropDisplayCM)));
            String windageDisplayCM2 = String.format(Locale.ENGLISH, "%.1f", Float.valueOf(Math.abs(windageDisplayCM)));
            this.backgroundPaint.setColor(this.panelBackgroundColor);
            canvas.drawRect(this.panelLeft, this.panelTop, this.panelRight, this.panelBottom, this.backgroundPaint);
            canvas.drawRect(this.panelLeft, this.panelTop, this.panelRight, this.panelBottom, this.borderPaint);
            // The MOA, mrad and linear columns start at 10%, 40% and 73% of the way from the left
            // text inset to the right edge.
            float leftX2 = this.panelLeft + (this.model.dpiScale * 7.0f);
            float rightX = this.panelRight;
            float textYCentre = this.panelTop + (0.95f * this.smallTextSize);
            float textY1 = (0.55f * textYCentre) + (0.45f * this.panelBottom);
            float textY2 = (0.1f * textYCentre) + (0.9f * this.panelBottom);
            float textX1 = (0.1f * rightX) + (0.9f * leftX2);
            float textX2 = (0.4f * rightX) + (0.6f * leftX2);
            float textX3 = (0.73f * rightX) + (0.27f * leftX2);
            // Positive drop shows the down arrow and negative drop the up arrow, with the same
            // rule for windage. An exact zero shows no arrow.
            if (dropDisplayCM > 0.0f) {
                canvas.drawBitmap(this.arrowDownBitmap, leftX2, textY1 - (this.arrowDownBitmap.getHeight() * 0.8f), this.labelPaint);
            }
            if (dropDisplayCM < 0.0f) {
                canvas.drawBitmap(this.arrowUpBitmap, leftX2, textY1 - (this.arrowUpBitmap.getHeight() * 0.8f), this.labelPaint);
            }
            if (windageDisplayCM > 0.0f) {
                canvas.drawBitmap(this.arrowRightBitmap, leftX2, textY2 - (this.arrowRightBitmap.getHeight() * 0.8f), this.labelPaint);
            }
            if (windageDisplayCM < 0.0f) {
                canvas.drawBitmap(this.arrowLeftBitmap, leftX2, textY2 - (this.arrowLeftBitmap.getHeight() * 0.8f), this.labelPaint);
            }
            this.labelPaint.setTextSize(this.smallTextSize);
            this.labelPaint.setColor(this.textColor);
            canvas.drawText(this.activity.getString(R.string.udrl_units_moa), textX1, textYCentre, this.labelPaint);
            canvas.drawText(this.activity.getString(R.string.udrl_units_mrad), textX2, textYCentre, this.labelPaint);
            canvas.drawText(Units.sightHeightUnit, textX3, textYCentre, this.labelPaint);
            this.labelPaint.setTextSize(this.textSize);
            canvas.drawText(dropDisplayMOA, textX1, textY1, this.labelPaint);
            canvas.drawText(windageDisplayMOA, textX1, textY2, this.labelPaint);
            canvas.drawText(dropDisplayMrad, textX2, textY1, this.labelPaint);
            canvas.drawText(windageDisplayMrad, textX2, textY2, this.labelPaint);
            canvas.drawText(dropDisplayCM2, textX3, textY1, this.labelPaint);
            canvas.drawText(windageDisplayCM2, textX3, textY2, this.labelPaint);
        }
        // Uses the same hidden-control-panel condition as the readout, but gated by
        // settings.hidden.
        if (this.settings.hidden && this.activity.controlPanel.getVisibility() != 0) {
            drawClickOutputs(canvas);
        }
        // Ticks are drawn after restore, so the exposureTime clip does not cut them.
        if (this.settings.showMarkers) {
            CanvasRenderer.drawTicks(canvas, this.model.elevationMarkers, this.model.windageMarkers, (this.baseSize * this.settings.scale), this.settings.offsetX, this.settings.offsetY, this.linePaint, this.settings.rotation);
        }
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = (float) w;
        this.viewHeight = (float) h;
        this.panelTop = this.model.densityScale * 0.0f;
        this.panelLeft = 0.0f;
        this.panelRight = ((float) w) - (this.model.densityScale * 19.0f);
        this.panelBottom = this.panelTop + (this.model.densityScale * 75.0f);
        this.textSize = 42.0f * this.model.dpiScale;
        this.smallTextSize = 30.0f * this.model.dpiScale;
        this.sidePanelTop = ((float) h) - (this.model.densityScale * 76.0f);
        this.sidePanelLeft = 0.0f;
        this.sidePanelRight = ((float) w) - (this.model.densityScale * 19.0f);
        this.sidePanelBottom = this.sidePanelTop + (this.model.densityScale * 76.0f);
        // Each call scales the bitmaps currently held to textSize × textSize, replacing the
        // fields.
        this.arrowDownBitmap = Bitmap.createScaledBitmap(this.arrowDownBitmap, (int) this.textSize, (int) this.textSize, true);
        this.arrowUpBitmap = Bitmap.createScaledBitmap(this.arrowUpBitmap, (int) this.textSize, (int) this.textSize, true);
        this.arrowLeftBitmap = Bitmap.createScaledBitmap(this.arrowLeftBitmap, (int) this.textSize, (int) this.textSize, true);
        this.arrowRightBitmap = Bitmap.createScaledBitmap(this.arrowRightBitmap, (int) this.textSize, (int) this.textSize, true);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!this.settings.animated) {
            this.scaleDetector.onTouchEvent(event);
            this.gestureDetector.onTouchEvent(event);
        }
        this.activity.onTouchEvent(event);
        return true;
    }

    /**
     * Multiplies settings.scale by each pinch step, then clamps it.
     */
    final class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        private ScaleListener() {
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            ScopeOverlayView.this.settings.scale *= detector.getScaleFactor();
            float minScale = 0.3f;
            float maxScale = 5.0f;
            // With exposureTime above 1, the limits keep the clipped reticle between half and six
            // screen widths. For example, width 1080, baseSize 40 and exposureTime 10 give 1.35 to
            // 16.2.
            if (ScopeOverlayView.this.model.rangefinderState.exposureTime > 1.0f) {
                minScale = (0.5f * ScopeOverlayView.this.model.screenWidth) / (ScopeOverlayView.this.baseSize * ScopeOverlayView.this.model.rangefinderState.exposureTime);
                maxScale = (6.0f * ScopeOverlayView.this.model.screenWidth) / (ScopeOverlayView.this.model.rangefinderState.exposureTime * ScopeOverlayView.this.baseSize);
            }
            ScopeOverlayView.this.settings.scale = Math.max(minScale, Math.min(ScopeOverlayView.this.settings.scale, maxScale));
            ScopeOverlayView.this.invalidate();
            return true;
        }
    }

    /**
     * Pans the reticle by writing settings.offsetX and offsetY, then redraws.
     */
    final class ScrollListener extends GestureDetector.SimpleOnGestureListener {
        private ScrollListener() {
        }

        @Override
        public final boolean onScroll(MotionEvent motionevent, MotionEvent motionevent1, float distanceX, float distanceY) {
            // GestureDetector reports the previous position minus the current one, so subtracting
            // it makes the reticle follow the finger.
            ScopeOverlayView.this.settings.offsetX -= distanceX;
            ScopeOverlayView.this.settings.offsetY -= distanceY;
            // By default the offsets may reach 45% of the view size times scale. For example,
            // width 1000 at scale 2 allows ±900 px.
            float minX = -ScopeOverlayView.this.viewWidth * 0.45f * ScopeOverlayView.this.settings.scale;
            float maxX = ScopeOverlayView.this.viewWidth * 0.45f * ScopeOverlayView.this.settings.scale;
            float minY = -ScopeOverlayView.this.viewHeight * 0.45f * ScopeOverlayView.this.settings.scale;
            float maxY = ScopeOverlayView.this.viewHeight * 0.45f * ScopeOverlayView.this.settings.scale;
            // With exposureTime above 1, the bound follows the reticle's own size instead. For
            // example, 0.45 × scale 1 × 10 × 40 gives ±180 px.
            if (ScopeOverlayView.this.model.rangefinderState.exposureTime > 1.0f) {
                minX = (-0.45f) * ScopeOverlayView.this.settings.scale * (ScopeOverlayView.this.model.rangefinderState.exposureTime * ScopeOverlayView.this.baseSize);
                maxX = 0.45f * ScopeOverlayView.this.settings.scale * (ScopeOverlayView.this.model.rangefinderState.exposureTime * ScopeOverlayView.this.baseSize);
                minY = (-0.45f) * ScopeOverlayView.this.settings.scale * (ScopeOverlayView.this.model.rangefinderState.exposureTime * ScopeOverlayView.this.baseSize);
                maxY = 0.45f * ScopeOverlayView.this.settings.scale * (ScopeOverlayView.this.model.rangefinderState.exposureTime * ScopeOverlayView.this.baseSize);
            }
            if (ScopeOverlayView.this.settings.offsetX < minX) {
                ScopeOverlayView.this.settings.offsetX = minX;
            }
            if (ScopeOverlayView.this.settings.offsetX > maxX) {
                ScopeOverlayView.this.settings.offsetX = maxX;
            }
            if (ScopeOverlayView.this.settings.offsetY < minY) {
                ScopeOverlayView.this.settings.offsetY = minY;
            }
            if (ScopeOverlayView.this.settings.offsetY > maxY) {
                ScopeOverlayView.this.settings.offsetY = maxY;
            }
            ScopeOverlayView.this.invalidate();
            return true;
        }
    }
}
