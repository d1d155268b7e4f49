/*
 * Draws vector overlays onto an Android Canvas by turning grid coordinates into pixels: each point
 * lands at the canvas centre, plus the grid coordinate times scale, plus a pixel offset (centerX,
 * centerY). Callers pass lists of items whose element 0 is an integer opcode. drawLayers and
 * renderLayers switch on that opcode to pick a primitive and a paint, and each primitive reads its
 * numbers from fixed positions in the item. All primitives share one Path and several static point
 * arrays as scratch space, so drawing calls must not overlap. The indicator methods and
 * renderLayers clear and draw on the static canvas field, which must be assigned before they run.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.util.ArrayList;

/**
 * Keeps all of its state in static fields, and every method is static, so one set of scratch
 * buffers serves all callers.
 */
public final class CanvasRenderer {
    public static Bitmap bitmap;
    /**
     * Target of every method that takes no Canvas parameter (drawArcsIndicator, drawAsterisk,
     * drawDotIndicator, drawDot and renderLayers); if it is still null, those methods throw
     * NullPointerException on their first call.
     */
    public static Canvas canvas;
    /**
     * Scratch used by drawQuadrilateral: four x,y pairs, with the last pair repeating the first.
     */
    static float[] fillPoints   = new float[8];
    /**
     * Holds two segments as x0,y0,x1,y1 groups for Canvas.drawLines, which consumes four floats
     * per line; drawCrossMarker and drawDoubleLine both overwrite it.
     */
    static float[] linePoints   = new float[8];
    /**
     * drawKite and drawFlag write the first ten slots, five x,y vertices with the fifth equal to
     * the first.
     */
    static float[] polyPoints   = new float[16];
    /**
     * drawWedge fills the first ten slots and drawArrow fills all twenty.
     */
    static float[] quadPoints   = new float[20];
    /**
     * Receives the string that formatter.formatList builds for each opcode 3 item and is
     * overwritten by the next such item.
     */
    static String  currentText  = "";
    /**
     * Opcode of the item being dispatched; after a loop it still holds the opcode of the last
     * item.
     */
    static int     currentOp    = 0;
    static String  pendingText  = "";
    /**
     * Shared by every path-based primitive, each of which calls reset before adding vertices so no
     * contour from an earlier shape is drawn again.
     */
    static Path    path         = new Path();
    public static Paint paint;
    /**
     * drawPentagon writes the first ten slots: four vertices plus a copy of the first.
     */
    static float[] shapePoints    = new float[16];
    /**
     * drawTriangle writes six of the eight slots, one x,y pair per vertex.
     */
    static float[] trianglePoints = new float[8];

    // =========================================================================
    // CONTEXT
    // =========================================================================

    public static void drawArcsIndicator(float scale, float centerX, float centerY, Paint accentPaint, Paint fillPaint) {
        // CLEAR mode wipes every pixel to transparent, so each call replaces the previous
        // indicator instead of stacking on it.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Overwrites the caller's accentPaint with a 10-pixel stroke style; the change remains
        // after the method returns.
        accentPaint.setStrokeWidth(10);
        accentPaint.setStyle(Paint.Style.STROKE);
        // Only the pixel offset moves the centre here; no grid coordinate is scaled, unlike the
        // item primitives.
        float cx = (canvas.getWidth()  * 0.5F) + centerX;
        float cy = (canvas.getHeight() * 0.5F) + centerY;
        // Half-side of the square that bounds all four arcs; with scale 20 the arcs lie on a
        // circle of radius 100 px.
        float arcSize = 5.0F * scale;
        RectF arcBounds = new RectF(cx - arcSize, cy - arcSize, cx + arcSize, cy + arcSize);
        // Four 45-degree arcs start at 22.5, 112.5, 202.5 and 292.5 degrees (Android measures
        // clockwise from the positive x axis), so each covers a diagonal and the gaps are centred
        // on right, down, left and up.
        float sweepAngle  = 45.0F;
        float startAngle = 22.5f;
        canvas.drawArc(arcBounds, startAngle,            sweepAngle, false, accentPaint);
        canvas.drawArc(arcBounds, startAngle +  90.0f,   sweepAngle, false, accentPaint);
        canvas.drawArc(arcBounds, startAngle + 180.0f,   sweepAngle, false, accentPaint);
        canvas.drawArc(arcBounds, startAngle + 270.0f,   sweepAngle, false, accentPaint);
        // Centre dot of radius 0.3*scale, 6 px at scale 20, drawn with fillPaint in whatever style
        // that paint already has.
        float discRadius = 0.3F * scale;
        canvas.drawCircle(cx, cy, discRadius, fillPaint);
    }

    // =========================================================================
    // DRAWABLE PRIMITIVES  (extraSize is added to the stroke width)
    // =========================================================================

