/*
 * On-screen numeric keypad view that builds a number as text in input and shows it after
 * unitPrefix in the display field. The digit, dot and minus buttons each append to input under
 * their own guard and then redraw the display, and clear empties input. Accept, cancel and the
 * hardware back key only reset the display text and notify the listener, leaving input as typed
 * and visibility unchanged. Callers set unitPrefix, decimalEnabled and negativeLocked, then call
 * show(), which resets input and the display.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class DistanceKeypad extends FrameLayout
{
    TextView display;
    public Button acceptButton;
    BallisticModel settings;
    public Activity activity;
    public DistanceListener listener;
    //States
    public String input = "";
    /**
     * When false the dot button does nothing, so only whole numbers can be typed.
     */
    public boolean decimalEnabled = false;
    /**
     * When true the minus button is ignored, so input cannot become negative.
     */
    public boolean negativeLocked = false;
    /**
     * Put in front of input on every display update, so the display shows only this text whenever
     * input is empty.
     */
    public String unitPrefix = "";

    public DistanceKeypad(Context context, Activity activity)
    {
        super(context);
        this.activity = activity;
        this.settings = BallisticModel.getInstance(context);

        // Inflates into this view itself (attachToRoot is true), so the findViewById calls below
        // search the inflated keypad.
        LayoutInflater.from(this.activity).inflate(R.layout.layout_distance, this, true);

        display = this.findViewById(R.id.distanceEditText);
        acceptButton = this.findViewById(R.id.distanceAcceptButton);

        this.<Button>findViewById(R.id._0Button).setOnClickListener(this::on0ButtonClick);
        this.<Button>findViewById(R.id._1Button).setOnClickListener(this::on1ButtonClick);
        this.<Button>findViewById(R.id._2Button).setOnClickListener(this::on2ButtonClick);
        this.<Button>findViewById(R.id._3Button).setOnClickListener(this::on3ButtonClick);
        this.<Button>findViewById(R.id._4Button).setOnClickListener(this::on4ButtonClick);
        this.<Button>findViewById(R.id._5Button).setOnClickListener(this::on5ButtonClick);
        this.<Button>findViewById(R.id._6Button).setOnClickListener(this::on6ButtonClick);
        this.<Button>findViewById(R.id._7Button).setOnClickListener(this::on7ButtonClick);
        this.<Button>findViewById(R.id._8Button).setOnClickListener(this::on8ButtonClick);
        this.<Button>findViewById(R.id._9Button).setOnClickListener(this::on9ButtonClick);
        this.<Button>findViewById(R.id._dotButton).setOnClickListener(v ->
        {
            if (decimalEnabled)
            {
                // Parsing decides whether the dot goes in. "" + "." and "-." throw, so a dot can't
                // come first or follow a lone minus. "1.5." throws, which blocks a second dot,
                // while "12." parses, so the dot is added.
                try
                {
                    // Only append the dot if the result is still a valid number
                    Float.parseFloat(input + ".");
                    input += ".";
                }
                catch (Exception e)
                {
                    //Do nothing
                }
                display.setText(unitPrefix + input);
            }
        });
        this.<Button>findViewById(R.id._minusButton).setOnClickListener(v ->
        {
            // A minus is accepted only as the first character, so "-" followed by digits forms a
            // negative number and "12" can never become "12-".
            if (input.equals("") && !negativeLocked)
            {
                input += "-";
                display.setText(unitPrefix + input);
            }
        });
        this.<Button>findViewById(R.id.clearButton).setOnClickListener(this::onclearButtonClick);
        this.<Button>findViewById(R.id.distanceAcceptButton).setOnClickListener(this::onDistanceAcceptButtonClick);
        this.<Button>findViewById(R.id.backButton).setOnClickListener(v -> cancel());

        // A second set of clear, accept and back buttons shares the same handlers as the first
        // set.
        this.<Button>findViewById(R.id.clearButton2).setOnClickListener(this::onclearButtonClick);
        this.<Button>findViewById(R.id.distanceAcceptButton2).setOnClickListener(this::onDistanceAcceptButtonClick);
        this.<Button>findViewById(R.id.backButton2).setOnClickListener(v -> cancel());

        // Taking focus lets this view receive key events, and the back-key listener below depends
        // on that.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener((v, keyCode, event) ->
        {
            // Acting only on ACTION_UP means one back press calls cancel once rather than on both
            // key down and key up. Other keys return false and are passed on.
            if (event.getAction() == KeyEvent.ACTION_UP)
            {
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                    cancel();
                    return true;
                }
            }
            return false;
        });
    }

    public final void show()
    {
        bringToFront();
        setVisibility(View.VISIBLE);
        // Resets input on every show but leaves decimalEnabled, negativeLocked and unitPrefix as
        // the caller set them.
        input = "";
        display.setText(unitPrefix);
    }

    /**
     * Clears the shown digits but not input, and does not hide the view; what happens next is left
     * to the listener.
     */
    public final void cancel()
    {
        display.setText(unitPrefix);
        if (listener != null) listener.onCancel();
    }

    /**
     * All digit handlers share one rule: once input is exactly "0" or "-0", no further digit is
     * taken, so "05" can't form. "0." still accepts digits because it no longer equals "0".
     */
    public final void on0ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "0";
            display.setText(unitPrefix + input);
        }
    }

    public final void on1ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "1";
            display.setText(unitPrefix + input);
        }
    }

    public final void on2ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "2";
            display.setText(unitPrefix + input);
        }
    }

    public final void on3ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "3";
            display.setText(unitPrefix + input);
        }
    }

    public final void on4ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "4";
            display.setText(unitPrefix + input);
        }
    }

    public final void on5ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "5";
            display.setText(unitPrefix + input);
        }
    }

    public final void on6ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "6";
            display.setText(unitPrefix + input);
        }
    }

    public final void on7ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "7";
            display.setText(unitPrefix + input);
        }
    }

    public final void on8ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "8";
            display.setText(unitPrefix + input);
        }
    }

    public final void on9ButtonClick(View v)
    {
        if (!input.equals("0") && !input.equals("-0"))
        {
            input += "9";
            display.setText(unitPrefix + input);
        }
    }

    /**
     * As with cancel, input still holds the typed text when onAccept runs, and only the display is
     * reset.
     */
    public final void onDistanceAcceptButtonClick(View v)
    {
        display.setText(unitPrefix);
        if (listener != null) listener.onAccept();
    }

    /**
     * Empties input but keeps the prefix visible, and unlike accept and cancel it notifies no one.
     */
    public final void onclearButtonClick(View v)
    {
        input = "";
        display.setText(unitPrefix);
    }
}
