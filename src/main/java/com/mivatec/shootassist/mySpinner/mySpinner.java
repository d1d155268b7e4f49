package com.mivatec.shootassist.mySpinner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The plain drop-down spinner of the editor and tool screens (layouts name it by this class).
 * Unlike SearchableSpinner, its adapter is set with setAdapter.
 */
public class mySpinner extends Spinner {

    /** Set by the bullet base screen on its spinners; nothing reads it. */
    public boolean active;

    public mySpinner(Context context) {
        super(context);
    }

    public mySpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public mySpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
