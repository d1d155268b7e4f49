/*
 * Draws a fixed sight overlay for the camera slope screen. Each redraw reads the current pitch
 * from the shared BallisticModel, strokes a ring and a centre dot at the view centre shifted by
 * offsetX/offsetY, then paints a filled box with the pitch, rounded to whole degrees, inside it.
 * The paints are built once in the constructor and sized by dpiScale. onDraw only changes the
 * colour and width of strokePaint.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.mivatec.shootassist.CameraSlopeInputActivity;

import java.util.Locale;

public final class AngleOverlayView extends View {
	CameraSlopeInputActivity activity;
	Context context;
	public BallisticModel settings;

	public Paint fillPaint;
	public Paint strokePaint;
	public Paint textPaint;
	public float textSize = 0.0f;
	public float offsetX = 0.0f;
	public float offsetY = 0.0f;

	// View width and height
	public int viewWidth;
	public int viewHeight;
	
	public float rectTop = 0.0f;
	public float rectBottom = 0.0f;
	public float rectLeft = 0.0f;
	public float rectRight = 0.0f;

	public float angle = 0.0f;
	public float rawTilt = 0.0f;

	public AngleOverlayView(Context context, CameraSlopeInputActivity activity) {
		super(context);
		this.activity = activity;
		this.context = context;

		// dpiScale is read once here to size the paints. onDraw reads settings.dpiScale again on
		// every pass.
		float dpiScale;
		settings = BallisticModel.getInstance(null);
		dpiScale = settings.dpiScale;

		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(4.0f * dpiScale);
		strokePaint.setColor(Color.parseColor("#FFFF0000"));

		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.parseColor("#FFFFFFFF"));
		textSize = 150 * dpiScale;
		textPaint.setTextSize(textSize);

		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStrokeWidth(1.0f);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(Color.parseColor("#FF252526"));
	}

	@Override
	protected final void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		angle = settings.pitchAngle;
		rawTilt = settings.tiltAngle;

		float dpiScale = settings.dpiScale;
		float mainWheelRadius = 90.0f * dpiScale;

		// Each ring is stroked twice at the same centre and radius: first red at 5 px times
		// dpiScale, then green at 2 px on top, so the green line shows a red edge. At dpiScale 2
		// the ring radius is 180 px.
		strokePaint.setColor(Color.parseColor("#FFFF0000"));
		strokePaint.setStrokeWidth(5 * dpiScale);
		canvas.drawCircle(0.5f * canvas.getWidth() + offsetX, 0.5f
				* canvas.getHeight() + offsetY, mainWheelRadius, strokePaint);
		canvas.drawCircle(0.5f * canvas.getWidth() + offsetX, 0.5f
				* canvas.getHeight() + offsetY, 3.0f, strokePaint);
		strokePaint.setColor(Color.parseColor("#FF00FF00"));
		strokePaint.setStrokeWidth(2 * dpiScale);
		canvas.drawCircle(0.5f * canvas.getWidth() + offsetX, 0.5f
				* canvas.getHeight() + offsetY, mainWheelRadius, strokePaint);
		canvas.drawCircle(0.5f * canvas.getWidth() + offsetX, 0.5f
				* canvas.getHeight() + offsetY, 3.0f, strokePaint);

		// The box and the text both use the rect* fields. Placing the baseline at rectTop plus 0.9
		// of textSize keeps the glyphs inside the box below its top edge. Locale.ENGLISH fixes the
		// digits, so 12.6 prints as 13°.
		canvas.drawRect(rectLeft, rectTop, rectRight, rectBottom, fillPaint);
		canvas.drawText(String.format(Locale.ENGLISH, "%.0f\u00b0", angle),
				0.5f * (rectLeft + rectRight), rectTop + 0.90f * textSize,
				textPaint);
	}

	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
	}
}
