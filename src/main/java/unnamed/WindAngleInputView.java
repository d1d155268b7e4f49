/*
 * A two-step wind entry panel. The user first taps a compass to set the direction, then types a
 * speed on an on-screen digit keypad and accepts. angleMode holds the step: while it is true, only
 * the compass is visible and digit keys are ignored. A compass tap fills angleEditText and
 * switches to the speed step. Accepting stores the converted speed in the inherited offsetX and
 * the angle in offsetY, resets to the compass step and calls listener.onAccept. The back button,
 * the hardware back key and parse failures call listener.onCancel, while clear resets without
 * calling the listener.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.mivatec.shootassist.R;

public final class WindAngleInputView  extends InputPanel {

    /**
     * Touch focus is disabled in the constructor, and the digit handlers build its text one
     * character at a time.
     */
    public EditText speedEditText;
    /**
     * Filled by Float.toString from the compass tap and parsed back with Float.parseFloat on
     * accept.
     */
    public EditText angleEditText;

    LinearLayout speedInputLayout;
    /**
     * Hidden during the compass step. Its label becomes ACCEPT WIND in the speed step and returns
     * to ACCEPT ANGLE on every reset.
     */
    Button distanceAcceptButton;
    Button digit0Button;
    Button digit1Button;
    Button digit2Button;
    Button digit3Button;
    Button digit4Button;
    Button digit5Button;
    Button digit6Button;
    Button digit7Button;
    Button digit8Button;
    Button digit9Button;
    Button clearButton;
    Button backButton;

    public Activity activity;
    CompassView windCompassView;
    /**
     * true means the compass step, where digits are ignored; false means the speed step.
     */
    public boolean angleMode = true;
    BallisticModel config;

    public WindAngleInputView(Context context, Activity activity) {
        super(context);
        // Inherited index set to 5 for this panel; WindDragInputView sets 6.
        this.focusedIndex = 5;
        this.activity = activity;
        this.config = BallisticModel.getInstance(context);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        inflater.inflate(R.layout.layout_wind_input5, this, true);

        LinearLayout root = (LinearLayout) this.findViewById(R.id.layout_wind_input5);
        LinearLayout keyPadLayout = (LinearLayout) this.findViewById(R.id.layout_back_clear);

        // Measuring with UNSPECIFIED gives both layouts their natural sizes before the view is
        // attached, so the compass can be sized here in the constructor.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        keyPadLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        // The compass side is the smaller of the root height and the width left beside the keypad
        // column. For example, a root of 800 by 500 with a 300-wide keypad gives min(500, 500) =
        // 500, and a 700-wide root gives min(400, 500) = 400 pixels.
        float maxAvailWidth = (float) root.getMeasuredWidth() - (float) keyPadLayout.getMeasuredWidth();
        float maxAvailHeight = (float) root.getMeasuredHeight();
        float compassSize = Math.min(maxAvailWidth, maxAvailHeight);
        windCompassView = new CompassView(context);
        // Added after the inflated children, so it comes last in the root's child order.
        root.addView(windCompassView, new LinearLayout.LayoutParams((int) compassSize, (int) compassSize));
        this.angleEditText = (EditText) this.findViewById(R.id.windAngleEditText);
        this.speedEditText = (EditText) this.findViewById(R.id.windSpeedEditText);

        this.angleEditText.setFocusableInTouchMode(false);
        this.speedEditText.setFocusableInTouchMode(false);

        // The speed row and the accept button start hidden because the panel opens in the compass
        // step.
        speedInputLayout = (LinearLayout) findViewById(R.id.windSpeedInputLayout);
        speedInputLayout.setVisibility(View.GONE);

        distanceAcceptButton = (Button) findViewById(R.id.distanceAcceptButton);
        distanceAcceptButton.setVisibility(View.GONE);

        windCompassView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Only acts in the compass step. It hides the compass, so no further tap can
                // arrive until a reset shows it again.
                if (angleMode) {
                    // The stored angle is 360 minus the compass's touchBearing; a bearing of 90
                    // gives the text 270.0.
                    float bearing = 360.0f - windCompassView.touchBearing;
                    angleEditText.setText(Float.toString(bearing));
                    angleMode = false;
                    distanceAcceptButton.setText("ACCEPT\nWIND");
                    speedInputLayout.setVisibility(View.VISIBLE);
                    distanceAcceptButton.setVisibility(View.VISIBLE);
                    windCompassView.setVisibility(View.GONE);
                }
            }
        });
        // Each digit button forwards to its handler, which appends that digit only in the speed
        // step.
        digit0Button = (Button) findViewById(R.id._0Button);
        digit0Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on0ButtonClick(v);
            }
        });
        digit1Button = (Button) findViewById(R.id._1Button);
        digit1Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on1ButtonClick(v);
            }
        });
        digit2Button = (Button) findViewById(R.id._2Button);
        digit2Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on2ButtonClick(v);
            }
        });
        digit3Button = (Button) findViewById(R.id._3Button);
        digit3Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on3ButtonClick(v);
            }
        });
        digit4Button = (Button) findViewById(R.id._4Button);
        digit4Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on4ButtonClick(v);
            }
        });
        digit5Button = (Button) findViewById(R.id._5Button);
        digit5Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on5ButtonClick(v);
            }
        });
        digit6Button = (Button) findViewById(R.id._6Button);
        digit6Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on6ButtonClick(v);
            }
        });
        digit7Button = (Button) findViewById(R.id._7Button);
        digit7Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on7ButtonClick(v);
            }
        });
        digit8Button = (Button) findViewById(R.id._8Button);
        digit8Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on8ButtonClick(v);
            }
        });
        digit9Button = (Button) findViewById(R.id._9Button);
        digit9Button.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                on9ButtonClick(v);
            }
        });
        clearButton = (Button) findViewById(R.id.clearButton);
        clearButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onclearButtonClick(v);
            }
        });
        // Looks up the same id as above, then gives the button its click handler.
        distanceAcceptButton = (Button) findViewById(R.id.distanceAcceptButton);
        distanceAcceptButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onDistanceAcceptButtonClick(v);
            }
        });
        backButton = (Button) findViewById(R.id.backButton);
        backButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        });
        // The panel takes focus so the key listener below receives the back key.
        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener(new OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Action 1 is KeyEvent.ACTION_UP and key 4 is KEYCODE_BACK, so only the release of
                // the back key is handled. The press and all other keys return false and pass on
                // to other handlers.
                if (event.getAction() != 1 || keyCode != 4) {
                    return false;
                }
                goBack();
                return true;
            }
        });
    }

    /**
     * Resets to the compass step with both fields empty and the label back to ACCEPT ANGLE, then
     * notifies cancel. Both the back button and the back key use it.
     */
    public final void goBack() {
        angleEditText.setText("");
        speedEditText.setText("");
        speedInputLayout.setVisibility(View.GONE);
        distanceAcceptButton.setVisibility(View.GONE);
        windCompassView.setVisibility(View.VISIBLE);
        angleMode = true;
        distanceAcceptButton.setText("ACCEPT\nANGLE");
        if(listener != null){listener.onCancel();}
    }

    /**
     * Appends to the existing text, so pressing 1, 2 and 5 gives 125; there is no limit on length.
     */
    public final void on0ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "0");
        }
    }

    public final void on1ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "1");
        }
    }

    public final void on2ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "2");
        }
    }

    public final void on3ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "3");
        }
    }

    public final void on4ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "4");
        }
    }

    public final void on5ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "5");
        }
    }

    public final void on6ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "6");
        }
    }

    public final void on7ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "7");
        }
    }

    public final void on8ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "8");
        }
    }

    public final void on9ButtonClick(View v) {
        if (!angleMode) {
            this.speedEditText.setText(this.speedEditText.getText().toString() + "9");
        }
    }

    /**
     * Does nothing in the compass step. In the speed step, both fields are parsed before any
     * reset, so a throw from either parse skips the normal reset and goes to the catch.
     */
    public final void onDistanceAcceptButtonClick(View v) {
        try {
            if (!this.angleMode) {
                // offsetX is assigned before the angle is parsed, so if Float.parseFloat then
                // throws, offsetX keeps the new speed while onCancel is still called.
                offsetX = (float)Units.parseWindSpeedToMps(this.speedEditText.getText().toString());
                offsetY = Float.parseFloat(this.angleEditText.getText().toString());
                this.speedInputLayout.setVisibility(View.GONE);
                this.distanceAcceptButton.setVisibility(View.GONE);
                this.windCompassView.setVisibility(View.VISIBLE);
                this.angleEditText.setText("");
                this.speedEditText.setText("");
                this.angleMode = true;
                this.distanceAcceptButton.setText("ACCEPT\nANGLE");
                if (listener != null) {
                    listener.onAccept();
                }
            }
        } catch (Exception ex) {
            // Returns to the compass step and cancels. Unlike goBack, it leaves both texts and the
            // button label as they were.
            this.speedInputLayout.setVisibility(View.GONE);
            this.distanceAcceptButton.setVisibility(View.GONE);
            this.windCompassView.setVisibility(View.VISIBLE);
            this.angleMode = true;
            if (listener != null) {
                listener.onCancel();
            }
        }
    }

    /**
     * Same reset as goBack, but the listener is not called, so the panel is ready for a new entry.
     */
    public final void onclearButtonClick(View v) {
        this.angleEditText.setText("");
        this.speedEditText.setText("");
        this.speedInputLayout.setVisibility(View.GONE);
        this.distanceAcceptButton.setVisibility(View.GONE);
        this.windCompassView.setVisibility(View.VISIBLE);
        this.angleMode = true;
        this.distanceAcceptButton.setText("ACCEPT\nANGLE");
    }

}
