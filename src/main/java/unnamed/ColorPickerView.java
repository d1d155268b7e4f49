/*
 * Builds a colour chooser with two modes, preset buttons and an extended panel of red, green and
 * blue sliders. Every button press or slider move reports a packed colour to the single
 * ColorChangeListener, if one has been set through setOnColorChangeEventListener. The custom and
 * simple-mode buttons switch modes by hiding the preset buttons and showing the extended panel, or
 * the reverse. onMeasure and onLayout share one wrapping rule: visible buttons flow left to right
 * below the title, with a 20% horizontal gap, and start a new row when the next one would overflow
 * the width.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class ColorPickerView extends FrameLayout {
    /**
     * May stay null; every callback checks it before reporting, so changes made before a listener
     * is set are dropped.
     */
    public ColorChangeListener colorChangeListener;
    public SeekBar redSeekBar, greenSeekBar, blueSeekBar;
    /**
     * Hold the slider-chosen components; preset buttons do not update them, so the next slider
     * move mixes with the last slider values.
     */
    public int red, green, blue;
    public TextView title;
    Button redButton, greenButton, blueButton, whiteButton, blackButton, customColorButton, yellowButton;
    Button toSimpleModeButton;
    public Activity activity;
    Context context;

    public ColorPickerView(Context context, Activity activity) {
        super(context);
        this.context = context;
        this.activity = activity;
        LayoutInflater.from(this.activity).inflate(R.layout.layout_colorpicker, this, true);

        title = findViewById(R.id.title);
        redSeekBar = findViewById(R.id.redSeekBar);
        greenSeekBar = findViewById(R.id.greenSeekBar);
        blueSeekBar = findViewById(R.id.blueSeekBar);

        redSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // Progress is scaled by 255/100 and truncated, e.g. progress 50 gives 127 and
                // progress 100 gives 255.
                red = (int) (255.0 * (i / 100.0f));
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(red, green, blue));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        greenSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                green = (int) (255.0 * (i / 100.0f));
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(red, green, blue));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        blueSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int i , boolean b) {
                blue = (int) (255.0 * (i / 100.0f));
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(red, green, blue));
            }
            public void onStartTrackingTouch(SeekBar seekBar) {}
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        redButton = findViewById(R.id.redButton);
        greenButton = findViewById(R.id.greenButton);
        blueButton = findViewById(R.id.blueButton);
        whiteButton = findViewById(R.id.whiteButton);
        blackButton = findViewById(R.id.blackButton);
        yellowButton = findViewById(R.id.yellowButton);

        customColorButton = findViewById(R.id.customColorButton);
        toSimpleModeButton = findViewById(R.id.toSimpleModeButton);

        // Each preset sends a fixed colour straight to the listener without touching the sliders
        // or the stored components.
        redButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(255, 0, 0));
            }
        });
        greenButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(0, 255, 0));
            }
        });
        blueButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(0, 0, 255));
            }
        });
        whiteButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(255, 255, 255));
            }
        });
        blackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(0, 0, 0));
            }
        });
        yellowButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if(colorChangeListener != null)
                    colorChangeListener.onColorChanged(Color.rgb(255, 255, 0));
            }
        });
        // The presets are made INVISIBLE, not GONE, so onMeasure and onLayout still reserve their
        // space in the wrapping rows.
        customColorButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) findViewById(R.id.layout_colorpicker_ext)).setVisibility(View.VISIBLE);

                redButton.setVisibility(View.INVISIBLE);
                greenButton.setVisibility(View.INVISIBLE);
                blueButton.setVisibility(View.INVISIBLE);
                whiteButton.setVisibility(View.INVISIBLE);
                blackButton.setVisibility(View.INVISIBLE);
                customColorButton.setVisibility(View.INVISIBLE);
                yellowButton.setVisibility(View.INVISIBLE);
            }
        });
        // GONE on the extended panel removes it from measuring and layout, so its height no longer
        // counts toward this view's height.
        toSimpleModeButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                ((ViewGroup) findViewById(R.id.layout_colorpicker_ext)).setVisibility(View.GONE);

                redButton.setVisibility(View.VISIBLE);
                greenButton.setVisibility(View.VISIBLE);
                blueButton.setVisibility(View.VISIBLE);
                whiteButton.setVisibility(View.VISIBLE);
                blackButton.setVisibility(View.VISIBLE);
                customColorButton.setVisibility(View.VISIBLE);
                yellowButton.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected final void onLayout(boolean changed, int l, int t, int r, int b) {
        int x = 0;
        // Rows start below the title at 1.5 times its measured height; onMeasure uses the same
        // start so both passes agree.
        int y = (int) (title.getMeasuredHeight() * 1.5f);
        final int MARGIN = 0;
        int maxWidth = r - l;
        int count = getChildCount();
        for(int i = 0 ; i < count ; i++)  {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;

            // Comparison is by exact class, so a child whose class is a subclass of Button,
            // TextView or FrameLayout is not placed by these branches.
            if(child.getClass() == Button.class) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // Example with width 300 and 100-wide buttons: they land at x 0 and 120, then
                // 240+100 exceeds 300, so the third wraps to x 0 one row down.
                if(x + childWidth > maxWidth) {
                    x = 0;
                    // Rows advance by 1.2 times the current button's height, giving a 20% vertical
                    // gap.
                    y = (int) (y + childHeight * 1.2f);
                }
                child.layout(x, y, x + childWidth, y + childHeight);

                // The next x is the button's width plus 20% of it, truncated to int.
                x = (int) (x + (childWidth + 0.2f * childWidth));
            }
            // The title and the frame are both placed at the top-left corner; the buttons are kept
            // clear of the title by the starting y.
            if(child.getClass() == TextView.class)
                child.layout(0, 0, child.getMeasuredWidth() + MARGIN, child.getMeasuredHeight() + MARGIN);
            if(child.getClass() == FrameLayout.class)
                child.layout(0, 0, child.getMeasuredWidth() + MARGIN, child.getMeasuredHeight() + MARGIN);
        }
    }

    @Override
    protected final void onMeasure(int w, int h) {
        // The superclass pass measures the children, so the measured sizes read below are current
        // for this pass.
        super.onMeasure(w, h);
        getMeasuredHeight();
        float maxWidth = getMeasuredWidth();

        int y = (int) (title.getMeasuredHeight() * 1.5f);
        int wrapHeight = 0;
        int frameHeight = 0;

        int wrapWidth = 0;
        int count = getChildCount();
        for(int i = 0 ; i < count ; i++)  {
            View child = getChildAt(i);
            if(child.getVisibility() == GONE)
                continue;

            if(child.getClass() == Button.class) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Mirrors the wrap test in onLayout, using the width measured by the superclass.
                if(wrapWidth + childWidth > maxWidth) {
                    y = (int) (y + childHeight * 1.2f);
                    wrapWidth = 0;
                }
                // At the start of each row the height is set to that row's bottom edge, so after
                // the loop it is the bottom of the last row.
                if(wrapWidth == 0)
                    wrapHeight = y + childHeight;
                wrapWidth = (int) (wrapWidth + (childWidth + 0.2f * childWidth));
            }

            if(child.getClass() == TextView.class) {
                child.getMeasuredWidth();
                child.getMeasuredHeight();
            }

            if(child.getClass() == FrameLayout.class) {
                child.getMeasuredWidth();
                // Only the last visible FrameLayout's height is kept; with the extended panel GONE
                // it is skipped and stays 0.
                frameHeight = child.getMeasuredHeight();
            }
        }

        // The view is as tall as the larger of the button rows and the panel, plus 7 pixels; the
        // width is left at the superclass's measurement.
        setMeasuredDimension((int) maxWidth, Math.max(wrapHeight, frameHeight) + 7);
    }

    /**
     * Replaces any earlier listener; passing null stops all colour reports.
     */
    public final void setOnColorChangeEventListener(ColorChangeListener listener) {
        this.colorChangeListener = listener;
    }
}
