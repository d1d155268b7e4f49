/*
 * Runs a two-stage wind entry pad: the user first picks one of eight directions, then types a
 * speed, and accept passes both to listener through offsetX and offsetY. selectingDirection
 * chooses the stage. The on0..on9 handlers serve both the direction image buttons and the digit
 * buttons: in the first stage they store a fixed angle in firstOperand, and in the second they
 * append digits to secondOperand. showDirectionPad and showDigitPad swap which buttons are
 * visible. Every path that ends an entry (clear, cancel, calm, accept or a failed parse) returns
 * to the direction stage.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.mivatec.shootassist.R;

public final class WindDirectionPad extends InputPanel {

	public Activity activity;

	/**
	 * Shows label followed by the current angle or speed text; the handlers rewrite it after each
	 * change.
	 */
	public TextView windEditText;

    //north
    ImageButton nButton;
    //north-east
    ImageButton neButton;
    //north-west
    ImageButton nwButton;
    //east
    ImageButton eButton;
    //west
    ImageButton wButton;
    //south-east
    ImageButton seButton;
    //south
    ImageButton sButton;
    //south-west
    ImageButton swButton;

    /**
     * calm2Button submits a calm reading; in this class calmButton is only shown or hidden
     * together with the direction buttons.
     */
    Button calm2Button;
    ImageButton calmButton;

	Button button0;
	Button button1;
	Button button2;
	Button button3;
	Button button4;
	Button button5;
	Button button6;
	Button button7;
	Button button8;
	Button button9;
	Button dotButton;
    Button clearButton;
    Button distanceAcceptButton;
    Button backButton;

    Button clearButton2;
    Button distanceAcceptButton2;
    Button backButton2;

	BallisticModel settings;

    /**
     * True while the pad waits for a direction, false while a speed is typed; it starts true, and
     * every completed, cleared or cancelled entry sets it back.
     */
    public boolean selectingDirection = true;

	public WindDirectionPad(Context context, Activity activity) {
        super(context);
        focusedIndex = 2;
        this.activity = activity;
		settings = BallisticModel.getInstance(context);
        LayoutInflater inflater = LayoutInflater.from(this.activity);
        // Inflating with this panel as root attaches the layout's buttons to it, so the
        // findViewById calls below search that layout.
        inflater.inflate(R.layout.layout_wind_input2, this, true);
    this.windEditText = (TextView) findViewById(R.id.windEditText);

    //north
    nButton = (ImageButton) findViewById(R.id.nButton);
    //north-east
    neButton = (ImageButton) findViewById(R.id.neButton);
    //north-west
    nwButton = (ImageButton) findViewById(R.id.nwButton);
    //east
    eButton = (ImageButton) findViewById(R.id.eButton);
    //west
    wButton = (ImageButton) findViewById(R.id.wButton);
    //south-east
    seButton = (ImageButton) findViewById(R.id.seButton);
    //south
    sButton = (ImageButton) findViewById(R.id.sButton);
    //south-west
    swButton = (ImageButton) findViewById(R.id.swButton);

	// Each direction button reuses a digit handler, which in the direction stage stores the angle:
	// n 0, ne 45, nw -45, e 90, w -90, se 135, s 180, sw -135.
	nButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on8ButtonClick(v);
        }
    });

	neButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on9ButtonClick(v);
        }
    });

	nwButton.setOnClickListener(new View.OnClickListener() {
        @Override
		public void onClick(View v) {
            on7ButtonClick(v);
		}
	});

	eButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on6ButtonClick(v);
        }
    });

	wButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on4ButtonClick(v);
        }
    });

	seButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on3ButtonClick(v);
        }
    });

	sButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            on2ButtonClick(v);
        }
    });

	swButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	on1ButtonClick(v);
        }
    });

    calm2Button = (Button) findViewById(R.id.calm2Button);
	calm2Button.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // Calm zeroes both results, drops any typed text and returns to the direction stage
            // before notifying accept, so the pad is ready for the next entry.
            offsetX = 0;
            offsetY = 0;
            firstOperand = "";
            secondOperand = "";
            showDirectionPad();
            selectingDirection = true;
            label = defaultLabel;
            windEditText.setText(label);
            if (listener != null) listener.onAccept();
		}
	});

    calmButton = (ImageButton) findViewById(R.id.calmButton);

    // The digit buttons are hidden during the direction stage, but their handlers still branch on
    // selectingDirection, so a press that reaches them then sets an angle or is ignored.
    button0 = (Button) findViewById(R.id._0Button);
	button0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on0ButtonClick(v);
            }
        });
    button1 = (Button) findViewById(R.id._1Button);
	button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on1ButtonClick(v);
            }
        });
    button2 = (Button) findViewById(R.id._2Button);
	button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on2ButtonClick(v);
            }
        });
    button3 = (Button) findViewById(R.id._3Button);
	button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on3ButtonClick(v);
            }
        });
    button4 = (Button) findViewById(R.id._4Button);
	button4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on4ButtonClick(v);
            }
        });
    button5 = (Button) findViewById(R.id._5Button);
	button5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on5ButtonClick(v);
            }
        });
    button6 = (Button) findViewById(R.id._6Button);
	button6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on6ButtonClick(v);
            }
        });
    button7 = (Button) findViewById(R.id._7Button);
	button7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on7ButtonClick(v);
            }
        });
    button8 = (Button) findViewById(R.id._8Button);
	button8.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on8ButtonClick(v);
            }
        });
    button9 = (Button) findViewById(R.id._9Button);
	button9.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	on9ButtonClick(v);
            }
        });
    dotButton = (Button) findViewById(R.id._dotButton);
    dotButton.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            // The point is ignored while a direction is being chosen. Otherwise it is appended
            // only if the result still parses as a float: "12" becomes "12.", "12.5" stays as it
            // is because "12.5." fails, and an empty entry stays empty because "." alone fails.
            // "0" becomes "0.", which is the only way to type "0.5".
            if (selectingDirection == true) return;

			try {
				Float.parseFloat(secondOperand+".");
                secondOperand = secondOperand+".";
			} catch (Exception e) { }

            windEditText.setText(label + secondOperand);
		}
	});
    clearButton = (Button) findViewById(R.id.clearButton);
	clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onclearButtonClick(v);
            }
        });
    // Both accept buttons, like both clear and both back buttons below, call the same handlers, so
    // the two sets behave alike.
    distanceAcceptButton = (Button) findViewById(R.id.distanceAcceptButton);
	distanceAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onDistanceAcceptButtonClick(v);
            }
        });
    backButton = (Button) findViewById(R.id.backButton);
	backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });

    clearButton2 = (Button) findViewById(R.id.clearButton2);
    clearButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onclearButtonClick(v);
        }
    });
    distanceAcceptButton2 = (Button) findViewById(R.id.distanceAcceptButton2);
    distanceAcceptButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onDistanceAcceptButtonClick(v);
        }
    });
    backButton2 = (Button) findViewById(R.id.backButton2);
    backButton2.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            cancel();
        }
    });

        setFocusableInTouchMode(true);
        requestFocus();
        setOnKeyListener( new OnKeyListener() {
            public boolean onKey( View v, int keyCode, KeyEvent event ) {

                // Only the release of the back key is handled; it cancels the entry and consumes
                // the event.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    // cancelar
                    cancel();
                    return true;
                }
                return false;
            }
        });


	}

    /**
     * Switches to the speed stage: label becomes resultText, direction and calm buttons are hidden
     * and buttons 0 to 8 are shown. INVISIBLE keeps each button's layout space, so the grid does
     * not shift between stages.
     */
    private void showDigitPad() {
        label = resultText;
        windEditText.setText(label);

        nButton.setVisibility(INVISIBLE);
        neButton.setVisibility(INVISIBLE);
        nwButton.setVisibility(INVISIBLE);
        eButton.setVisibility(INVISIBLE);
        wButton.setVisibility(INVISIBLE);
        seButton.setVisibility(INVISIBLE);
        sButton.setVisibility(INVISIBLE);
        swButton.setVisibility(INVISIBLE);

        calmButton.setVisibility(INVISIBLE);
        calm2Button.setVisibility(INVISIBLE);

        button1.setVisibility(VISIBLE);
        button2.setVisibility(VISIBLE);
        button3.setVisibility(VISIBLE);
        button4.setVisibility(VISIBLE);
        button5.setVisibility(VISIBLE);
        button6.setVisibility(VISIBLE);
        button7.setVisibility(VISIBLE);
        button8.setVisibility(VISIBLE);
        button0.setVisibility(VISIBLE);
    }

    @Override
    public void reset() {
        this.bringToFront();
        this.setVisibility(VISIBLE);
        firstOperand = "";
        secondOperand = "";
        label = defaultLabel;
        windEditText.setText(label);
    }

    /**
     * Reverse of showDigitPad, except that label and the displayed text are left for the caller to
     * set.
     */
    public void showDirectionPad() {
        nButton.setVisibility(VISIBLE);
        neButton.setVisibility(VISIBLE);
        nwButton.setVisibility(VISIBLE);
        eButton.setVisibility(VISIBLE);
        wButton.setVisibility(VISIBLE);
        seButton.setVisibility(VISIBLE);
        sButton.setVisibility(VISIBLE);
        swButton.setVisibility(VISIBLE);

        calmButton.setVisibility(VISIBLE);
        calm2Button.setVisibility(VISIBLE);

        button1.setVisibility(INVISIBLE);
        button2.setVisibility(INVISIBLE);
        button3.setVisibility(INVISIBLE);
        button4.setVisibility(INVISIBLE);
        button5.setVisibility(INVISIBLE);
        button6.setVisibility(INVISIBLE);
        button7.setVisibility(INVISIBLE);
        button8.setVisibility(INVISIBLE);
        button0.setVisibility(INVISIBLE);
    }

    /**
     * Performs the same reset as onclearButtonClick before calling onCancel, so the panel is
     * already back in the direction stage with default text when listener reacts.
     */
    public void cancel() {
        label = defaultLabel;
        windEditText.setText(label);
        firstOperand = "";
        secondOperand = "";
        showDirectionPad();
        selectingDirection = true;
        if (listener != null) listener.onCancel();
    }

    /**
     * 0 has no direction, so it does nothing in the direction stage. In the speed stage digits
     * append unless the entry is exactly "0": "0" then "5" stays "0", while "1" then "0" gives
     * "10".
     */
    public void on0ButtonClick(View v) {
        if (selectingDirection == true ) return;
        if (!secondOperand.equals("0")) {
            secondOperand = secondOperand + "0";
            windEditText.setText(label + secondOperand);
        }
    }

    /**
     * In the direction stage this stores -135, leaves that stage and shows the digit pad;
     * showDigitPad then resets the text to resultText alone. In the speed stage it appends "1"
     * under the leading-zero rule of on0.
     */
    public void on1ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "-135";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "1";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle 180 in the direction stage, digit 2 otherwise.
     */
    public void on2ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "180";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "2";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle 135 in the direction stage, digit 3 otherwise.
     */
    public void on3ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "135";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "3";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle -90 in the direction stage, digit 4 otherwise.
     */
    public void on4ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "-90";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "4";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * 5 has no direction; in the speed stage it appends like the other digits.
     */
    public void on5ButtonClick(View v) {
        if (selectingDirection == true) return;
        if (!secondOperand.equals("0")) {
            secondOperand = secondOperand + "5";
            windEditText.setText(label + secondOperand);
        }
    }

    /**
     * Angle 90 in the direction stage, digit 6 otherwise.
     */
    public void on6ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "90";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "6";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle -45 in the direction stage, digit 7 otherwise.
     */
    public void on7ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "-45";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "7";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle 0 in the direction stage, digit 8 otherwise.
     */
    public void on8ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "0";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "8";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * Angle 45 in the direction stage, digit 9 otherwise.
     */
    public void on9ButtonClick(View v) {
        if (selectingDirection == true) {
            firstOperand = "45";
            windEditText.setText(label + firstOperand);
            selectingDirection = false;
            showDigitPad();
        } else {
            if (!secondOperand.equals("0")) {
                secondOperand = secondOperand + "9";
                windEditText.setText(label + secondOperand);
            }
        }
    }

    /**
     * In the direction stage, accept skips the choice: firstOperand stays empty, which later
     * yields offsetY 0. In the speed stage secondOperand goes through Units.parseWindSpeedToMps
     * into offsetX and the angle into offsetY; for example, se then "1", "2" gives offsetY 135. A
     * successful accept keeps both operands and the label and only returns the pad to the
     * direction stage.
     */
    public void onDistanceAcceptButtonClick(View v) {
        try {
            if (selectingDirection == true) {
                selectingDirection = false;
                label = resultText;
                showDigitPad();
            } else {
                offsetX = (float) Units.parseWindSpeedToMps(secondOperand);
                // firstOperand is empty when the direction stage was skipped through accept;
                // otherwise this class only gives it one of the eight fixed angle strings, which
                // parseFloat reads directly.
                if (firstOperand.isEmpty())
                    offsetY = 0;
                else
                    offsetY = Float.parseFloat(firstOperand);
                showDirectionPad();
                selectingDirection = true;
                if (listener != null) listener.onAccept();
            }
        } catch (Exception e) {
            showDirectionPad();
            selectingDirection = true;
            if (listener != null) listener.onCancel();
        }
    }

    /**
     * Clears both operands and the label and returns to the direction stage without notifying
     * listener, so the panel stays open for a new entry.
     */
    public void onclearButtonClick(View v) {
        label = defaultLabel;
        windEditText.setText(label);
        firstOperand = "";
        secondOperand = "";
        showDirectionPad();
        selectingDirection = true;
    }
}