    private static void drawCrossMarker(Canvas canvas, float cx, float cy, float scale,
                                        float centerX, float centerY, Paint paint, float extraSize) {
        // Stroke width is one pixel plus extraSize, for example 3 px when extraSize is 2, and it
        // is not multiplied by scale.
        paint.setStrokeWidth(extraSize + 1.0F);
        // Grid coordinates are scaled before the pixel offset is added, so centerX and centerY
        // shift the result without being scaled.
        float px   = canvas.getWidth()  * 0.5F + cx * scale + centerX;
        float py   = canvas.getHeight() * 0.5F + cy * scale + centerY;
        // Half-extent of the X and radius of the ring around it; scale 20 gives a 5 px arm and a 5
        // px radius.
        float half = 0.25f * scale;
        // First segment runs from lower left to upper right (y grows downward), the second from
        // upper left to lower right, giving an X that drawLines renders as two separate lines.
        linePoints[0] = px - half;  linePoints[1] = py + half;
        linePoints[2] = px + half;  linePoints[3] = py - half;
        linePoints[4] = px - half;  linePoints[5] = py - half;
        linePoints[6] = px + half;  linePoints[7] = py + half;
        canvas.drawLines(linePoints, paint);
        // The circle is outlined or filled according to the style the caller's paint already has.
        canvas.drawCircle(px, py, half, paint);
    }

