/*
 * Draws the overlay for an aim-correction screen. An off-screen ARGB bitmap holds the aiming mark,
 * which CanvasRenderer paints through static fields. onDraw copies that bitmap to the screen and
 * adds a range label, a correction panel, a "P/R/Y" angle readout and an optional wind pointer.
 * onSizeChanged has to run before onDraw: it creates the bitmap, gives it with its canvas and
 * paint to CanvasRenderer, sets the panel bounds and icon sizes through applyScale, and paints the
 * mark. setTouchOffset moves the mark and repaints the bitmap only once it exists. Every value is
 * read from the shared BallisticModel instance, and drawCorrectionText writes a clamped
 * targetDistance back into it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import com.mivatec.shootassist.R;
import com.mivatec.shootassist.UDRLActivity;

import java.util.ArrayList;
import java.util.Locale;

public final class UdrlOverlayView extends View implements ListFormatter
{
	public int viewWidth;
	public int viewHeight;
	public Paint thinStrokePaint;
	public Paint fillPaint;
	public Paint arrowPaint;
	public Paint clearPaint;
	public Paint lineStrokePaint;
	public Paint valueTextPaint;
	public Paint correctionTextPaint;
	public Paint leftTextPaint;
	public Paint overlayTextPaint;
	public Paint centerTextPaint;
	public Paint titleTextPaint;
	public Paint strokePaint;
	public Paint backgroundPaint;
	public Paint dotPaint;
	private Bitmap buffer;
	private Canvas canvas;
	private Paint bufferPaint;
	String statusText = "Accelerometer Data";
	/**
	 * Decoded at full resource size when the view is built; applyScale replaces each one with a
	 * square copy iconSize pixels wide, and the panel layout in drawCorrectionText relies on that
	 * size.
	 */
	Bitmap arrowUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_up);
	Bitmap arrowDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_down); 
	Bitmap arrowLeftBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_left);
	Bitmap arrowRightBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.udrl_arrow_right); 
	/**
	 * Both stay 0 until applyScale runs, so the constructor sets valueTextPaint and
	 * correctionTextPaint to text size 0; text drawn with them is invisible until onSizeChanged
	 * has called applyScale.
	 */
	public float iconSize = 0;
	public float lineHeight = 0;
	public int defaultTextSize = 20;
	public int defaultHeight = 50;
	public long sampleTimeA = 1;
	public long sampleTimeB = 2;
	public float lastAngle = 0;	
	public float touchX = 0;
	public float touchY = 0;
	public float top = 0;
	public float bottom = 0;
	public float left = 0;
	public float right = 0;
	public final int styleNone = 0;	
	public final int styleArrow = 1;
	public final int styleTwoArrow = 2;
	public final int styleCircle = 3;
	public final int styleThreeCircles = 4;
	public final int styleArc = 5;
	public float smoothing = 0.125f;
	/**
	 * Fraction of the canvas width where the angle readout is centred; 0.5 puts it in the middle.
	 */
	public float centerRatio = 0.5f;
	UDRLActivity activity;
	BallisticModel settings;
	UdrlMarkSettings displayConfig;
	ReticleSettings sensorConfig;
	Context context;
	
    /**
     * Builds each Paint once so that onDraw allocates no paints; most widths and text sizes are
     * multiplied by settings.dpiScale so they keep their physical size on different screens.
     */
    public UdrlOverlayView(Context context, UDRLActivity activity)
    {
        super(context);
        this.activity = activity;
        this.context = context;
        settings = BallisticModel.getInstance(context);
        displayConfig = settings.udrlSettings;
        sensorConfig = settings.staticSettings;
        
		strokePaint = new Paint(); 
		strokePaint.setStyle(Style.STROKE); 
		strokePaint.setStrokeWidth(2); 

		titleTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		titleTextPaint.setTextAlign(Align.CENTER);
		titleTextPaint.setTextSize(20 * settings.dpiScale);
		
		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Style.FILL);
		backgroundPaint.setStrokeWidth(2);

		lineStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lineStrokePaint.setStyle(Style.STROKE);
		lineStrokePaint.setStrokeWidth(displayConfig.markScale);

		leftTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		leftTextPaint.setTextAlign(Align.LEFT);
		leftTextPaint.setTextSize(displayConfig.markOffset);

		valueTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		valueTextPaint.setTextAlign(Align.LEFT);
		valueTextPaint.setTextSize(iconSize * settings.dpiScale);

		correctionTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		correctionTextPaint.setTextAlign(Align.LEFT);
		correctionTextPaint.setTextSize(lineHeight * settings.dpiScale);

		// clearPaint serves both as the range-ring fill and as the fill behind the "o" mark. With
		// showBottom it uses a CLEAR transfer mode, so whatever it draws becomes transparent and
		// the camera image shows through. Otherwise it is an ordinary paint in the shadow colour.
		if (settings.udrlSettings.showBottom)
		{
			// "clear color" paint object used to poke holes in the mask
			clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			clearPaint.setStyle(Style.FILL_AND_STROKE);
			clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		}
		else
		{
			// "color" paint object used paint the mask
			clearPaint = new Paint();
			clearPaint.setColor(displayConfig.shadowColor);
		}

		//thin stroke paint object
		thinStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thinStrokePaint.setStyle(Style.STROKE);
		thinStrokePaint.setStrokeWidth(1.0f);

		//center text paint object
		centerTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerTextPaint.setTextAlign(Align.CENTER);
		centerTextPaint.setTextSize(20);

		//overlay text paint object
		overlayTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		overlayTextPaint.setTextAlign(Align.CENTER);
		overlayTextPaint.setTextSize(20);

		//mark fill paint object
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStrokeWidth(1);
        dotPaint.setStyle(Style.FILL);


        arrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arrowPaint.setStrokeWidth(3 * settings.dpiScale);
        arrowPaint.setStyle(Style.STROKE);
    }

    /**
     * Works out the elevation and windage correction at settings.targetDistance in the unit chosen
     * by displayConfig.alignment. It then draws the panel inside the left/top/right/bottom box
     * that onSizeChanged sets: a sign icon or letter, the absolute value, and a heading. It runs
     * on every onDraw.
     */
    private void drawCorrectionText(Canvas c)
    {
		String modText = "";
		String modTextB = "";
		// The lower limit of 5 is written back into the shared settings, so every later reader of
		// targetDistance also sees the clamped value.
		if(settings.targetDistance < 5)
		{
			settings.targetDistance = 5;
		}
		float distanceVal = (float)settings.targetDistance;
		// Units.clickUnits is indexed by alignment, so alignment must be a valid index into that
		// array.
		final String clickText = String.format("%s, %s", activity.getString(R.string.udrl_correction), 
				Units.clickUnits[displayConfig.alignment]);
		float a = 0;
		float b = 0;
		String prefixStr = "";
		String postFixStr = "";	
		double elevationRet = settings.getTrajectoryDrop(distanceVal);
		double windageRet   = settings.getWindageAt(distanceVal);
		// One-element flags, set when the angle lies outside the pair of markers it was
		// interpolated between; a set flag appends "*" to the shown value.
		boolean flag1 [] = new boolean [1];
		boolean flag2 [] = new boolean [1];

		float clicksElevation = Float.NaN;
		float clicksWindage   = Float.NaN;

		switch(displayConfig.alignment)
		{
		case 0:
			// elevation clicks, interpolated between the neighbouring elevation click marks
			int elevationCount = settings.elevationMarkers.size();
			double elevationAngle;
			// Needs at least two markers and a defined angle; otherwise clicksElevation stays NaN
			// and the panel shows "---".
			if (elevationCount > 1 && !Double.isNaN(elevationAngle = BallisticMath.getElevationAngle(settings.getCachedState(), settings.targetDistance)))
			{
				int upper;
				// Each marker is multiplied by magnification*3.4377 to put it in the same units as
				// the angle. The loop stops at the first scaled marker that is not below the
				// angle, and never goes past the last index. The bracket is correct only when the
				// markers are in ascending order.
				for (upper = 1; upper < elevationCount - 1 && elevationAngle > settings.elevationMarkers.get(upper) * settings.staticSettings.magnification * 3.4377f; upper++)
				{
				}
				double lowerValue = settings.elevationMarkers.get(upper - 1) * settings.staticSettings.magnification * 3.4377f;
				double upperValue = settings.elevationMarkers.get(upper) * settings.staticSettings.magnification * 3.4377f;
				double fraction = (elevationAngle - lowerValue) / (upperValue - lowerValue);
				int zeroIndex = settings.elevationMarkers.indexOf(0.0f);
				// Linear interpolation between the indices of the two bracketing markers, counted
				// from the 0.0 marker. Example: markers [-1,0,1,2] at magnification 1 scale to
				// [-3.44,0,3.44,6.88]; an angle of 5.16 gives upper=3, fraction=0.5 and
				// zeroIndex=1, so clicks=1*0.5+2*0.5=1.5.
				clicksElevation = (float)((upper - 1 - zeroIndex) * (1.0 - fraction) + (upper - zeroIndex) * fraction);
				// outside the range of the click marks
				if (elevationAngle > upperValue || elevationAngle < lowerValue)
				{
					flag1[0] = true;
				}
			}
			if (flag1[0] == true)
			{
				postFixStr = "*";
			}
			if (Float.isNaN(clicksElevation))
			{
				prefixStr = String.format("---");
				// Set to 0 so that neither direction icon is drawn for a missing value.
				clicksElevation = 0;
			}
			else
			{
				// Only the magnitude is printed; the sign is shown by the arrow or letter drawn
				// later.
				prefixStr = String.format(Locale.ENGLISH, "%.1f", Math.abs(clicksElevation));
			}

			modText = modText + prefixStr + postFixStr;

			//windage
			postFixStr = "";	

			// windage clicks, interpolated between the neighbouring windage click marks
			int windageCount = settings.windageMarkers.size();
			double windageAngle;
			// Same interpolation as for elevation, but against the windage markers; postFixStr was
			// cleared first so that the elevation "*" does not carry over.
			if (windageCount > 1 && !Double.isNaN(windageAngle = BallisticMath.getWindageAngle(settings.getCachedState(), settings.targetDistance)))
			{
				int upper;
				for (upper = 1; upper < windageCount - 1 && windageAngle > settings.windageMarkers.get(upper) * settings.staticSettings.magnification * 3.4377f; upper++)
				{
				}
				double lowerValue = settings.windageMarkers.get(upper - 1) * settings.staticSettings.magnification * 3.4377f;
				double upperValue = settings.windageMarkers.get(upper) * settings.staticSettings.magnification * 3.4377f;
				double fraction = (windageAngle - lowerValue) / (upperValue - lowerValue);
				int zeroIndex = settings.windageMarkers.indexOf(0.0f);
				clicksWindage = (float)((upper - 1 - zeroIndex) * (1.0 - fraction) + (upper - zeroIndex) * fraction);
				// outside the range of the click marks
				if (windageAngle > upperValue || windageAngle < lowerValue)
				{
					flag2[0] = true;
				}
			}
			if (flag2[0] == true)
			{
				postFixStr = "*";	
			}			
			if (Float.isNaN(clicksWindage))
			{
				prefixStr = String.format("---");
				clicksWindage = 0;
			}
			else
			{
				prefixStr = String.format(Locale.ENGLISH, "%.1f", Math.abs(clicksWindage));
			}
			modTextB = modTextB + prefixStr + postFixStr;
			a = clicksElevation;
			b = clicksWindage;
			break;

		// Shows the values from getTrajectoryDrop and getWindageAt without conversion.
		case 1:
			a = (float)elevationRet;
			modText = modText + String.format(Locale.ENGLISH, "%.1f", Math.abs(a));
			//windage
			b = (float)windageRet;
			modTextB = modTextB + String.format(Locale.ENGLISH, "%.1f", Math.abs(b));
			break;

		case 2:	
			// Same values divided by the 3.4377 factor used elsewhere in this class.
			a = (float)elevationRet / 3.4377f;
			modText = modText + String.format(Locale.ENGLISH, "%.1f", Math.abs(a));
			//windage
			b = (float)windageRet / 3.4377f;
			modTextB = modTextB + String.format(Locale.ENGLISH, "%.1f", Math.abs(b));

			break;

		case 3:			
			//get elevation
			a = (float)(elevationRet / settings.verticalClickValue);	

			modText = modText + String.format(Locale.ENGLISH, "%.1f", Math.abs(a));
			//get windage
			b = (float)(windageRet / settings.horizontalClickValue);
			modTextB = modTextB + String.format(Locale.ENGLISH, "%.1f", Math.abs(b));
			break;

		case 4:							
			//get elevation
			a = (float)(Math.sin(BallisticMath.toRadians(elevationRet)) * distanceVal * 100.0 / Units.cmPerInch);	
			modText = modText + String.format(Locale.ENGLISH, "%.1f", Math.abs(a));
			//get windage
			b = (float)(distanceVal * Math.sin(BallisticMath.toRadians(windageRet)) * 100.0 / Units.cmPerInch);
			modTextB = modTextB + String.format(Locale.ENGLISH, "%.1f", Math.abs(b));
			break;
		}

		// Fills the panel with dotPaint, then draws its outline with the stroke-style arrowPaint.
		c.drawRect(left, top, right, bottom, dotPaint);
		c.drawRect(left, top, right, bottom, arrowPaint);
		// Values start 1.2 icon widths to the right of the icon column.
		float iconX = left + 10 * settings.dpiScale;
		float textX = left + 10 * settings.dpiScale + arrowDownBitmap.getWidth() * 1.2f;
		// Row baselines sit 0.9 and 2.0 icon heights below 1.5 line heights from the panel top.
		// Each icon is raised by 0.9 of its height, so the first icon's top lines up with top +
		// 1.5*lineHeight.
		float iconY = top + 1.5f * lineHeight + iconSize * 0.9f;

		float iconYTwo = top + 1.5f * lineHeight + iconSize * 2.0f;

		// A positive elevation shows the down arrow and a negative one the up arrow; windage shows
		// right for positive and left for negative. Alignment 3 uses the letters U/D and L/R, with
		// a positive windage giving L. A value of exactly 0 draws no icon.
		if (displayConfig.alignment != 3)
		{
			if(a > 0)
			{			  
				c.drawBitmap(arrowDownBitmap, iconX, iconY - arrowDownBitmap.getHeight() * .9f, arrowPaint);
			}
			if(a < 0)
			{			  
				c.drawBitmap(arrowUpBitmap, iconX, iconY - arrowUpBitmap.getHeight() * .9f, arrowPaint);
			}
			if(b > 0)
			{		   
				c.drawBitmap(arrowRightBitmap, iconX, iconYTwo - arrowRightBitmap.getHeight() * .9f, arrowPaint);
			}  
			if(b < 0)
			{			  
				c.drawBitmap(arrowLeftBitmap, iconX, iconYTwo - arrowLeftBitmap.getHeight() * .9f, arrowPaint);
			} 
		}
		else
		{
			if(a > 0)
			{			  
				c.drawText("U:", iconX, iconY, valueTextPaint);
			}
			if(a < 0)
			{			  
				c.drawText("D:", iconX, iconY, valueTextPaint);
			}
			if(b > 0)
			{		   
				c.drawText("L:", iconX, iconYTwo, valueTextPaint);
			}  
			if(b < 0)
			{			  
				c.drawText("R:", iconX, iconYTwo, valueTextPaint);
			} 	
		}


		c.drawText(modText, textX, iconY, valueTextPaint);

		// Moves to the second row, the same baseline as iconYTwo.
		iconY = top + 1.5f * lineHeight + iconSize * 2.0f;

		c.drawText(modTextB, textX, iconY, valueTextPaint);

		Rect rect = new Rect();
		correctionTextPaint.getTextBounds(clickText, 0, clickText.length(), rect);		    
		int textHeight = rect.height();
		int textWidth  = rect.width();		
		
		//textpaint
		c.drawText(clickText, left + 7 * settings.dpiScale, top + 1.0f * lineHeight, correctionTextPaint);   
    }
    
    /**
     * Sets the value text size to textHeight and the heading size to lineHeight, and rescales each
     * arrow bitmap to a square of (int)textHeight. Every call scales the bitmaps that are current
     * at that moment. Bitmap.createScaledBitmap throws when the size truncates to 0.
     */
    private void applyScale(float textHeight, float lineHeight)
    {
    	iconSize = textHeight;
    	this.lineHeight = lineHeight;
        valueTextPaint.setTextSize(iconSize);
        correctionTextPaint.setTextSize(this.lineHeight);
        arrowDownBitmap = Bitmap.createScaledBitmap(arrowDownBitmap, (int)iconSize, (int)iconSize, true);
        arrowUpBitmap = Bitmap.createScaledBitmap(arrowUpBitmap, (int)iconSize, (int)iconSize, true);
        arrowLeftBitmap = Bitmap.createScaledBitmap(arrowLeftBitmap, (int)iconSize, (int)iconSize, true);
        arrowRightBitmap = Bitmap.createScaledBitmap(arrowRightBitmap, (int)iconSize, (int)iconSize, true);
    }

    /**
     * Label callback for CanvasRenderer.drawLabels. Element 2 must be a Float; it is scaled by
     * magnification*3.4377 and passed to getTimeAt. Times above 2 come back as whole numbers in
     * the default locale, and anything else gives an empty label.
     */
    @Override
    public String formatList(ArrayList values)
    {
		float yards = (Float)values.get(2) * sensorConfig.magnification * 3.4377f;
		double time = settings.getTimeAt(yards);

		if (time > 2)
		{
			return String.format("%.0f", time);
		}

		return "";
    }

    /**
     * Paints the mark into the off-screen bitmap through CanvasRenderer's static canvas. showGrid
     * takes priority; otherwise markName is compared with the first four entries of udrlMarkNames,
     * and a name that matches none of them paints nothing.
     */
    public void drawOverlayForMode()
	{		
		if(displayConfig.showGrid)
		{
			CanvasRenderer.renderLayers(settings.reticleMarkerData, displayConfig.textSize, touchX, touchY, thinStrokePaint, fillPaint, clearPaint);
		}
		else if(displayConfig.markName.equals(settings.udrlMarkNames.get(0)))
		{
			CanvasRenderer.drawArcsIndicator(displayConfig.textSize, touchX, touchY, thinStrokePaint, fillPaint);
		}
		else if(displayConfig.markName.equals(settings.udrlMarkNames.get(1)))
		{
			CanvasRenderer.drawDotIndicator(displayConfig.textSize, touchX, touchY, thinStrokePaint, fillPaint);
		}
		else if(displayConfig.markName.equals(settings.udrlMarkNames.get(2)))
		{
			CanvasRenderer.drawDot(displayConfig.textSize, touchX, touchY, thinStrokePaint, fillPaint);
		}
		else if(displayConfig.markName.equals(settings.udrlMarkNames.get(3)))
		{
			CanvasRenderer.drawAsterisk(displayConfig.textSize, touchX, touchY, thinStrokePaint, fillPaint);
		}
	}
    
    /**
     * The check on buffer stops painting before onSizeChanged has given CanvasRenderer a canvas;
     * onSizeChanged repaints afterwards.
     */
    public void setTouchOffset(float x, float y)
    {
    	touchX = x;
    	touchY = y;

		if (buffer != null)
		{
			drawOverlayForMode();
	    }
    }
    
    @Override
    protected void onDraw(Canvas c)
	{
    	super.onDraw(c);

    	if (displayConfig.showGrid)
		{
			// save/restore limits the optional clip to the bitmap, the labels and the ring, so
			// that the range mark and panels drawn later are not clipped.
			c.save();
			if (settings.rangefinderState.exposureTime > 0)
			{
				// Square clip around the mark centre, which is the canvas centre plus the touch
				// offset. Example: exposureTime 2 and textSize 10 give a radius of 2*10*0.5+5 = 15
				// px.
				float radius = settings.rangefinderState.exposureTime * displayConfig.textSize * 0.5f + 5;
				float cx = c.getWidth() * 0.5f + touchX;
				float cy = c.getHeight() * 0.5f + touchY;
				
				c.clipRect(cx - radius, cy - radius, cx + radius, cy + radius);
			}
		
			c.drawBitmap(buffer, 0, 0, bufferPaint);
		
			if (displayConfig.showNumbers)
			{
				CanvasRenderer.drawLabels(c, settings.reticleMarkerData, displayConfig.textSize, displayConfig.strokeWidth, touchX, touchY, overlayTextPaint, this);
			}
			
			CanvasRenderer.drawRangeRing(c, settings.rangefinderState.exposureTime, displayConfig.textSize, touchX, touchY, thinStrokePaint, clearPaint, 0);
		
			c.restore();

			if (displayConfig.showLabels)
			{
				float markSize = displayConfig.markSpacing * settings.dpiScale;
				float distanceVal = (float)settings.targetDistance;
				double elevationRet = settings.getTrajectoryDrop(distanceVal);
				double windageRet   = settings.getWindageAt(distanceVal);								
				String modText = String.format("%.0f", distanceVal);
				// Here x is the vertical and y the horizontal coordinate, which is why the drawing
				// calls below pass (y, x). The offsets are scaled by
				// textSize/(magnification*3.4377). Example: elevationRet 6.8754 with textSize 10
				// and magnification 1 gives 20 px below centre.
				float x = c.getHeight()/2 + (float)elevationRet*displayConfig.textSize/(sensorConfig.magnification * 3.4377f) + touchY;
				float y = c.getWidth()/2 + (float)windageRet*displayConfig.textSize/(sensorConfig.magnification * 3.4377f) + touchX;
				// xk/yk are where the distance label goes; each glyph case moves yk past the
				// glyph's right edge plus 10 dp.
				float xk = x;
				float yk = y;

				// draw the current mil drop marks
				switch(displayConfig.spacingMode)
				{
					// "+"
					case 0:
						c.drawLine(y-markSize, x, y+markSize, x, lineStrokePaint);
						c.drawLine(y, x-markSize, y, x+markSize, lineStrokePaint);
						xk = xk + 0;
						yk += markSize + 10*settings.dpiScale;
						break;
						
					// "^"
					case 1:
						c.drawLine(y-markSize, x+1.5f*markSize, y, x, lineStrokePaint);
						c.drawLine(y, x, y+markSize, x+1.5f*markSize, lineStrokePaint);
						xk = xk + 0;
						yk += markSize + 10*settings.dpiScale;
						break;
						
					//"x"
					case 2:
						c.drawLine(y-markSize, x-markSize, y+markSize, x+markSize, lineStrokePaint);
						c.drawLine(y+markSize, x-markSize, y-markSize, x+markSize, lineStrokePaint);
						xk = xk + 0;
						yk += markSize + 10*settings.dpiScale;
						break;
						
					//"o"
					case 3:
					    c.drawCircle(y,x, markSize, clearPaint);
					    c.drawCircle(y,x, markSize, lineStrokePaint);
					    xk = xk + 0;
						yk += markSize + 10*settings.dpiScale;
						break;
						
					//":"
					case 4:
						c.drawCircle(y,x - markSize, displayConfig.markScale * 3 * settings.dpiScale, lineStrokePaint);
						// 0.8660254 and 0.5 are cos 30° and sin 30°, so the three dots sit 120°
						// apart on a circle of radius markSize, one of them straight above the
						// centre.
						c.drawCircle(y + 0.8660254f*markSize, x+markSize*0.5f, displayConfig.markScale * 3 * settings.dpiScale, lineStrokePaint);		
						c.drawCircle(y - 0.8660254f*markSize, x+markSize*0.5f, displayConfig.markScale * 3 * settings.dpiScale, lineStrokePaint);
						xk = xk + 0;
						yk += markSize + 10*settings.dpiScale;
						break;
						
					//"cross"
					case 5:
						// Four pie wedges, each sweeping 2*angle degrees and centred on 90, 270,
						// 180 and 0 degrees. Each wedge's oval is shifted by shape along its axis.
						// Example: markScale 2 gives wedges of 40°, the first spanning 70° to
						// 110°.
						float angle = 10 * displayConfig.markScale; //determines start angle
						float angleStep = 2 * angle;
					    float shape = markSize*0.20f; //determines shape
					    RectF circleOuterLeft     = new RectF();
					    RectF circleOuterRight	 = new RectF();
					    RectF circleOuterUp  	 = new RectF();
					    RectF circleOuterDown  	 = new RectF();
					    circleOuterUp.set(y-(markSize*1.2f), x+shape-(markSize*1.2f), y+(markSize*1.2f), x+shape+(markSize*1.2f));
					    circleOuterDown.set(y-(markSize*1.2f), x-shape-(markSize*1.2f), y+(markSize*1.2f), x-shape+(markSize*1.2f));
					    circleOuterLeft.set(y-shape-(markSize*1.2f), x-(markSize*1.2f), y-shape+(markSize*1.2f), x+(markSize*1.2f));
					    circleOuterRight.set(y+shape-(markSize*1.2f), x-(markSize*1.2f), y+shape+(markSize*1.2f), x+(markSize*1.2f));
					    float a = 90.0f - angle;
					    c.drawArc(circleOuterUp, a, angleStep, true, lineStrokePaint);
						a = 270.0f - angle;
					    c.drawArc(circleOuterDown, a, angleStep, true, lineStrokePaint);
						a = 180.0f - angle;
					    c.drawArc(circleOuterLeft, a, angleStep, true, lineStrokePaint);
						a = 0.0f - angle;
					    c.drawArc(circleOuterRight, a, angleStep, true, lineStrokePaint);
						xk = xk + 0;
						yk += 1.2f*markSize + shape + 10*settings.dpiScale;
						break;
				}

				// Moves the baseline down by about a third of the text size so that the label sits
				// roughly level with the mark centre.
				xk += displayConfig.markOffset * 0.34f;
				leftTextPaint.setTextSize(displayConfig.markOffset);
				c.drawText(modText, yk, xk, leftTextPaint);
			}
		}
		else
		{
			c.drawBitmap(buffer, 0, 0, bufferPaint);
		}

		if(settings.reticleDrawPending)
		{
			// DST_OVER paints the translucent red behind what is already drawn, so it tints only
			// transparent or partly transparent areas.
			c.drawColor(0x77FF1111,  PorterDuff.Mode.DST_OVER);
		}

		drawCorrectionText(c);

		// The readout box is 260 dp wide and centred at centerRatio of the width; its vertical
		// position uses densityScale rather than dpiScale.
		float top = 66.0f * settings.densityScale;
		float cx = c.getWidth() * centerRatio;
		RectF rect = new RectF(cx - 130 * settings.dpiScale, top - 55 * settings.dpiScale, 
				cx + 130 * settings.dpiScale, top + 20 * settings.dpiScale);
		c.drawRect(rect, backgroundPaint);
		statusText = String.format("P: %+.0f  R: %+.0f  Y: %+.0f", settings.pitchAngle, settings.tiltAngle, settings.rollAngle);
		c.drawText(statusText, cx, top - 30 * settings.dpiScale, titleTextPaint);

		strokePaint.setColor(settings.reticleColorMain);
		strokePaint.setStrokeWidth(2 * settings.dpiScale);
		c.drawLine(cx - 100 * settings.dpiScale, top, cx + 100 * settings.dpiScale, top, strokePaint);
		c.drawLine(cx, top - 12 * settings.dpiScale, cx, top + 12 * settings.dpiScale, strokePaint);
		
		strokePaint.setStrokeWidth(15 * settings.dpiScale);
		// The dot moves 15 dp per unit of tiltAngle, in the opposite direction, and is clamped to
		// ±100 dp to stay on the 200 dp line. Example: a tilt of 3 places it 45 dp left of centre.
		float rollScale = -settings.tiltAngle*15*settings.dpiScale;
		if (rollScale > 100 * settings.dpiScale)
		{
			rollScale = 100 * settings.dpiScale;
		}
		if (rollScale < -100 * settings.dpiScale)
		{
			rollScale = -100 * settings.dpiScale;
		}
		// roll indicator dot
		c.drawPoint(cx + rollScale, top, strokePaint);

		// The wind pointer is drawn near the bottom-right corner only when there is wind;
		// strokePaint keeps the FILL style afterwards.
		if (settings.windSpeed > 0)
		{
			strokePaint.setStyle(Style.FILL);
			strokePaint.setColor(settings.reticleColorBlue);		
			CanvasRenderer.drawPointer(c, strokePaint, valueTextPaint, settings.windAngle, viewWidth - 50 * settings.dpiScale, viewHeight - 195 * settings.dpiScale, 34 * settings.dpiScale);
		}
	}

    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh)
    {
    	super.onSizeChanged (w, h, oldw, oldh);
    	// A fresh bitmap for each size change, so whatever was painted into the old bitmap must be
    	// painted again, as drawOverlayForMode does below.
    	buffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(buffer); 
		
		bufferPaint = new Paint(Paint.DITHER_FLAG);
		
		// These static fields are shared, so CanvasRenderer paints into whichever view was resized
		// most recently.
		CanvasRenderer.canvas = canvas;
		CanvasRenderer.bitmap = buffer;
		CanvasRenderer.paint  = bufferPaint;

    	viewWidth = w;
    	viewHeight = h;

		drawOverlayForMode();

		LogHelper.logMessage("UDRLOverlayView", String.format("onSizeChanged(): w = %d  h = %d", viewWidth, viewHeight));

    	// In modes 0 and 2 the panel runs the full width along the bottom, panelWidth tall, and
    	// the mark is moved up by half the panel height. Modes 1 and 3 put the panel in the
    	// bottom-right corner, panelHeight wide, with no offset. Any other mode leaves the panel
    	// bounds and scale unchanged.
    	if (settings.angleMode == 0 || settings.angleMode == 2)
    	{
    		right = viewWidth;

    		top = viewHeight - activity.panelWidth;
    		bottom = viewHeight;

    		// The icon height is 36% of the panel height; for example, a 300 px panel gives 108 px
    		// icons.
    		applyScale((bottom - top) * 0.36f, 30 * settings.dpiScale);

    		setTouchOffset(0, -activity.panelWidth*0.5f);
    	}

    	if (settings.angleMode == 1 || settings.angleMode == 3)
    	{
    		right = viewWidth;

    		top = viewHeight - activity.panelWidth;
    		bottom = viewHeight;
    		left = viewWidth - activity.panelHeight;
    		
    		applyScale((bottom - top) * 0.36f, 30 * settings.dpiScale);

    		setTouchOffset(0, 0);
    	}
    }
}
