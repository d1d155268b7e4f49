/*
 * Keypad panel that collects two numbers in turn and publishes them through the inherited offsetY
 * and offsetX fields. typingFirst picks whether the digit keys extend firstOperand or
 * secondOperand, and the display shows label followed by that operand. The first accept moves to
 * the second number and shows resultText as the label. The second accept parses both strings,
 * stores the results and calls listener.onAccept, while a parse failure returns to the first stage
 * and calls onCancel instead. Clear, the back buttons and the hardware back key all reset the
 * entry, and only the back paths notify onCancel.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class DistanceInputView extends InputPanel {
    public TextView display;
    public Activity activity;
    Button minusButton, dotButton, digit1Button, digit2Button, digit3Button, digit4Button, digit5Button, digit6Button, digit7Button, digit8Button, digit9Button, digit0Button, clearButton, acceptButton, backButton, secondClearButton, secondAcceptButton, secondBackButton;
    BallisticModel settings;
    /**
     * true while the first number is typed. The first accept sets it false; cancel, clear and any
     * second accept that finishes or fails set it back to true.
     */
    public boolean typingFirst = true;
    public DistanceInputView(Context context, Activity activity) {
        super(context);
        focusedIndex = 1;
        this.activity = activity;
        settings = BallisticModel.getInstance(context);
        // Inflates into this panel with attachToRoot true, so every findViewById below searches
        // the inflated layout and must come after this call.
        LayoutInflater.from(this.activity).inflate(R.layout.layout_distance, this, true);
        this.display = (TextView) findViewById(R.id.distanceEditText);
        digit0Button = (Button)this.findViewById(R.id._0Button);
        digit0Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on0ButtonClick(v);
            }
        });
        digit1Button = (Button)this.findViewById(R.id._1Button);
        digit1Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on1ButtonClick(v);
            }
        });
        digit2Button = (Button)this.findViewById(R.id._2Button);
        digit2Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on2ButtonClick(v);
            }
        });
        digit3Button = (Button)this.findViewById(R.id._3Button);
        digit3Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on3ButtonClick(v);
            }
        });
        digit4Button = (Button)this.findViewById(R.id._4Button);
        digit4Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on4ButtonClick(v);
            }
        });
        digit5Button = (Button)this.findViewById(R.id._5Button);
        digit5Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on5ButtonClick(v);
            }
        });
        digit6Button = (Button)this.findViewById(R.id._6Button);
        digit6Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on6ButtonClick(v);
            }
        });
        digit7Button = (Button)this.findViewById(R.id._7Button);
        digit7Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on7ButtonClick(v);
            }
        });
        digit8Button = (Button)this.findViewById(R.id._8Button);
        digit8Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on8ButtonClick(v);
            }
        });
        digit9Button = (Button)this.findViewById(R.id._9Button);
        digit9Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on9ButtonClick(v);
            }
        });
        dotButton = (Button)this.findViewById(R.id._dotButton);
        dotButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A decimal point is accepted only in the second number. The append is first tried
                // through Float.parseFloat: "." and "2.5." throw and are dropped, while "25."
                // parses and is kept. So the number gets at most one point and never a leading
                // one.
                if (!typingFirst) {
                    try {
                        Float.parseFloat(secondOperand + ".");
                        secondOperand = secondOperand + ".";
                    } catch (Exception ex) {
                    }
                    display.setText(label + secondOperand);
                }
            }
        });
        minusButton = (Button)this.findViewById(R.id._minusButton);
        minusButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A minus is allowed only as the first character of the first number; the second
                // number never takes a sign.
                if (typingFirst) {
                    if (firstOperand.equals("")) {
                        firstOperand = firstOperand + "-";
                        display.setText(label + firstOperand);
                    }
                }
            }
        });
        clearButton = (Button)this.findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onclearButtonClick(v);
            }
        });
        acceptButton = (Button)this.findViewById(R.id.distanceAcceptButton);
        acceptButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onDistanceAcceptButtonClick(v);
            }
        });
        backButton = (Button)this.findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });

        // The layout has a second clear, accept and back button, and each is wired to the same
        // handler as its first counterpart.
        secondClearButton = (Button)this.findViewById(R.id.clearButton2);
        secondClearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onclearButtonClick(v);
            }
        });
        secondAcceptButton = (Button)this.findViewById(R.id.distanceAcceptButton2);
        secondAcceptButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onDistanceAcceptButtonClick(v);
            }
        });
        secondBackButton = (Button)this.findViewById(R.id.backButton2);
        secondBackButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        // The panel needs focus for the key listener below to receive the hardware back key.
        this.setFocusableInTouchMode(true);
        this.requestFocus();
        this.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Acts on key release only; the down event of the same press returns false.
                if (event.getAction() == KeyEvent.ACTION_UP && (keyCode == KeyEvent.KEYCODE_BACK)) {
                    cancel();
                    return true;
                } else {
                    return false;
                }
            }
        });
    }
    /**
     * Unlike the base version, this restores label to defaultLabel and keeps resultText and
     * defaultLabel, which the second stage shows. typingFirst keeps its current value.
     */
    @Override
    public void reset() {
        this.bringToFront();
        this.setVisibility(View.VISIBLE);
        firstOperand = "";
        secondOperand = "";
        label = defaultLabel;
        display.setText(label);
    }
    /**
     * Does the same reset as onclearButtonClick, then tells the listener, which clear does not.
     */
    public void cancel() {
        label = defaultLabel;
        display.setText(label);
        firstOperand = "";
        secondOperand = "";
        typingFirst = true;
        if (listener != null) {
            listener.onCancel();
        }
    }
    /**
     * Appends to the current stage's operand unless it is exactly "0", so a lone zero never grows
     * into "00" or "05". Longer strings such as "10" or "-0" are not blocked. The nine handlers
     * below follow the same rule with their own digit.
     */
    public void on0ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "0";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "0";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on1ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "1";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "1";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on2ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "2";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "2";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on3ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "3";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "3";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on4ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "4";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "4";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on5ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "5";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "5";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on6ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "6";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "6";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on7ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "7";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "7";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on8ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "8";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "8";
                display.setText(label + secondOperand);
            }
        }
    }
    public void on9ButtonClick(View v) {
        if (typingFirst) {
            if (!firstOperand.equals("0")) {
                firstOperand = firstOperand + "9";
                display.setText(label + firstOperand);
            }
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "9";
                display.setText(label + secondOperand);
            }
        }
    }
    /**
     * The first call only switches stage and swaps in resultText; firstOperand is kept for the
     * second call.
     */
    public void onDistanceAcceptButtonClick(View v) {
        try {
            if (typingFirst) {
                typingFirst = false;

                label = resultText;
                label = resultText;
                display.setText(label);
            } else {

                // Units.parseWindSpeedToMps turns the second number into offsetX. An empty first
                // number counts as 0 for offsetY, while a lone "-" makes parseFloat throw.
                offsetX = (float)Units.parseWindSpeedToMps(secondOperand);
                if (firstOperand.isEmpty()) {
                    offsetY = 0;
                } else {
                    offsetY = Float.parseFloat(firstOperand);
                }


                // The stage returns to the first number, but the operands and label are not
                // cleared here. Starting a new entry needs clear, cancel or reset.
                typingFirst = true;
                if (listener != null) {
                    listener.onAccept();
                }
            }
        } catch (Exception e) {
            // Any exception from either parse ends here, and onCancel is called instead of
            // onAccept. If only the first-number parse failed, offsetX already holds the new
            // value.
            typingFirst = true;
            if (listener != null) {
                listener.onCancel();
            }
        }
    }
    /**
     * Resets the entry without notifying the listener.
     */
    public void onclearButtonClick(View v) {
        label = defaultLabel;
        display.setText(label);
        firstOperand = "";
        secondOperand = "";
        typingFirst = true;
    }
}