    /**
     * Item layout: [1] x and [2] y in grid units, [3] font size, [4] vertical offset in grid
     * units; the string comes from the caller rather than from the item.
     */
    private static void drawLabel(Canvas canvas, ArrayList<Object> gridData, float scale,
                                  float textSize, float centerX, float centerY, Paint paint, String text) {
        float gx    = (float) gridData.get(1);
        float gy    = (float) gridData.get(2);
        float fontSize = (float) gridData.get(3);
        float yOff  = (float) gridData.get(4);
        float px    = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        // The vertical offset is added before scaling, so it moves the label in grid units: y 2
        // with offset 0.5 at scale 20 lands 50 px below the centre.
        float py    = canvas.getHeight() * 0.5F + (gy + yOff) * scale + centerY;
        // Labels left of the centre are right-aligned so their text runs away from the centre; x
        // exactly 0 counts as the right side and is left-aligned.
        paint.setTextAlign(gx < 0.0F ? Paint.Align.RIGHT : Paint.Align.LEFT);
        // textSize adds to the item's font size before scaling: font 1.5 plus textSize 0.5 at
        // scale 20 gives 40 px.
        float sz = (fontSize + textSize) * scale;
        paint.setTextSize(sz);
        // Lowers the baseline by 34% of the text size, 13.6 px for 40 px text, so the glyphs sit
        // near py instead of entirely above it.
        canvas.drawText(text, px, py + sz * 0.34F, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] font size, [4] the String itself; there is no extra size and
     * no alignment change, so the paint's current alignment applies.
     */
    private static void drawText(Canvas canvas, ArrayList<Object> gridData, float scale,
                                 float centerX, float centerY, Paint paint) {
        float gx       = (float) gridData.get(1);
        float gy       = (float) gridData.get(2);
        float fontSize = (float) gridData.get(3);
        String text    = (String) gridData.get(4);
        float px = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py = canvas.getHeight() * 0.5F + gy * scale + centerY;
        // Font size is only scaled, so 1.2 at scale 20 gives 24 px.
        float sz = (fontSize + 0.0F) * scale;
        paint.setTextSize(sz);
        canvas.drawText(text, px, py + sz * 0.34F, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] length in grid units, [4] stroke width in pixels.
     */
    private static void drawHorizontalLine(Canvas canvas, ArrayList<Object> gridData, float scale,
                                           float centerX, float centerY, Paint paint, float extraSize) {
        float gx     = (float) gridData.get(1);
        float gy     = (float) gridData.get(2);
        float length = (float) gridData.get(3);
        // The stroke width is not scaled, so lines keep their pixel thickness at any zoom while
        // their length grows with scale.
        float sw     = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px   = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py   = canvas.getHeight() * 0.5F + gy * scale + centerY;
        // The line is centred on the point: length 4 at scale 20 spans from px-40 to px+40.
        float half = length * 0.5F * scale;
        canvas.drawLine(px - half, py, px + half, py, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] side length in grid units, [4] stroke width in pixels.
     */
    private static void drawSquare(Canvas canvas, ArrayList<Object> gridData, float scale,
                                   float centerX, float centerY, Paint paint, float extraSize) {
        float gx   = (float) gridData.get(1);
        float gy   = (float) gridData.get(2);
        // The side is scaled here, so half is already in pixels: side 2 at scale 20 gives a 40 px
        // square extending 20 px each way.
        float size = (float) gridData.get(3) * scale;
        float sw   = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px   = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py   = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float half = size * 0.5F;
        canvas.drawRect(px - half, py - half, px + half, py + half, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] diameter in grid units, [4] stroke width; diameter 1 at scale
     * 20 gives radius 10 px.
     */
    private static void drawDisc(Canvas canvas, ArrayList<Object> gridData, float scale,
                                 float centerX, float centerY, Paint paint, float extraSize) {
        float gx       = (float) gridData.get(1);
        float gy       = (float) gridData.get(2);
        float diameter = (float) gridData.get(3);
        float sw       = (float) gridData.get(4);
        float px = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py = canvas.getHeight() * 0.5F + gy * scale + centerY;
        paint.setStrokeWidth(sw + extraSize);
        // Whether the disc is filled or only outlined depends on the style of the paint the
        // dispatcher picked.
        canvas.drawCircle(px, py, diameter * scale * 0.5F, paint);
    }

    /**
     * Traces a diamond from the item's [3] width and [4] height: left, top, right and bottom
     * vertices around the point, with [5] as stroke width and a fifth point repeating the first.
     */
    private static void drawPentagon(Canvas canvas, ArrayList<Object> gridData, float scale,
                                     float centerX, float centerY, Paint paint, float extraSize) {
        float gx  = (float) gridData.get(1);
        float gy  = (float) gridData.get(2);
        float w   = (float) gridData.get(3);
        float h   = (float) gridData.get(4);
        float sw  = (float) gridData.get(5) + extraSize;
        paint.setStrokeWidth(sw);
        float px  = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py  = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float hw  = w * 0.5F * scale;
        float hh  = h * 0.5F * scale;
        shapePoints[0] = px - hw; shapePoints[1] = py;
        shapePoints[2] = px;      shapePoints[3] = py - hh;
        shapePoints[4] = px + hw; shapePoints[5] = py;
        shapePoints[6] = px;      shapePoints[7] = py + hh;
        shapePoints[8] = px - hw; shapePoints[9] = py;
        // Clears the contours that the previous primitive left in the shared path.
        path.reset();
        path.moveTo(shapePoints[0], shapePoints[1]);
        path.lineTo(shapePoints[2], shapePoints[3]);
        path.lineTo(shapePoints[4], shapePoints[5]);
        path.lineTo(shapePoints[6], shapePoints[7]);
        path.lineTo(shapePoints[8], shapePoints[9]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Reads three grid points from [1] to [6] and the stroke width from [7]; closing through the
     * repeated first point outlines the triangle they form.
     */
    private static void drawQuadrilateral(Canvas canvas, ArrayList<Object> gridData, float scale,
                                          float centerX, float centerY, Paint paint, float extraSize) {
        float gx1 = (float) gridData.get(1);
        float gy1 = (float) gridData.get(2);
        float gx2 = (float) gridData.get(3);
        float gy2 = (float) gridData.get(4);
        float gx3 = (float) gridData.get(5);
        float gy3 = (float) gridData.get(6);
        float sw  = (float) gridData.get(7) + extraSize;
        paint.setStrokeWidth(sw);
        float x1 = canvas.getWidth()  * 0.5F + gx1 * scale + centerX;
        float y1 = canvas.getHeight() * 0.5F + gy1 * scale + centerY;
        float x2 = canvas.getWidth()  * 0.5F + gx2 * scale + centerX;
        float y2 = canvas.getHeight() * 0.5F + gy2 * scale + centerY;
        float x3 = canvas.getWidth()  * 0.5F + gx3 * scale + centerX;
        float y3 = canvas.getHeight() * 0.5F + gy3 * scale + centerY;
        fillPoints[0] = x1; fillPoints[1] = y1;
        fillPoints[2] = x2; fillPoints[3] = y2;
        fillPoints[4] = x3; fillPoints[5] = y3;
        fillPoints[6] = x1; fillPoints[7] = y1;
        path.reset();
        path.moveTo(fillPoints[0], fillPoints[1]);
        path.lineTo(fillPoints[2], fillPoints[3]);
        path.lineTo(fillPoints[4], fillPoints[5]);
        path.lineTo(fillPoints[6], fillPoints[7]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Uses only [3] width; the height is fixed at 0.6 of it, so width 2 at scale 20 gives hw 20 px
     * and hh 12 px.
     */
    private static void drawKite(Canvas canvas, ArrayList<Object> gridData, float scale,
                                 float centerX, float centerY, Paint paint, float extraSize) {
        float gx = (float) gridData.get(1);
        float gy = (float) gridData.get(2);
        float w  = (float) gridData.get(3);
        float sw = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px  = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py  = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float hw  = w * 0.5F * scale;
        float hh  = 0.6F * w * 0.5F * scale;
        // The vertex order crosses the box diagonally: top-left to bottom-right, up the right
        // edge, across to bottom-left, then up the left edge, which draws a bow-tie whose two
        // triangles meet at the centre and have vertical bases at the sides.
        polyPoints[0]  = px - hw; polyPoints[1]  = py - hh;
        polyPoints[2]  = px + hw; polyPoints[3]  = py + hh;
        polyPoints[4]  = px + hw; polyPoints[5]  = py - hh;
        polyPoints[6]  = px - hw; polyPoints[7]  = py + hh;
        polyPoints[8]  = px - hw; polyPoints[9]  = py - hh;
        path.reset();
        path.moveTo(polyPoints[0], polyPoints[1]);
        path.lineTo(polyPoints[2], polyPoints[3]);
        path.lineTo(polyPoints[4], polyPoints[5]);
        path.lineTo(polyPoints[6], polyPoints[7]);
        path.lineTo(polyPoints[8], polyPoints[9]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] size, [4] stroke width.
     */
    private static void drawFlag(Canvas canvas, ArrayList<Object> gridData, float scale,
                                 float centerX, float centerY, Paint paint, float extraSize) {
        float gx   = (float) gridData.get(1);
        float gy   = (float) gridData.get(2);
        float size = (float) gridData.get(3);
        float sw   = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float hw = 0.6F  * size * 0.5F * scale;   // asymmetric – slightly narrower than high
        float hh = 1.0F  * size * 0.5F * scale;
        // Top-left, bottom-right, bottom-left, top-right, then top-left again: the two diagonals
        // cross at the centre and the top and bottom edges close them, giving an upright
        // hourglass; size 2 at scale 20 makes it 24 px wide and 40 px tall.
        polyPoints[0] = px - hw; polyPoints[1] = py - hh;
        polyPoints[2] = px + hw; polyPoints[3] = py + hh;
        polyPoints[4] = px - hw; polyPoints[5] = py + hh;
        polyPoints[6] = px + hw; polyPoints[7] = py - hh;
        polyPoints[8] = px - hw; polyPoints[9] = py - hh;
        path.reset();
        path.moveTo(polyPoints[0], polyPoints[1]);
        path.lineTo(polyPoints[2], polyPoints[3]);
        path.lineTo(polyPoints[4], polyPoints[5]);
        path.lineTo(polyPoints[6], polyPoints[7]);
        path.lineTo(polyPoints[8], polyPoints[9]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Same item layout as drawHorizontalLine, with the segment running vertically through the
     * point.
     */
    private static void drawVerticalLine(Canvas canvas, ArrayList<Object> gridData, float scale,
                                         float centerX, float centerY, Paint paint, float extraSize) {
        float gx     = (float) gridData.get(1);
        float gy     = (float) gridData.get(2);
        float length = (float) gridData.get(3);
        float sw     = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px   = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py   = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float half = length * 0.5F * scale;
        canvas.drawLine(px, py - half, px, py + half, paint);
    }

    /**
     * Item layout: [1],[2] first endpoint and [3],[4] second endpoint in grid units, [5] stroke
     * width in pixels.
     */
    private static void drawLine(Canvas canvas, ArrayList<Object> gridData, float scale,
                                 float centerX, float centerY, Paint paint, float extraSize) {
        float gx1 = (float) gridData.get(1);
        float gy1 = (float) gridData.get(2);
        float gx2 = (float) gridData.get(3);
        float gy2 = (float) gridData.get(4);
        float sw  = (float) gridData.get(5);
        float px1 = canvas.getWidth()  * 0.5F + gx1 * scale + centerX;
        float py1 = canvas.getHeight() * 0.5F + gy1 * scale + centerY;
        float px2 = canvas.getWidth()  * 0.5F + gx2 * scale + centerX;
        float py2 = canvas.getHeight() * 0.5F + gy2 * scale + centerY;
        paint.setStrokeWidth(sw + extraSize);
        canvas.drawLine(px1, py1, px2, py2, paint);
    }

    /**
     * Builds a rectangle of grid width [5] around the segment between [1],[2] and [3],[4], with
     * [6] as stroke width.
     */
    private static void drawWedge(Canvas canvas, ArrayList<Object> gridData, float scale,
                                  float centerX, float centerY, Paint paint, float extraSize) {
        float gx1    = (float) gridData.get(1);
        float gy1    = (float) gridData.get(2);
        float gx2    = (float) gridData.get(3);
        float gy2    = (float) gridData.get(4);
        float width  = (float) gridData.get(5);
        float sw     = (float) gridData.get(6) + extraSize;
        paint.setStrokeWidth(sw);
        float dx     = gx1 - gx2;
        float dy     = gy1 - gy2;
        // Segment length in grid units; the endpoints must differ, because the offsets below
        // divide by this value.
        float length = (float) Math.sqrt(dx * dx + dy * dy);
        float px1    = canvas.getWidth()  * 0.5F + gx1 * scale + centerX;
        float py1    = canvas.getHeight() * 0.5F + gy1 * scale + centerY;
        float px2    = canvas.getWidth()  * 0.5F + gx2 * scale + centerX;
        float py2    = canvas.getHeight() * 0.5F + gy2 * scale + centerY;
        float hw     = width * 0.5F;
        // Swapping the unit direction (dx,dy) into (dy,dx) gives the perpendicular used for the
        // offsets. Example: points (0,0) and (2,0), width 1, scale 20 give ox 0 and oy -10, so the
        // corners sit 10 px above and below each endpoint and form a 20 px-tall band.
        float ox     = (dy / length) * hw * scale;
        float oy     = (dx / length) * hw * scale;
        quadPoints[0]  = px1 - ox; quadPoints[1]  = py1 + oy;
        quadPoints[2]  = px1 + ox; quadPoints[3]  = py1 - oy;
        quadPoints[4]  = px2 + ox; quadPoints[5]  = py2 - oy;
        quadPoints[6]  = px2 - ox; quadPoints[7]  = py2 + oy;
        quadPoints[8]  = px1 - ox; quadPoints[9]  = py1 + oy;
        path.reset();
        path.moveTo(quadPoints[0], quadPoints[1]);
        path.lineTo(quadPoints[2], quadPoints[3]);
        path.lineTo(quadPoints[4], quadPoints[5]);
        path.lineTo(quadPoints[6], quadPoints[7]);
        path.lineTo(quadPoints[8], quadPoints[9]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] width, [4] height, [5] stroke width.
     */
    private static void drawTriangle(Canvas canvas, ArrayList<Object> gridData, float scale,
                                     float centerX, float centerY, Paint paint, float extraSize) {
        float gx = (float) gridData.get(1);
        float gy = (float) gridData.get(2);
        float w  = (float) gridData.get(3);
        float h  = (float) gridData.get(4);
        float sw = (float) gridData.get(5) + extraSize;
        paint.setStrokeWidth(sw);
        float px = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float hw = w * 0.5F * scale;
        float hh = h * 0.5F * scale;
        // The apex sits on the point itself and the base lies h/2 below it, so w 2, h 2 at scale
        // 20 give a base from px-20 to px+20 at py+20.
        trianglePoints[0] = px - hw; trianglePoints[1] = py + hh;
        trianglePoints[2] = px;      trianglePoints[3] = py;
        trianglePoints[4] = px + hw; trianglePoints[5] = py + hh;
        // The path is not closed, so a stroked triangle shows only the two sides that meet at the
        // apex.
        path.reset();
        path.moveTo(trianglePoints[0], trianglePoints[1]);
        path.lineTo(trianglePoints[2], trianglePoints[3]);
        path.lineTo(trianglePoints[4], trianglePoints[5]);
        canvas.drawPath(path, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] size, [4] stroke width.
     */
    private static void drawDoubleLine(Canvas canvas, ArrayList<Object> gridData, float scale,
                                       float centerX, float centerY, Paint paint, float extraSize) {
        float gx   = (float) gridData.get(1);
        float gy   = (float) gridData.get(2);
        float size = (float) gridData.get(3);
        float sw   = (float) gridData.get(4) + extraSize;
        paint.setStrokeWidth(sw);
        float px   = canvas.getWidth()  * 0.5F + gx * scale + centerX;
        float py   = canvas.getHeight() * 0.5F + gy * scale + centerY;
        float half = 0.5F * size * scale;
        float sep  = 1.0F * size * 0.5F * scale;
        // The two segments are the diagonals of a square of side size*scale; size 1 at scale 20
        // draws lines from (px-10, py+10) to (px+10, py-10) and from (px-10, py-10) to (px+10,
        // py+10).
        linePoints[0] = px - half; linePoints[1] = py + sep;
        linePoints[2] = px + half; linePoints[3] = py - sep;
        linePoints[4] = px - half; linePoints[5] = py - sep;
        linePoints[6] = px + half; linePoints[7] = py + sep;
        canvas.drawLines(linePoints, paint);
    }

    /**
     * Item layout: [1],[2] tail point and [3],[4] tip point, [5] width, [6] head length in grid
     * units, [7] stroke width; the endpoints must differ because the unit vector divides by their
     * distance.
     */
    private static void drawArrow(Canvas canvas, ArrayList<Object> gridData, float scale,
                                  float centerX, float centerY, Paint paint, float extraSize) {
        float gx1    = (float) gridData.get(1);
        float gy1    = (float) gridData.get(2);
        float gx2    = (float) gridData.get(3);
        float gy2    = (float) gridData.get(4);
        float width  = (float) gridData.get(5);
        float length = (float) gridData.get(6);
        float dx     = gx1 - gx2;
        float dy     = gy1 - gy2;
        float dist   = (float) Math.sqrt(dx * dx + dy * dy);
        // (ux, uy) points from the tip back toward the tail, so adding length*u steps back from
        // the tip to the base of the head.
        float ux     = dx / dist;
        float uy     = dy / dist;
        float sw     = (float) gridData.get(7) + extraSize;
        paint.setStrokeWidth(sw);
        float px1    = canvas.getWidth()  * 0.5F + gx1 * scale + centerX;
        float py1    = canvas.getHeight() * 0.5F + gy1 * scale + centerY;
        float px2    = canvas.getWidth()  * 0.5F + gx2 * scale + centerX;
        float py2    = canvas.getHeight() * 0.5F + gy2 * scale + centerY;
        float hw     = width * 0.5F * uy * scale;    // half-width offset (perpendicular)
        float hw2    = width * 0.5F * ux * scale;
        float tipW   = width * 0.3F;
        float tipL   = width * 0.8F;
        // The outline runs along the tail edge, along one side to the head base, to the tip, back
        // down the other side and closes. Example: tail (0,0), tip (4,0), width 1, length 1 at
        // scale 20 gives a 20 px-wide shaft that narrows over the last 20 px to a point at the
        // tip.
        quadPoints[0]  = px1 - hw;                   quadPoints[1]  = py1 + hw2;
        quadPoints[2]  = px1 + hw;                   quadPoints[3]  = py1 - hw2;
        quadPoints[4]  = px1 + tipW * uy * scale;    quadPoints[5]  = py1 - tipL * ux * scale;
        quadPoints[6]  = px2 + hw  + (length * ux) * scale;
        quadPoints[7]  = py2 - hw2 + (length * uy) * scale;
        quadPoints[8]  = quadPoints[6];
        quadPoints[9]  = quadPoints[7];
        quadPoints[10] = px2;                        quadPoints[11] = py2;
        quadPoints[12] = px2;                        quadPoints[13] = py2;
        quadPoints[14] = px2 - hw  + (length * ux) * scale;
        quadPoints[15] = py2 + hw2 + (length * uy) * scale;
        quadPoints[16] = quadPoints[14];
        quadPoints[17] = quadPoints[15];
        quadPoints[18] = px1 - hw;                   quadPoints[19] = py1 + hw2;
        path.reset();
        path.moveTo(quadPoints[0],  quadPoints[1]);
        path.lineTo(quadPoints[2],  quadPoints[3]);
        path.lineTo(quadPoints[6],  quadPoints[7]);
        path.lineTo(quadPoints[10], quadPoints[11]);
        path.lineTo(quadPoints[14], quadPoints[15]);
        path.lineTo(quadPoints[18], quadPoints[19]);
        path.close();
        canvas.drawPath(path, paint);
    }

    /**
     * Item layout: [1] x, [2] y, [3] width, [4] height, [5] stroke width; the rectangle is centred
     * on the point.
     */
    private static void drawBox(Canvas canvas, ArrayList<Object> gridData, float scale,
                                float centerX, float centerY, Paint paint, float extraSize) {
        float gx = (float) gridData.get(1);
        float gy = (float) gridData.get(2);
        float w  = (float) gridData.get(3);
        float h  = (float) gridData.get(4);
        float sw = (float) gridData.get(5);
        float cx0 = canvas.getWidth()  * 0.5F;
        float cx1 = w * 0.5F;
        float cy0 = canvas.getHeight() * 0.5F;
        float cy1 = h * 0.5F;
        // The right and bottom edges add half the size to the centre before scaling: x 1 and width
        // 2 at scale 20 put the edges 0 and 40 px right of the canvas centre, before centerX.
        float x2  = canvas.getWidth()  * 0.5F + (gx + cx1) * scale + centerX;
        float y2  = canvas.getHeight() * 0.5F + (gy + cy1) * scale + centerY;
        paint.setStrokeWidth(sw + extraSize);
        canvas.drawRect(cx0 + (gx - cx1) * scale + centerX,
                cy0 + (gy - cy1) * scale + centerY,
                x2, y2, paint);
    }
    /**
     * Clears the static canvas and fills four slim triangles, one each above, below, right and
     * left of the centre; each tapers toward the centre.
     */
    public static void drawAsterisk(float scale, float centerX, float centerY, Paint paint, Paint fillPaint) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setStrokeWidth(10);
        float px = (canvas.getWidth()  * 0.5F) + centerX;
        float py = (canvas.getHeight() * 0.5F) + centerY;
        path.reset();
        final float SHORT  = 0.8F;
        final float MID    = 0.5F;
        final float LONG   = 5.0F;
        // Each moveTo starts a new contour whose apex lies 0.8*scale from the centre and whose
        // base lies 5*scale out and is 2*0.5*scale wide. At scale 20 that is 16 px, 100 px and 20
        // px, and filling closes each contour.
        path.moveTo(px, py - SHORT * scale);
        path.lineTo(px - MID * scale, py - LONG * scale);
        path.lineTo(px + MID * scale, py - LONG * scale);
        path.moveTo(px, py + SHORT * scale);
        path.lineTo(px - MID * scale, py + LONG * scale);
        path.lineTo(px + MID * scale, py + LONG * scale);
        path.moveTo(px + SHORT * scale, py);
        path.lineTo(px + LONG * scale, py - MID * scale);
        path.lineTo(px + LONG * scale, py + MID * scale);
        path.moveTo(px - SHORT * scale, py);
        path.lineTo(px - LONG * scale, py - MID * scale);
        path.lineTo(px - LONG * scale, py + MID * scale);
        canvas.drawPath(path, fillPaint);
    }

    /**
     * Clears the canvas, outlines a 10 px ring of radius 5*scale with paint, then draws a centre
     * dot of radius 0.3*scale with fillPaint.
     */
    public static void drawDotIndicator(float scale, float centerX, float centerY, Paint paint, Paint fillPaint) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.STROKE);
        float px = (canvas.getWidth()  * 0.5F) + centerX;
        float py = (canvas.getHeight() * 0.5F) + centerY;
        canvas.drawCircle(px, py, 5.0F       * scale, paint);
        canvas.drawCircle(px, py, 0.3F       * scale, fillPaint);
    }

    /**
     * Clears the canvas and draws only the centre dot of radius 0.3*scale, with bodyPaint.
     */
    public static void drawDot(float scale, float centerX, float centerY, Paint headPaint, Paint bodyPaint) {
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        headPaint.setStrokeWidth(10);
        headPaint.setStyle(Paint.Style.STROKE);
        float px = (canvas.getWidth()  * 0.5F) + centerX;
        float py = (canvas.getHeight() * 0.5F) + centerY;
        canvas.drawCircle(px, py, 0.3F * scale, bodyPaint);
    }

    // Draws a circle around the canvas centre and a wider ring outside it; nothing for a non-positive diameter.
    public static void drawRangeRing(Canvas canvas, float diameter, float scale, float centerX, float centerY,
                                     Paint paint, Paint ringPaint, float extraSize) {
        if (diameter <= 0.0F) {
            return;
        }
        // Diameter is in grid units: 10 at scale 20 gives a 100 px radius around the offset canvas
        // centre.
        float radius = diameter * scale * 0.5F;
        float px = canvas.getWidth()  * 0.5F + centerX;
        float py = canvas.getHeight() * 0.5F + centerY;
        // The inner circle's stroke is extraSize plus 2 pixels.
        paint.setStrokeWidth(extraSize + 2.0F);
        canvas.drawCircle(px, py, radius, paint);
        // With radius 100 the outer radius is 141, and the stroke width (141-100-1)*2 = 80 makes
        // the band run from 101 to 181 px. Its inner edge therefore starts one pixel outside the
        // inner circle's line.
        float outerRadius = 1.41F * radius;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth((outerRadius - radius - 1.0F) * 2.0F);
        canvas.drawCircle(px, py, outerRadius, ringPaint);
        // Leaves ringPaint with width 0 and FILL_AND_STROKE style, whatever its settings were
        // before the call.
        ringPaint.setStrokeWidth(0.0F);
        ringPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    // Draws a square background and a pointer inside it, rotated by angle (degrees).
    public static void drawPointer(Canvas canvas, Paint pointerPaint, Paint backgroundPaint,
                                   float angle, float x, float y, float radius) {
        // All arguments are pixels, with no grid scaling or offset; the background square is
        // 2*radius on a side and centred on (x, y).
        canvas.drawRect(x - radius, y - radius, x + radius, y + radius, backgroundPaint);
        double outer = radius;
        // Negating the angle makes the tip turn clockwise on screen: at 0 the tip points straight
        // down (y + radius), and at 90 it points left (x - radius).
        float negAngle = -angle;
        double tipAngle = negAngle;
        float tipX = x + (float) (Math.sin(Math.toRadians(tipAngle)) * outer);
        float tipY = y + (float) (Math.cos(Math.toRadians(tipAngle)) * outer);
        double leftAngle = negAngle + 25.0F;
        // The back corners lie at full radius, 25 degrees to either side of the direction opposite
        // the tip; the notch between them is 0.6*radius from the centre. With angle 0 and radius
        // 10 the corners are at (x∓4.23, y-9.06) and the notch at (x, y-6).
        float leftX = x - (float) (Math.sin(Math.toRadians(leftAngle)) * outer);
        float leftY = y - (float) (Math.cos(Math.toRadians(leftAngle)) * outer);
        double inner = radius * 0.6F;
        float innerX = x - (float) (inner * Math.sin(Math.toRadians(tipAngle)));
        float innerY = y - (float) (inner * Math.cos(Math.toRadians(tipAngle)));
        double rightAngle = negAngle - 25.0F;
        float rightX = x - (float) (Math.sin(Math.toRadians(rightAngle)) * outer);
        float rightY = y - (float) (outer * Math.cos(Math.toRadians(rightAngle)));
        path.reset();
        path.moveTo(tipX, tipY);
        path.lineTo(leftX, leftY);
        path.lineTo(innerX, innerY);
        path.lineTo(rightX, rightY);
        path.close();
        canvas.drawPath(path, pointerPaint);
    }

    // =========================================================================
    // MULTI-OBJECT DISPATCH  (each item starts with its opcode)
    //
    //  Opcode reference:
    //   1 = horizontal line     2 = vertical line        3 = formatted label
    //   4, 18, 22 = square      5, 6, 17 = disc          7, 20, 23 = pentagon
    //   8 = kite                9 = flag                 10 = text
    //  11 = triangle           12 = double line          13, 14 = arrow
    //  15, 16, 19 = box        21 = line                 24, 25, 26 = quadrilateral
    //  27, 28 = wedge
    // =========================================================================

    public static void drawTicks(Canvas canvas, ArrayList<Float> horiz, ArrayList<Float> vert,
                                 float scale, float centerX, float centerY, Paint paint, float extraSize) {
        // Each value in horiz is used as a y coordinate on the vertical axis (x 0), and each value
        // in vert as an x coordinate on the horizontal axis (y 0); empty lists draw nothing.
        for (int i = 0; i < horiz.size(); i++) {
            drawCrossMarker(canvas, 0.0F,      horiz.get(i), scale, centerX, centerY, paint, extraSize);
        }
        for (int i = 0; i < vert.size(); i++) {
            drawCrossMarker(canvas, vert.get(i), 0.0F,    scale, centerX, centerY, paint, extraSize);
        }
    }

    /**
     * Draws only opcode 3 items and skips all others; the whole item is handed to the formatter,
     * and the result is drawn with the caller's paint.
     */
    public static void drawLabels(Canvas canvas, ArrayList<ArrayList> litems, float scale,
                                  float textSize, float centerX, float centerY,
                                  Paint paint, ListFormatter formatter) {
        for (int i = 0; i < litems.size(); i++) {
            ArrayList<Object> gd = litems.get(i);
            // Element 0 must be an Integer; any other type makes this cast throw
            // ClassCastException.
            currentOp = ((Integer) gd.get(0));
            if (currentOp == 3) {
                currentText = formatter.formatList(gd);
                drawLabel(canvas, gd, scale, textSize, centerX, centerY, paint, currentText);
            }
        }
    }

    /**
     * Draws items in list order, so later items paint over earlier ones; an opcode with no case is
     * skipped, and the opcode alone picks both the primitive and which of the four paints it uses.
     */
    public static void drawLayers(Canvas canvas, ArrayList<ArrayList> items, float extraSize,
                                  float textSize, float scale,
                                  float centerX, float centerY,
                                  Paint shapePaint, Paint labelPaint, Paint accentPaint,
                                  Paint heatmapPaint, ListFormatter formatter) {
        for (int i = 0; i < items.size(); i++) {
            ArrayList<Object> gd = items.get(i);
            // The cast unboxes element 0 as an Integer, so an item whose opcode is stored as
            // another type throws ClassCastException.
            currentOp = (int) gd.get(0);
            switch (currentOp) {
                case 1:  drawHorizontalLine(canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 2:  drawVerticalLine(  canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 3:
                    currentText = formatter.formatList(gd);
                    drawLabel(canvas, gd, scale, textSize, centerX, centerY, labelPaint, currentText);
                    break;
                case 4:  drawSquare(        canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 5:  drawDisc(          canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 6:  drawDisc(          canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 7:  drawPentagon(      canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 8:  drawKite(          canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 9:  drawFlag(          canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                // Text takes no extraSize, and unlike labels it gets no textSize increase.
                case 10: drawText(          canvas, gd, scale, centerX, centerY, accentPaint); break;
                case 11: drawTriangle(      canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 12: drawDoubleLine(    canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 13: drawArrow(         canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 14: drawArrow(         canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 15: drawBox(           canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 16: drawBox(           canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 17: drawDisc(          canvas, gd, scale, centerX, centerY, heatmapPaint, extraSize); break;
                case 18: drawSquare(        canvas, gd, scale, centerX, centerY, heatmapPaint, extraSize); break;
                case 19: drawBox(           canvas, gd, scale, centerX, centerY, heatmapPaint, extraSize); break;
                case 20: drawPentagon(      canvas, gd, scale, centerX, centerY, heatmapPaint, extraSize); break;
                case 21: drawLine(          canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 22: drawSquare(        canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 23: drawPentagon(      canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 24: drawQuadrilateral( canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
                case 25: drawQuadrilateral( canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 26: drawQuadrilateral( canvas, gd, scale, centerX, centerY, heatmapPaint, extraSize); break;
                case 27: drawWedge(         canvas, gd, scale, centerX, centerY, shapePaint, extraSize); break;
                case 28: drawWedge(         canvas, gd, scale, centerX, centerY, accentPaint, extraSize); break;
            }
        }
    }

    // =========================================================================
    // SHARED CANVAS  (cleared first, no extra stroke width; labels are skipped)
    // =========================================================================

    public static void renderLayers(ArrayList<ArrayList> items, float scale,
                                    float centerX, float centerY,
                                    Paint shapePaint, Paint accentPaint, Paint heatmapPaint) {
        // Clears the static canvas first and then dispatches like drawLayers, passing 0 for
        // extraSize so stroke widths come only from the items; this method takes no formatter or
        // label paint.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < items.size(); i++) {
            ArrayList<Object> gd = items.get(i);
            currentOp = (int) gd.get(0);
            switch (currentOp) {
                case 1:  drawHorizontalLine(canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 2:  drawVerticalLine(  canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 4:  drawSquare(        canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 5:  drawDisc(          canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 6:  drawDisc(          canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 7:  drawPentagon(      canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 8:  drawKite(          canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 9:  drawFlag(          canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 10: drawText(          canvas, gd, scale, centerX, centerY, accentPaint); break;
                case 11: drawTriangle(      canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 12: drawDoubleLine(    canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 13: drawArrow(         canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 14: drawArrow(         canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 15: drawBox(           canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 16: drawBox(           canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 17: drawDisc(          canvas, gd, scale, centerX, centerY, heatmapPaint, 0.0F); break;
                case 18: drawSquare(        canvas, gd, scale, centerX, centerY, heatmapPaint, 0.0F); break;
                case 19: drawBox(           canvas, gd, scale, centerX, centerY, heatmapPaint, 0.0F); break;
                case 20: drawPentagon(      canvas, gd, scale, centerX, centerY, heatmapPaint, 0.0F); break;
                case 21: drawLine(          canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 22: drawSquare(        canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 23: drawPentagon(      canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 24: drawQuadrilateral( canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
                case 25: drawQuadrilateral( canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 26: drawQuadrilateral( canvas, gd, scale, centerX, centerY, heatmapPaint, 0.0F); break;
                case 27: drawWedge(         canvas, gd, scale, centerX, centerY, shapePaint, 0.0F); break;
                case 28: drawWedge(         canvas, gd, scale, centerX, centerY, accentPaint, 0.0F); break;
            }
        }
    }
}
