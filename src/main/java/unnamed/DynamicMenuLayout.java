/*
 * Builds the settings menu shown over the dynamic overlay screen and connects its controls to the
 * shared BallisticModel settings and to the owning DynamicActivity. The constructor inflates the
 * menu layout into this view, looks up its panels and widgets, and sets each widget's starting
 * state from dynamicSettings, staticSettings, rangefinderState or the model itself. Only then does
 * it attach the listeners, so starting values do not fire them. Many handlers write one settings
 * field and ask activity.reticle to redraw; some also save settings to file, re-register the
 * compass sensors, or add and remove the camera preview. The main panel opens sub-panels by hiding
 * itself, and while the superposition panel is visible, drag and pinch gestures move and resize
 * the overlay.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.mivatec.shootassist.DynamicActivity;
import com.mivatec.shootassist.R;
import com.mivatec.shootassist.SearchableSpinner.SearchableSpinner;

import java.util.Locale;

/**
 * Inflates its children into itself, so findViewById on this view reaches every widget of the menu
 * layout; it also consumes every touch event that reaches it.
 */
public final class DynamicMenuLayout extends FrameLayout 
{
	/**
	 * Maps a one-finger drag onto the overlay position while the superposition panel is open.
	 * Horizontal motion changes overlaySettings.offsetY and vertical motion changes
	 * overlaySettings.gravity, each scaled down, and every callback redraws the reticle trail so
	 * the overlay follows the finger.
	 */
	final class GridScrollListener extends GestureDetector.SimpleOnGestureListener {
		private GridScrollListener() { }

		@Override
		public boolean onScroll(MotionEvent event1, MotionEvent event2, float dX, float dY) {
			// Only a fifth of the finger travel reaches the settings, which allows fine
			// positioning: a 50 pixel drag moves the stored value by 10.
			final float scrollFactor = 0.2f;
			// GestureDetector reports distances as previous minus current position, so dragging
			// right gives a negative dX and subtracting it raises offsetY; a dX of -50 adds 10.
			// The right arrow button also raises offsetY, so drag and button agree in direction.
			overlaySettings.offsetY -= dX * scrollFactor;
			// The vertical axis follows the same sign rule: dragging down gives a negative dY and
			// raises gravity, matching the down button, which increments gravity.
			overlaySettings.gravity -= dY * scrollFactor;
			DynamicMenuLayout.this.activity.reticle.drawTrail();
			return true;
		}
	}

	/**
	 * Resizes the overlay text with a two-finger pinch while the superposition panel is open,
	 * multiplying overlaySettings.textSize by each reported scale step and redrawing.
	 */
	final class ZoomScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
		private ZoomScaleListener() { }

		@Override
		public boolean onScale(ScaleGestureDetector d) {
			// Each step is clamped to between 0.5 and 2.0, so a single jumpy event can at most
			// halve or double the size; a reported factor of 3.0 is used as 2.0.
			float factor = Math.max(0.5f, Math.min(d.getScaleFactor(), 2.0f));
			// Steps compound: with textSize 30, two steps of 1.1 give 33 and then 36.3. No overall
			// minimum or maximum is applied to textSize here.
			overlaySettings.textSize = overlaySettings.textSize * factor;
			DynamicMenuLayout.this.activity.reticle.drawTrail();
			return true;
		}
	}

	/**
	 * Both detectors are fed only from onTouchEvent, and only while controlsLayout1 is visible.
	 */
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	public final String logTag = "DynamicMenuView";
	/**
	 * Holds either the empty string or "floatingDashesParams". The second value is set by the five
	 * per-dash parameter buttons and makes the size, stroke, text-size and dash-type controls edit
	 * the per-dash arrays at floatingDashIndex instead of the global overlay values.
	 */
	public String menuMode = "";

	public View menuTopBorder;
	public ScrollView menuScroll;
	Button exitButton;
	public BallisticModel settings;
	public LinearLayout mainPanel;
	public DynamicActivity activity;
	public ViewGroup controlsLayout1;
	public ViewGroup controlsLayout2;
	public ViewGroup controlsLayout3;
	public ViewGroup controlsLayout5;
	public ViewGroup colorsLayout;
	public ViewGroup floatingDashesLayout;
	public ViewGroup floatingDashLayout;
	public ViewGroup orientationLayout;
	/**
	 * Taken from settings.staticSettings in the constructor; the magnification dialog reaches
	 * these values through settings.staticSettings and the calibration dialog through this field.
	 */
	public ReticleSettings reticleState;
	public SearchableSpinner reticleSpinner;

	/**
	 * Taken from settings.dynamicSettings in the constructor; handlers write through either name.
	 */
	AssistSettings overlaySettings;
	Button controlColorButton;
	Button controlGridButton;
	Button controlCameraButton;
	Button controlOtherButton;
	Button superpositionButton;
	ColorPickerView backgroundColorPicker;
	ColorPickerView reticleColorPicker;
	ColorPickerView markerColorPicker;
	RadioGroup floatingDashTypeGroup;
	/**
	 * These switch fields are assigned by bindControls, not directly by the constructor, so
	 * bindControls must run before any listener is attached to them.
	 */
	public Switch showTargetSwitch;
	public Switch lockCenterSwitch;
	public Switch lockHorizonSwitch;
	public Switch lockRollSwitch;
	public Switch showDistanceSwitch;
	public Switch showGridSwitch;
	public Switch showCameraSwitch;
	public Switch tiltSwitch;
	public Switch showDash1Switch;
	public Switch showDash2Switch;
	public Switch showDash3Switch;
	public Switch showDash4Switch;
	public Switch showDash5Switch;
	Context context;
	/**
	 * Index from 0 to 4 into the per-dash arrays stepOffsets, stepWidths, stepScales and
	 * stepHeights; set by the per-dash parameter buttons.
	 */
	public int floatingDashIndex;

	public DynamicMenuLayout(Context context, DynamicActivity dynamicActivity) {
		super(context);
		this.floatingDashIndex = 0;
		this.context = context;
		this.settings = BallisticModel.getInstance(context);
		this.overlaySettings = settings.dynamicSettings;
		this.reticleState = settings.staticSettings;
		this.activity = dynamicActivity;
		// Created before inflation; they hold no view references and receive events only from
		// onTouchEvent.
		scaleDetector = new ScaleGestureDetector(context, new ZoomScaleListener());
		gestureDetector = new GestureDetector(context, new GridScrollListener());
		LayoutInflater inflater = LayoutInflater.from(dynamicActivity);
		// Attaching with attachToRoot true makes the layout's views children of this FrameLayout,
		// which is why findViewById is called on this view rather than on a returned one.
		inflater.inflate(R.layout.layout_dynamic_menu, this, true);

		this.menuTopBorder = findViewById(R.id.menuTopBorder);
		this.menuScroll = (ScrollView) findViewById(R.id.menu_scroll);
		this.mainPanel = (LinearLayout) findViewById(R.id.main_panel);
		this.controlsLayout1 = (ViewGroup) findViewById(R.id.contolsLayout1);
		this.controlsLayout2 = (ViewGroup) findViewById(R.id.contolsLayout2);
		this.controlsLayout3 = (ViewGroup) findViewById(R.id.contolsLayout3);
		this.colorsLayout = (ViewGroup) findViewById(R.id.colorsLayout);
		this.controlsLayout5 = (ViewGroup) findViewById(R.id.contolsLayout5);
		this.orientationLayout = (ViewGroup) findViewById(R.id.orientationMenu);
		this.floatingDashesLayout = (ViewGroup) findViewById(R.id.floatingDashesLayout);
		this.floatingDashLayout = (ViewGroup) findViewById(R.id.floatingDashLayout);

		// Every sub-panel starts hidden so only the main panel shows; floatingDashesLayout and
		// floatingDashLayout are not set here and keep the visibility given in the layout file.
		this.controlsLayout1.setVisibility(View.GONE);
		this.controlsLayout2.setVisibility(View.GONE);
		this.controlsLayout3.setVisibility(View.GONE);
		this.controlsLayout5.setVisibility(View.GONE);
		this.colorsLayout.setVisibility(View.GONE);
		this.orientationLayout.setVisibility(View.GONE);
		// The three colour pickers are built in code and titled from string resources; they are
		// added to colorsLayout in the order background, reticle, marker, which is the order they
		// appear in.
		reticleColorPicker = new ColorPickerView(this.context, this.activity);
		reticleColorPicker.title.setText(activity.getString(R.string.dynamic_menu_colors_reticle));
		backgroundColorPicker = new ColorPickerView(this.context, this.activity);
		backgroundColorPicker.title.setText(activity.getString(R.string.dynamic_menu_colors_background));
		markerColorPicker = new ColorPickerView(this.context, this.activity);
		markerColorPicker.title.setText(activity.getString(R.string.dynamic_menu_colors_floating_markers));
		this.colorsLayout.addView(backgroundColorPicker);
		this.colorsLayout.addView(reticleColorPicker);
		this.colorsLayout.addView(markerColorPicker);

		// Must come before the listener setup further down, because it assigns the switch and
		// spinner fields those listeners are attached to. Since no listeners exist yet, its
		// setChecked calls only set the initial state here.
		bindControls();
		
		superpositionButton = (Button) findViewById(R.id.reticleSuperpositionButton);
		// Opens the superposition panel: it brings controlsLayout1 to the front, hides the main
		// panel, scroll view and top border, and asks the activity for the full-screen layout.
		// While controlsLayout1 is visible, onTouchEvent routes touches to the drag and pinch
		// detectors.
		superpositionButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.controlsLayout1.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.controlsLayout1.bringToFront();
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.layoutFullScreen();
				DynamicMenuLayout.this.menuScroll.setVisibility(View.GONE);
				DynamicMenuLayout.this.menuTopBorder.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.reticle.centerRatio = -1.0f;
			}
		});

		controlGridButton = (Button) findViewById(R.id.controlGrid2Button);
		// The grid, camera, other, colour and orientation buttons follow one pattern: show one
		// sub-panel, hide the main panel and ask the activity for the menu-panel layout.
		controlGridButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DynamicMenuLayout.this.controlsLayout2.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.layoutMenuPanel();
			}
		});

		controlCameraButton = (Button) findViewById(R.id.controlCameraButton);
		controlCameraButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DynamicMenuLayout.this.controlsLayout3.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.layoutMenuPanel();
			}
		});

		controlOtherButton = (Button) findViewById(R.id.controlOtherButton);
		controlOtherButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.controlsLayout5.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.layoutMenuPanel();
			}
		});

		controlColorButton = (Button) findViewById(R.id.controlColorButton);
		controlColorButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.colorsLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
				DynamicMenuLayout.this.activity.layoutMenuPanel();
			}
		});

		Button controlsOrientationButton = (Button) findViewById(R.id.controlOrientationButton);
		controlsOrientationButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Here layoutMenuPanel is called before the panel is shown rather than after.
				DynamicMenuLayout.this.activity.layoutMenuPanel();
				DynamicMenuLayout.this.orientationLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.mainPanel.setVisibility(View.GONE);
			}
		});

		// Closes the whole activity, not only the menu.
		exitButton = (Button) findViewById(R.id.exitButton);
		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.activity.finish();
			}
		});

		// Opens a small dialog for the two linked staticSettings values, magnification and
		// distance. The menu panel is hidden first so the dialog sits over the overlay. Edits are
		// applied when the keyboard action fires, and staticSettings is written to file when the
		// dialog is dismissed.
		findViewById(R.id.magnificationButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(final View arg0) {
				DynamicMenuLayout.this.activity.hideMenuPanel();
				LayoutInflater factory = DynamicMenuLayout.this.activity.getLayoutInflater();
				// Inflated without a parent, because the dialog takes ownership of it through
				// setContentView.
				final View layout = factory.inflate(R.layout.dialog_magnification_menu, null);
				final Dialog dialog = new Dialog(DynamicMenuLayout.this.activity, R.style.CustomDialog);
				dialog.setContentView(layout);
				// Touching outside closes the dialog, and that dismissal still triggers the save
				// registered below.
				dialog.setCanceledOnTouchOutside(true);
				// Despite its name, magnificationEdit shows and edits staticSettings.distance,
				// while rcEdit shows and edits staticSettings.magnification.
				final EditText rcEdit = (EditText) layout.findViewById(R.id.dialog_calibration_menu_rcEditText);
				final EditText magnificationEdit = (EditText) layout.findViewById(R.id.dialog_calibration_menu_magnificationEditText);
				rcEdit.setText(Float.toString(DynamicMenuLayout.this.settings.staticSettings.magnification));
				magnificationEdit.setText(Units.flexFormat.format(DynamicMenuLayout.this.settings.staticSettings.distance));
				rcEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// Accepts the keyboard's Search or Done action, or a hardware Enter
						// key-down; any other editor action leaves the settings untouched.
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
								|| actionId == EditorInfo.IME_ACTION_DONE 
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							// Shift+Enter is ignored, so it does not commit the value.
							if (event == null || !event.isShiftPressed())
							{
								try 
								{
									// A parse failure throws into the empty catch, leaving
									// magnification and distance unchanged and the text as typed.
									DynamicMenuLayout.this.settings.staticSettings.magnification = Float.parseFloat(rcEdit.getText().toString());
									// With isoValue 0, distance is derived from magnification: yaw
									// 100 and magnification 4 give distance 25, which is written
									// into the other field. With any other isoValue only
									// magnification changes. The division is floating point, so an
									// entry of 0 yields an infinite distance rather than an
									// exception.
									if (DynamicMenuLayout.this.settings.rangefinderState.isoValue == 0) 
									{
										DynamicMenuLayout.this.settings.staticSettings.distance = DynamicMenuLayout.this.settings.rangefinderState.yaw / DynamicMenuLayout.this.settings.staticSettings.magnification;
										magnificationEdit.setText(Units.flexFormat.format(DynamicMenuLayout.this.settings.staticSettings.distance));
									}
								}
								catch (Exception ex) { }
							}

						}
						// Returning false leaves the event unconsumed, so the keyboard still
						// performs its default action, such as closing on Done.
						return false;
					}
				});
				magnificationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
								|| actionId == EditorInfo.IME_ACTION_DONE 
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							if (event == null || !event.isShiftPressed())
							{
								try 
								{
									// This is the reverse direction: with isoValue 0,
									// magnification becomes yaw / distance, so yaw 100 and
									// distance 50 give 2.0. The result is passed through
									// MathUtils.round with 5 before it is shown in rcEdit.
									DynamicMenuLayout.this.settings.staticSettings.distance = Double.parseDouble(magnificationEdit.getText().toString());
									if (DynamicMenuLayout.this.settings.rangefinderState.isoValue == 0) {
										DynamicMenuLayout.this.settings.staticSettings.magnification = (float) (DynamicMenuLayout.this.settings.rangefinderState.yaw / DynamicMenuLayout.this.settings.staticSettings.distance);
										DynamicMenuLayout.this.settings.staticSettings.magnification = MathUtils.round(DynamicMenuLayout.this.settings.staticSettings.magnification, 5);
										rcEdit.setText(Float.toString(DynamicMenuLayout.this.settings.staticSettings.magnification));
									} else if (DynamicMenuLayout.this.settings.rangefinderState.isoValue == 1) {
										// With isoValue 1, magnification is kept and exposureTime
										// is recomputed instead: exposureBias 2, yaw 100 and
										// distance 50 give 4.0. Other isoValue values change only
										// distance.
										DynamicMenuLayout.this.settings.rangefinderState.exposureTime = (float) (DynamicMenuLayout.this.settings.rangefinderState.exposureBias * DynamicMenuLayout.this.settings.rangefinderState.yaw / DynamicMenuLayout.this.settings.staticSettings.distance);
									}
								}
								catch (Exception ex) { }
							}

						}
						return false;
					}
				});
				// Saving happens once, on dismiss, so every value committed with the keyboard
				// while the dialog was open is persisted together; the calibration dialog below
				// registers no such listener.
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface arg0) 
					{
						DynamicMenuLayout.this.settings.saveSettingsToFile2(DynamicMenuLayout.this.settings.staticSettings, ".static");
					}
				});
				// The dialog is not kept in a field; closing it is left to the user.
				dialog.show();
			}
		});

		((Button) findViewById(R.id.zoomPlusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The zoom buttons work only while a camera preview exists. The value adjustZoom
				// returns after a one-step change is stored in offsetX.
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.overlaySettings.offsetX = DynamicMenuLayout.this.activity.zoomOverlay.adjustZoom(1);
			}
		});

		((Button) findViewById(R.id.zoomMinusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.overlaySettings.offsetX = DynamicMenuLayout.this.activity.zoomOverlay.adjustZoom(-1);
			}
		});

		((Button) findViewById(R.id.gridPlusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The grid size buttons change the dynamic offset through the model in half-unit
				// steps, then redraw.
				DynamicMenuLayout.this.settings.addDynamicOffset(0.5f);
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.gridMinusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.settings.addDynamicOffset(-0.5f);
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.gridUpButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// The four arrow buttons move the overlay one unit per press: up and down change
				// gravity, left and right change offsetY, and each press redraws.
				DynamicMenuLayout.this.overlaySettings.gravity--;
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.gridDownButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.overlaySettings.gravity++;
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.gridLeftButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.overlaySettings.offsetY--;
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.gridRightButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.overlaySettings.offsetY++;
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((Button) findViewById(R.id.calibrationAdditionalOptionsButton)).setOnClickListener(new View.OnClickListener() {
			// Opens the calibration dialog next to the pressed button. It edits magnification and
			// distance like the magnification dialog, plus dotSize, dashLength and two flags, and
			// offers center, focus and full reset actions. Every change goes straight into the
			// settings objects.
			public void onClick(View arg0) {
				
				LayoutInflater factory = DynamicMenuLayout.this.activity.getLayoutInflater();
				final View layout = factory.inflate(R.layout.dialog_calibration_menu, null);
				final Dialog dialog = new Dialog(DynamicMenuLayout.this.activity, R.style.CustomDialog);
				dialog.setContentView(layout);
				dialog.setCanceledOnTouchOutside(true);
				Button centerReticleButton = (Button) layout.findViewById(R.id.dialog_calibration_menu_centerReticleButton);
				Button makeFocusDialogButton = (Button) layout.findViewById(R.id.dialog_calibration_menu_makeFocusButton);
				Button resetReticleButton = (Button) layout.findViewById(R.id.dialog_calibration_menu_resetReticleButton);
				final Switch calibrationCircleSwitch = (Switch) layout.findViewById(R.id.dialog_calibration_menu_calibrationCircleSwitch);
				final Switch calibrationDashSwitch = (Switch) layout.findViewById(R.id.dialog_calibration_menu_calibrationDashSwitch);
				final EditText rcEdit = (EditText) layout.findViewById(R.id.dialog_calibration_menu_rcEditText);
				final EditText magnificationEdit = (EditText) layout.findViewById(R.id.dialog_calibration_menu_magnificationEditText);
				final EditText moaEdit = (EditText) layout.findViewById(R.id.dynamic_menu_moaEditText);
				final EditText calibrationCircleEdit = (EditText) layout.findViewById(R.id.dynamic_menu_calibrationCircleEditText);
				// The fields start from current values: calibrationCircleSwitch reflects
				// autoCapture, calibrationDashSwitch reflects showHints, and moaEdit and
				// calibrationCircleEdit hold dotSize and dashLength.
				rcEdit.setText(Float.toString(reticleState.magnification));
				magnificationEdit.setText(Units.flexFormat.format(reticleState.distance));
				moaEdit.setText(Float.toString(overlaySettings.dotSize));
				calibrationCircleEdit.setText(Float.toString(overlaySettings.dashLength));
				calibrationCircleSwitch.setChecked(overlaySettings.autoCapture);
				calibrationDashSwitch.setChecked(overlaySettings.showHints);
				
				centerReticleButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Centering only zeroes the two position offsets; size, zoom and colours
						// stay as they are.
						overlaySettings.offsetY = 0;
						overlaySettings.gravity = 0;
						activity.reticle.drawTrail();
					}
				});

				makeFocusDialogButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Focusing needs a running camera preview; with none, the press does
						// nothing.
						if(activity.zoomOverlay != null)
							activity.zoomOverlay.triggerAutoFocus();
					}
				});
				
				resetReticleButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View arg0) {
						// Restores a fixed set of overlay defaults: position and offsetX 0,
						// magnification 1, textSize 30, dotSize 12.8, opaque black text, grid and
						// frame shown, and hints, center lock and horizon flip off. Fields not
						// listed here, such as lineColor, keep their values.
						settings.dynamicSettings.offsetY = 0;
						settings.dynamicSettings.gravity = 0;
						settings.staticSettings.magnification = 1;
						settings.dynamicSettings.textSize = 30;
						settings.dynamicSettings.offsetX = 0;
						settings.dynamicSettings.showGrid = true;
						settings.dynamicSettings.showFrame = true;
						settings.dynamicSettings.showHints = false;
						settings.dynamicSettings.showCenter = false;
						settings.dynamicSettings.flipHorizontal = false;
						settings.dynamicSettings.dotSize = 12.8f;
						settings.dynamicSettings.textColor = 0xff000000;
						// applyZoomAndOrientation runs first so the activity picks up the reset
						// values, then bindControls re-reads the switch states. Listeners are
						// attached by now, so each switch whose state differs fires its listener
						// and writes the same value back.
						activity.applyZoomAndOrientation();
						bindControls();
						activity.reticle.drawTrail();
					}
				});
				
				// The two flags change as soon as their switch changes; no redraw is requested.
				calibrationDashSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						overlaySettings.showHints = buttonView.isChecked();
					}
				});
				
				calibrationCircleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
						overlaySettings.autoCapture = buttonView.isChecked();
					}
				});
				
				// Uses the same commit rule and isoValue 0 link as the magnification dialog,
				// writing magnification through reticleState and distance through
				// settings.staticSettings.
				rcEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
								|| actionId == EditorInfo.IME_ACTION_DONE 
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
							if (event == null || !event.isShiftPressed()) {
								try {
									reticleState.magnification = Float.parseFloat(rcEdit.getText().toString());
									if(settings.rangefinderState.isoValue == 0)
									{
										settings.staticSettings.distance = settings.rangefinderState.yaw / reticleState.magnification;
										magnificationEdit.setText(Units.flexFormat.format(settings.staticSettings.distance));
									}
									
								} catch (Exception ex) { }
							}
						}
						return false;
					}
				});
				// Applies the reverse link as in the magnification dialog: isoValue 0 derives
				// magnification from distance, and isoValue 1 recomputes exposureTime.
				magnificationEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
								|| actionId == EditorInfo.IME_ACTION_DONE 
								|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							if (event == null || !event.isShiftPressed()) {
								try 
								{
									settings.staticSettings.distance = Double.parseDouble(magnificationEdit.getText().toString());
									if(settings.rangefinderState.isoValue == 0)
									{
										reticleState.magnification = (float)(settings.rangefinderState.yaw / settings.staticSettings.distance);
										reticleState.magnification = MathUtils.round(reticleState.magnification, 5);
										rcEdit.setText(Float.toString(reticleState.magnification));
									}
									else if(settings.rangefinderState.isoValue == 1)
									{
										settings.rangefinderState.exposureTime = (float)(settings.rangefinderState.exposureBias * settings.rangefinderState.yaw / settings.staticSettings.distance);
									}								
								}
								catch (Exception ex) { }
							}

						}
						return false;
					}
				});
				// Stores the typed number as overlaySettings.dotSize; beyond the parse there is no
				// range check, so a negative number is stored as given.
				moaEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_ACTION_DONE 
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							if (event == null || !event.isShiftPressed()) {
								try 
								{
									overlaySettings.dotSize = Float.parseFloat(moaEdit.getText().toString());
								}
								catch (Exception ex) { }
							}
						}
						return false;
					}
				});
				// Same pattern for dashLength.
				calibrationCircleEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						if (actionId == EditorInfo.IME_ACTION_SEARCH 
						|| actionId == EditorInfo.IME_ACTION_DONE 
						|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
						{
							if (event == null || !event.isShiftPressed()) {
								try 
								{
									overlaySettings.dashLength = Float.parseFloat(calibrationCircleEdit.getText().toString());
								}
								catch (Exception ex) { }
							}
						}
						return false;
					}
				});
				// The dialog is placed without dimming the screen behind it, so the overlay stays
				// visible during calibration.
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();
				window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
				wlp.gravity = Gravity.TOP | Gravity.LEFT;
				// The dim flag is cleared both on the window and in the params object that
				// setAttributes applies next, so re-applying the params does not bring it back.
				wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
				// With top-left gravity, x and y are offsets from the window's top-left corner.
				// They come from the pressed button's left and bottom edges within its parent,
				// plus 10: a button at x 40 with bottom 200 places the dialog at 50, 210.
				wlp.x = ((int)arg0.getX()) + 10; //x position
				wlp.y = arg0.getBottom() + 10; //y position
				window.setAttributes(wlp);
				dialog.show();

			}

		});

		findViewById(R.id.calibrateButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// One button both starts and finishes compass calibration, chosen by
				// SensorCompass.calibrationIdle, so it acts as a toggle.
				if (SensorCompass.calibrationIdle) 
					SensorCompass.startCalibration();
				else 
					SensorCompass.finishCalibration();
			}
		});

		findViewById(R.id.calibrateRollButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// These two buttons only clear SensorCompass flags: gyroDirty for roll and
				// accelDirty for pitch.
				SensorCompass.gyroDirty = false;
			}
		});

		findViewById(R.id.calibratePitchButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SensorCompass.accelDirty = false;
			}
		});

		((Button) findViewById(R.id.lockFocusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Each camera control below checks zoomOverlay first, since the preview exists
				// only while the camera switch is on.
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.enableAutoFocus();
			}
		});

		((Button) findViewById(R.id.unlockFocusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.enableContinuousFocus();
			}
		});

		((Button) findViewById(R.id.makeFocusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.triggerAutoFocus();
			}
		});

		((Button) findViewById(R.id.lockExposureButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.lockAutoExposure();
			}
		});

		((Button) findViewById(R.id.unlockExposureButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.unlockAutoExposure();
			}
		});

		((Button) findViewById(R.id.exposurePlusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.adjustExposure(1);
			}
		});

		((Button) findViewById(R.id.exposureMinusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.adjustExposure(-1);
			}
		});

		((Button) findViewById(R.id.exposureZeroButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Sets exposure compensation back to 0 rather than stepping it.
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.setExposureCompensation(0);
			}
		});

		((Button) findViewById(R.id.floatingDashesSettingsButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Swaps the grid sub-panel for the list of five floating dashes.
				DynamicMenuLayout.this.controlsLayout2.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.VISIBLE);
			}
		});

		((Button) findViewById(R.id.floatingDashSettingsButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// Opens the single-dash editor for the global marker and shows
				// overlaySettings.mode in the type radio group; menuMode is not changed here.
				DynamicMenuLayout.this.controlsLayout2.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.mode);
			}
		});

		((Button) findViewById(R.id.floatingDashesMenu_params1Button)).setOnClickListener(new View.OnClickListener() {
			// Each of the five parameter buttons opens the same single-dash editor in per-dash
			// mode: it sets menuMode and the dash index, 0 to 4, and shows that dash's stored type
			// from stepOffsets.
			public void onClick(View arg0) {
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.menuMode = "floatingDashesParams";
				DynamicMenuLayout.this.floatingDashIndex = 0;
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex]);				
			}
		});
		
		((Button) findViewById(R.id.floatingDashesMenu_params2Button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.menuMode = "floatingDashesParams";
				DynamicMenuLayout.this.floatingDashIndex = 1;
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex]);				
			}
		});
		
		((Button) findViewById(R.id.floatingDashesMenu_params3Button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.menuMode = "floatingDashesParams";
				DynamicMenuLayout.this.floatingDashIndex = 2;
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex]);				
				
			}
		});

		((Button) findViewById(R.id.floatingDashesMenu_params4Button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.menuMode = "floatingDashesParams";
				DynamicMenuLayout.this.floatingDashIndex = 3;
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex]);				
			}
		});
		
		((Button) findViewById(R.id.floatingDashesMenu_params5Button)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				DynamicMenuLayout.this.floatingDashesLayout.setVisibility(View.GONE);
				DynamicMenuLayout.this.floatingDashLayout.setVisibility(View.VISIBLE);
				DynamicMenuLayout.this.menuMode = "floatingDashesParams";
				DynamicMenuLayout.this.floatingDashIndex = 4;
				DynamicMenuLayout.this.setFloatingDashView(DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex]);				
			}
		});

		((Button) findViewById(R.id.distanceScalePlusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Steps the distance scale by settings.stepSmall with no bound in either
				// direction, then passes it through MathUtils.round with 2.
				DynamicMenuLayout.this.overlaySettings.scale += DynamicMenuLayout.this.settings.stepSmall;
				DynamicMenuLayout.this.overlaySettings.scale = MathUtils.round(DynamicMenuLayout.this.overlaySettings.scale, 2);
			}
		});

		((Button) findViewById(R.id.distanceScaleMinusButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DynamicMenuLayout.this.overlaySettings.scale -= DynamicMenuLayout.this.settings.stepSmall;
				DynamicMenuLayout.this.overlaySettings.scale = MathUtils.round(DynamicMenuLayout.this.overlaySettings.scale, 2);
			}
		});

		((Button) findViewById(R.id.distanceScaleZeroButton)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Resets the scale; the reticle spinner also sets it to 0 when a different reticle
				// is picked.
				DynamicMenuLayout.this.overlaySettings.scale = 0.0f;
			}
		});

		// The switch names do not match the fields they drive. Target writes showGrid, distance
		// writes showDebug and grid writes showLabels. bindControls must read the same fields
		// back.
		showTargetSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.showGrid = buttonView.isChecked();
			}
		});

		// Lock center and tilt exclude each other. Checking this switch sets showCenter, clears
		// mirrored and unchecks tiltSwitch, whose listener then clears mirrored again. Unchecking
		// it only clears showCenter.
		lockCenterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (buttonView.isChecked()) {
					DynamicMenuLayout.this.overlaySettings.showCenter = true;
					DynamicMenuLayout.this.overlaySettings.mirrored = false;
					DynamicMenuLayout.this.tiltSwitch.setChecked(false);
				}
				else
					DynamicMenuLayout.this.overlaySettings.showCenter = false;
			}
		});

		// Lock horizon and lock roll exclude each other in the same way, through flipHorizontal
		// and showTimestamp; only the roll listener requests a redraw.
		lockHorizonSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (buttonView.isChecked()) {
					DynamicMenuLayout.this.overlaySettings.flipHorizontal = true;
					DynamicMenuLayout.this.overlaySettings.showTimestamp = false;
					DynamicMenuLayout.this.lockRollSwitch.setChecked(false);
				}
				else
					DynamicMenuLayout.this.overlaySettings.flipHorizontal = false;
			}
		});

		// Checking roll sets showTimestamp, clears flipHorizontal and unchecks lockHorizonSwitch;
		// the redraw at the end runs in both branches.
		lockRollSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (buttonView.isChecked()) {
					DynamicMenuLayout.this.overlaySettings.flipHorizontal = false;
					DynamicMenuLayout.this.overlaySettings.showTimestamp = true;
					DynamicMenuLayout.this.lockHorizonSwitch.setChecked(false);
				}
				else
					DynamicMenuLayout.this.overlaySettings.showTimestamp = false;

				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		showDistanceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.showDebug = buttonView.isChecked();
			}
		});

		showGridSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.showLabels = buttonView.isChecked();
			}
		});

		// Adds or removes the camera preview behind the overlay and switches how the reticle
		// clears its background. Failures are logged and leave dynamicSettings.enabled at its
		// previous value, because it is written only as the last step of each branch.
		showCameraSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton v, boolean checked) {
				if (v.isChecked()) {
					try {
						// A new CameraPreview is created on each check; the activity's zoomOverlay
						// then refers to it, and that is the field the zoom, focus and exposure
						// buttons test for null.
						DynamicMenuLayout.this.activity.zoomOverlay = new CameraPreview(DynamicMenuLayout.this.activity.getApplicationContext(), DynamicMenuLayout.this.activity, true, "");
						// The values -1, -1 and 17 are MATCH_PARENT width, MATCH_PARENT height and
						// Gravity.CENTER, so the preview fills the root layout.
						FrameLayout.LayoutParams cameraFullScreenParams = new FrameLayout.LayoutParams(-1, -1, 17);
						// Index 0 puts the preview beneath every other child of the root layout,
						// so the overlay and menu draw on top of it.
						DynamicMenuLayout.this.activity.rootLayout.addView(DynamicMenuLayout.this.activity.zoomOverlay, 0, cameraFullScreenParams);
						DynamicMenuLayout.this.activity.layoutMenuPanel();
						DynamicMenuLayout.this.activity.reticle.clearPaint = new Paint();
						// In camera mode the reticle's clear paint uses PorterDuff CLEAR, which
						// erases to transparent and lets the preview show through.
						DynamicMenuLayout.this.activity.reticle.clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
						DynamicMenuLayout.this.activity.reticle.drawTrail();
						DynamicMenuLayout.this.settings.dynamicSettings.enabled = true;
					}
					catch (Exception ex) {
						LogHelper.logException(ex);
					}
				} else {
					try {
						// Without the camera, clearPaint becomes an ordinary paint in the
						// background lineColor, so clearing paints the chosen background colour.
						DynamicMenuLayout.this.activity.rootLayout.removeView(DynamicMenuLayout.this.activity.zoomOverlay);
						DynamicMenuLayout.this.activity.zoomOverlay = null;
						DynamicMenuLayout.this.activity.reticle.clearPaint = new Paint();
						DynamicMenuLayout.this.activity.reticle.clearPaint.setColor(DynamicMenuLayout.this.overlaySettings.lineColor);
						DynamicMenuLayout.this.activity.reticle.drawTrail();
						DynamicMenuLayout.this.settings.dynamicSettings.enabled = false;
					}
					catch (Exception ex) {
						LogHelper.logException(ex);
					}
				}

			}

		});

		// Checking tilt sets mirrored, clears showCenter and unchecks lockCenterSwitch, so the two
		// switches cannot both stay on.
		tiltSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				if (buttonView.isChecked()) {
					DynamicMenuLayout.this.overlaySettings.mirrored = true;
					DynamicMenuLayout.this.overlaySettings.showCenter = false;
					DynamicMenuLayout.this.lockCenterSwitch.setChecked(false);
				}
				else
					DynamicMenuLayout.this.overlaySettings.mirrored = false;

			}
		});

		// Each of the five dash switches enables one entry of enabledSteps, index 0 to 4, without
		// a redraw.
		showDash1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.enabledSteps[0] = buttonView.isChecked();
			}
		});

		showDash2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.enabledSteps[1] = buttonView.isChecked();
			}
		});

		showDash3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.enabledSteps[2] = buttonView.isChecked();
			}
		});

		showDash4Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.enabledSteps[3] = buttonView.isChecked();
			}
		});

		showDash5Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				DynamicMenuLayout.this.overlaySettings.enabledSteps[4] = buttonView.isChecked();
			}
		});

		// Picking a reticle in the spinner makes it active and rebuilds the distance,
		// magnification and exposure values from rangefinderState.
		reticleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				LogHelper.logMessage(DynamicMenuLayout.this.logTag, "reticleSpinner.onItemSelected()");
				NameRankPair newReticleInfo = DynamicMenuLayout.this.settings.reticleEntries.get(position);
				// An entry matches the current reticle when both its name and its rank equal
				// reticleName and lineWidth. A matching selection, such as the one bindControls
				// makes when it restores the current reticle, returns before anything is reset.
				if (newReticleInfo.name.equals(DynamicMenuLayout.this.reticleState.reticleName) && newReticleInfo.rank == DynamicMenuLayout.this.reticleState.lineWidth) {
					LogHelper.logMessage(DynamicMenuLayout.this.logTag, "reticleSpinner.onItemSelected() : reticles are same, return");
					return;
				}

				NameRankPair pair = (NameRankPair) DynamicMenuLayout.this.reticleSpinner.getSelectedItem();
				LogHelper.logMessage(DynamicMenuLayout.this.logTag, String.format("reticleSpinner.onItemSelected(), selected reticle, name = %s, type = %d", pair.name, pair.rank));
				LogHelper.logMessage(DynamicMenuLayout.this.logTag, String.format("reticleSpinner.onItemSelected(), reticle in view, name = %s, type = %d", DynamicMenuLayout.this.reticleState.reticleName, DynamicMenuLayout.this.reticleState.lineWidth));
				if (!pair.name.equals(DynamicMenuLayout.this.reticleState.reticleName) || pair.rank != DynamicMenuLayout.this.reticleState.lineWidth) {
					// Switching reticle resets scale to 0 and distance to
					// rangefinderState.roll. The derived values are then rebuilt from
					// that distance. With isoValue 0, magnification = yaw / distance, for example
					// yaw 100 and distance 50 give 2.0, and exposureTime takes exposureBias
					// unchanged.
					DynamicMenuLayout.this.settings.setActiveReticle2(pair);
					DynamicMenuLayout.this.overlaySettings.scale = 0.0f;
					DynamicMenuLayout.this.settings.staticSettings.distance = DynamicMenuLayout.this.settings.rangefinderState.roll;
					if (DynamicMenuLayout.this.settings.rangefinderState.isoValue == 0) {
						DynamicMenuLayout.this.reticleState.magnification = (float) (DynamicMenuLayout.this.settings.rangefinderState.yaw / DynamicMenuLayout.this.settings.staticSettings.distance);
						DynamicMenuLayout.this.reticleState.magnification = MathUtils.round(DynamicMenuLayout.this.reticleState.magnification, 5);
						DynamicMenuLayout.this.settings.rangefinderState.exposureTime = DynamicMenuLayout.this.settings.rangefinderState.exposureBias;
					}
					else if (DynamicMenuLayout.this.settings.rangefinderState.isoValue == 1) {
						DynamicMenuLayout.this.reticleState.magnification = 1.0f;
						// exposureTime becomes exposureBias * yaw / reticleState.distance:
						// exposureBias 2, yaw 100 and a distance of 50 give 4.0, while
						// magnification is fixed at 1.
						DynamicMenuLayout.this.settings.rangefinderState.exposureTime = (float) (DynamicMenuLayout.this.settings.rangefinderState.exposureBias * DynamicMenuLayout.this.settings.rangefinderState.yaw / DynamicMenuLayout.this.reticleState.distance);
					}
					DynamicMenuLayout.this.activity.reticle.drawTrail();
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});
		
		// The reticle colour drives both the text and the stroke colour; applyColors and a redraw
		// follow.
		reticleColorPicker.setOnColorChangeEventListener(new ColorChangeListener() {
			@Override
			public void onColorChanged(int newColor) {
				DynamicMenuLayout.this.overlaySettings.textColor = newColor;
				DynamicMenuLayout.this.overlaySettings.strokeColor = newColor;
				DynamicMenuLayout.this.activity.applyColors();
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		backgroundColorPicker.setOnColorChangeEventListener(new ColorChangeListener() {
			@Override
			public void onColorChanged(int newColor) {
				// The background colour goes to three places: lineColor in settings, the root
				// layout background and the reticle's clearPaint. With the camera on, clearPaint
				// keeps its CLEAR transfer mode, which ignores colour, so the change does not
				// cover the preview.
				DynamicMenuLayout.this.overlaySettings.lineColor = newColor;
				DynamicMenuLayout.this.activity.rootLayout.setBackgroundColor(DynamicMenuLayout.this.overlaySettings.lineColor);
				DynamicMenuLayout.this.activity.reticle.clearPaint.setColor(DynamicMenuLayout.this.overlaySettings.lineColor);
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}

		});
		
		markerColorPicker.setOnColorChangeEventListener(new ColorChangeListener() {
			@Override
			public void onColorChanged(int newColor) {
				// The marker colour is stored as gridColor and passed on through applyColors; no
				// redraw is requested.
				DynamicMenuLayout.this.overlaySettings.gridColor = newColor;
				DynamicMenuLayout.this.activity.applyColors();
			}
		});

		// The mark size buttons edit stepWidths at floatingDashIndex in per-dash mode and the
		// global radius otherwise, in steps of settings.stepUnit.
		findViewById(R.id.markSizePlusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepWidths[DynamicMenuLayout.this.floatingDashIndex] += DynamicMenuLayout.this.settings.stepUnit;	
				else				
					DynamicMenuLayout.this.overlaySettings.radius += DynamicMenuLayout.this.settings.stepUnit;
			}
		});

		findViewById(R.id.markSizeMinusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
				{
					DynamicMenuLayout.this.overlaySettings.stepWidths[DynamicMenuLayout.this.floatingDashIndex] -= DynamicMenuLayout.this.settings.stepUnit;
					// The minus button never takes the value below 1.0: 2.5 minus a step of 2
					// gives 0.5, which is raised to 1.0. The plus button has no upper bound.
					if (DynamicMenuLayout.this.overlaySettings.stepWidths[DynamicMenuLayout.this.floatingDashIndex] < 1.0f)
						DynamicMenuLayout.this.overlaySettings.stepWidths[DynamicMenuLayout.this.floatingDashIndex] = 1.0f;
				}
				else
				{
					DynamicMenuLayout.this.overlaySettings.radius -= DynamicMenuLayout.this.settings.stepUnit;
					if (DynamicMenuLayout.this.overlaySettings.radius < 1.0f)
						DynamicMenuLayout.this.overlaySettings.radius = 1.0f;
				}
			}
		});

		// Resets the size to 10.
		findViewById(R.id.markSizeZeroButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepWidths[DynamicMenuLayout.this.floatingDashIndex] = 10.0f;
				else
					DynamicMenuLayout.this.overlaySettings.radius = 10.0f;
			}
		});

		findViewById(R.id.markStrokeWidthPlusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepScales[DynamicMenuLayout.this.floatingDashIndex] += DynamicMenuLayout.this.settings.stepFine;
				else
				{
					DynamicMenuLayout.this.overlaySettings.density += DynamicMenuLayout.this.settings.stepFine;
					// Stroke width is pushed to targetPaint immediately so the next draw uses it.
					// The per-dash stepScales entries are only stored.
					DynamicMenuLayout.this.activity.reticle.targetPaint.setStrokeWidth(DynamicMenuLayout.this.overlaySettings.density);
				}	
			}
		});

		// Stroke width works like size, but in steps of settings.stepFine on stepScales or
		// density, with the same 1.0 floor; the global density is also applied to targetPaint at
		// once.
		findViewById(R.id.markStrokeWidthMinusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
				{
					DynamicMenuLayout.this.overlaySettings.stepScales[DynamicMenuLayout.this.floatingDashIndex] -= DynamicMenuLayout.this.settings.stepFine;
					if (DynamicMenuLayout.this.overlaySettings.stepScales[DynamicMenuLayout.this.floatingDashIndex] < 1.0f)
						DynamicMenuLayout.this.overlaySettings.stepScales[DynamicMenuLayout.this.floatingDashIndex] = 1.0f;					
				}
				else
				{
				DynamicMenuLayout.this.overlaySettings.density -= DynamicMenuLayout.this.settings.stepFine;
				if (DynamicMenuLayout.this.overlaySettings.density < 1.0f)
					DynamicMenuLayout.this.overlaySettings.density = 1.0f;
				DynamicMenuLayout.this.activity.reticle.targetPaint.setStrokeWidth(DynamicMenuLayout.this.overlaySettings.density);
				}
			}
		});

		// The reset value is 1.0, the same as the floor.
		findViewById(R.id.markStrokeWidthZeroButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepScales[DynamicMenuLayout.this.floatingDashIndex] = 1.0f;
				else
				{
					DynamicMenuLayout.this.overlaySettings.density = 1.0f;
					DynamicMenuLayout.this.activity.reticle.targetPaint.setStrokeWidth(DynamicMenuLayout.this.overlaySettings.density);
				}
			}
		});

		// Text size changes by ten times settings.stepSmall per press, on stepHeights or
		// marginSize; with stepSmall 0.1, each press adds 1.0.
		findViewById(R.id.markTextSizePlusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepHeights[DynamicMenuLayout.this.floatingDashIndex] += DynamicMenuLayout.this.settings.stepSmall * 10.0f;
				else
					DynamicMenuLayout.this.overlaySettings.marginSize += DynamicMenuLayout.this.settings.stepSmall * 10.0f;
			}
		});

		findViewById(R.id.markTextSizeMinusButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
				{
					DynamicMenuLayout.this.overlaySettings.stepHeights[DynamicMenuLayout.this.floatingDashIndex] -= DynamicMenuLayout.this.settings.stepSmall * 10.0f;
					if (DynamicMenuLayout.this.overlaySettings.stepHeights[DynamicMenuLayout.this.floatingDashIndex] < 1.0f)
						DynamicMenuLayout.this.overlaySettings.stepHeights[DynamicMenuLayout.this.floatingDashIndex] = 1.0f;	
				}
				else
				{
					// Has the same 1.0 floor as the other sizes; the reset button sets 20.
					DynamicMenuLayout.this.overlaySettings.marginSize -= DynamicMenuLayout.this.settings.stepSmall * 10.0f;
					if (DynamicMenuLayout.this.overlaySettings.marginSize < 1.0f)
						DynamicMenuLayout.this.overlaySettings.marginSize = 1.0f;					
				}
			}
		});

		findViewById(R.id.markTextSizeZeroButton).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
					DynamicMenuLayout.this.overlaySettings.stepHeights[DynamicMenuLayout.this.floatingDashIndex] = 20.0f;
				else
					DynamicMenuLayout.this.overlaySettings.marginSize = 20.0f;
			}
		});
		
		// The group starts at overlaySettings.mode before its listener is attached, so this
		// initial check writes nothing back; a mode outside 0 to 5 leaves the layout's default
		// selection.
		floatingDashTypeGroup = (RadioGroup) findViewById(R.id.floatingDashTypeRadioGroup);
		
		// dash types: 0 cross, 1 check, 2 x, 3 circle, 4 predator, 5 sector
		if (overlaySettings.mode == 1)
			floatingDashTypeGroup.check(R.id.dashTypeCheckRadioButton);
		if (overlaySettings.mode == 3)
			floatingDashTypeGroup.check(R.id.dashTypeCircleRadioButton);
		if (overlaySettings.mode == 0)
			floatingDashTypeGroup.check(R.id.dashTypeCrossRadioButton);
		if (overlaySettings.mode == 2)
			floatingDashTypeGroup.check(R.id.dashTypeXRadioButton);
		if (overlaySettings.mode == 4)
			floatingDashTypeGroup.check(R.id.dashTypePredatorRadioButton);
		if (overlaySettings.mode == 5)			
			floatingDashTypeGroup.check(R.id.dashTypeSectorRadioButton);
			

		// In per-dash mode the chosen type is stored only in stepOffsets at floatingDashIndex;
		// otherwise it becomes the global mode and also sets targetPaint's style.
		floatingDashTypeGroup.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if(DynamicMenuLayout.this.menuMode == "floatingDashesParams")
				{
					switch(id) {
						case R.id.dashTypeCheckRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 1;
							break;
						case R.id.dashTypeCircleRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 3;
							break;
						case R.id.dashTypeCrossRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 0;
							break;
						case R.id.dashTypeXRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 2;
							break;
						case R.id.dashTypePredatorRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 4;
							break;
						case R.id.dashTypeSectorRadioButton:
							DynamicMenuLayout.this.overlaySettings.stepOffsets[DynamicMenuLayout.this.floatingDashIndex] = 5;
							break;
					}
				}
				else
				{
					// Only this branch touches targetPaint; per-dash types leave the paint style
					// as it is.
					switch(id) {
						case R.id.dashTypeCheckRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 1;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.STROKE);
							break;
						case R.id.dashTypeCircleRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 3;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.STROKE);
							break;
						case R.id.dashTypeCrossRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 0;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.STROKE);
							break;
						case R.id.dashTypeXRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 2;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.STROKE);
							break;
						// Only the predator and sector shapes are drawn filled. Every other type
						// switches targetPaint back to stroke, so a new type must pick one of the
						// two styles.
						case R.id.dashTypePredatorRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 4;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.FILL);
							break;
						case R.id.dashTypeSectorRadioButton:
							DynamicMenuLayout.this.overlaySettings.mode = 5;
							DynamicMenuLayout.this.activity.reticle.targetPaint.setStyle(Paint.Style.FILL);
							break;
					}				
				}
			}

		});

		// This is the same view as orientationLayout. Its starting selection comes from
		// overlaySettings.repeatCount read as an ActivityInfo screen orientation (1 portrait, 0
		// landscape, 9 reverse portrait, 8 reverse landscape), the same field later passed to
		// setRequestedOrientation.
		RadioGroup orientationGroup = (RadioGroup) findViewById(R.id.orientationMenu);
		if (overlaySettings.repeatCount == 1)
			orientationGroup.check(R.id.portraitRadioButton);
		if (overlaySettings.repeatCount == 0)
			orientationGroup.check(R.id.landscapeRadioButton);
		if (overlaySettings.repeatCount == 9)
			orientationGroup.check(R.id.reversePortraitRadioButton);
		if (overlaySettings.repeatCount == 8)
			orientationGroup.check(R.id.reverseLandscapeRadioButton);

		// A choice is passed to setAngleMode, then repeatCount is applied as the requested
		// orientation, the camera preview is turned to match, dynamicSettings is saved and the
		// overlay is redrawn.
		orientationGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				switch (id) {
				case R.id.portraitRadioButton:
					// The angle modes passed here, 0 to 3, follow the button order; they are not
					// the orientation values used for the starting check.
					DynamicMenuLayout.this.settings.setAngleMode(0);
					break;
				case R.id.landscapeRadioButton:
					DynamicMenuLayout.this.settings.setAngleMode(1);
					break;
				case R.id.reversePortraitRadioButton:
					DynamicMenuLayout.this.settings.setAngleMode(2);
					break;
				case R.id.reverseLandscapeRadioButton:
					DynamicMenuLayout.this.settings.setAngleMode(3);
					break;
				default:
					break;
				}
				// Reads repeatCount after setAngleMode, so the orientation requested is whatever
				// value that call leaves in it.
				DynamicMenuLayout.this.activity.setRequestedOrientation(DynamicMenuLayout.this.overlaySettings.repeatCount);
				if (DynamicMenuLayout.this.activity.zoomOverlay != null)
					DynamicMenuLayout.this.activity.zoomOverlay.updateDisplayOrientation();

				// Orientation is saved at once, unlike most other dynamic settings changed in this
				// menu.
				DynamicMenuLayout.this.settings.saveSettingsToFile2(DynamicMenuLayout.this.settings.dynamicSettings, ".dynamic");
				DynamicMenuLayout.this.activity.reticle.drawTrail();
			}
		});

		((TextView) findViewById(R.id.distancesTextView_dynamic)).setText(String.format(Locale.ENGLISH, "%s (%s):", DynamicMenuLayout.this.activity.getString(R.string.dynamic_menu_distances), Units.zeroRangeUnit));
		// Five inputs edit zoomSteps entries 0 to 4; the label above them shows the unit from
		// Units.zeroRangeUnit, formatted with Locale.ENGLISH.
		final EditText distance1Input = (EditText) findViewById(R.id.floatingDashesMenu_distance1EditText);
		final EditText distance2Input = (EditText) findViewById(R.id.floatingDashesMenu_distance2EditText);
		final EditText distance3Input = (EditText) findViewById(R.id.floatingDashesMenu_distance3EditText);
		final EditText distance4Input = (EditText) findViewById(R.id.floatingDashesMenu_distance4EditText);
		final EditText distance5Input = (EditText) findViewById(R.id.floatingDashesMenu_distance5EditText);
		// Values are shown rounded to whole numbers: a stored 99.6 appears as 100, but the stored
		// value keeps its fraction until the field is committed.
		distance1Input.setText(String.format("%.0f", overlaySettings.zoomSteps[0]));
		distance2Input.setText(String.format("%.0f", overlaySettings.zoomSteps[1]));
		distance3Input.setText(String.format("%.0f", overlaySettings.zoomSteps[2]));
		distance4Input.setText(String.format("%.0f", overlaySettings.zoomSteps[3]));
		distance5Input.setText(String.format("%.0f", overlaySettings.zoomSteps[4]));
		distance1Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE 
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					// The try is the body of this if, so Shift+Enter skips parsing; otherwise an
					// unparsable entry leaves zoomSteps unchanged.
					if (event == null || !event.isShiftPressed())
					try
					{
						overlaySettings.zoomSteps[0] = Float.parseFloat(distance1Input.getText().toString());
					}
					catch (Exception ex) { }
				}
				return false;
			}
		});
		
		distance2Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE 
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					if (event == null || !event.isShiftPressed())
					try
					{
						overlaySettings.zoomSteps[1] = Float.parseFloat(distance2Input.getText().toString());
					}
					catch (Exception ex) { }
				}
				return false;
			}
		});
		
		distance3Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE 
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					if (event == null || !event.isShiftPressed())
					try
					{
						overlaySettings.zoomSteps[2] = Float.parseFloat(distance3Input.getText().toString());
					}
					catch (Exception ex) { }
				}
				return false;
			}
		});
		
		distance4Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE 
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					if (event == null || !event.isShiftPressed())
					try
					{
						overlaySettings.zoomSteps[3] = Float.parseFloat(distance4Input.getText().toString());
					}
					catch (Exception ex) { }
				}
				return false;
			}
		});
		
		distance5Input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
			{
				if (actionId == EditorInfo.IME_ACTION_SEARCH 
				|| actionId == EditorInfo.IME_ACTION_DONE 
				|| (event != null && event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) 
				{
					if (event == null || !event.isShiftPressed())
					try
					{
						overlaySettings.zoomSteps[4] = Float.parseFloat(distance5Input.getText().toString());
					}
					catch (Exception ex) { }
				}
				return false;
			}
		});
		
		// Marks sensor choices the device cannot supply by asking the SensorManager about each
		// sensor type.
		RadioGroup sensorTypeGroup = (RadioGroup) findViewById(R.id.sensorTypeRadioGroup);
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// Each check only asks whether at least one sensor of the type exists; it does not open or
		// register any sensor.
		boolean sensorRotation = manager.getSensorList(Sensor.TYPE_ROTATION_VECTOR).size() > 0;
		boolean sensorAcceleration = manager.getSensorList(Sensor.TYPE_ACCELEROMETER).size() > 0;
		boolean sensorMagnetic = manager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD).size() > 0;
		boolean sensorGyroscope = manager.getSensorList(Sensor.TYPE_GYROSCOPE).size() > 0;
		boolean sensorOrientation = manager.getSensorList(Sensor.TYPE_ORIENTATION).size() > 0;
		// A missing rotation vector sensor disables its radio button: it can no longer be clicked
		// and its text turns red.
		if (!sensorRotation) 
		{
			RadioButton sensorRadioButton = (RadioButton) findViewById(R.id.rotationVectorRadioButton);
			sensorRadioButton.setActivated(false);
			sensorRadioButton.setClickable(false);
			sensorRadioButton.setTextColor(Color.parseColor("#FFFF0000"));
		}
			
		// Sensor fusion needs both magnetometer and gyroscope, so it is disabled if either is
		// missing; the accelerometer plus magnetometer choice needs only the magnetometer.
		if (!sensorMagnetic) 
		{
			RadioButton sensorRadioButton = (RadioButton) findViewById(R.id.fusionRadioButton);
			sensorRadioButton.setActivated(false);
			sensorRadioButton.setClickable(false);
			sensorRadioButton.setTextColor(Color.parseColor("#FFFF0000"));
			sensorRadioButton = (RadioButton) findViewById(R.id.accelerometerMagnetometerRadioButton);
			sensorRadioButton.setActivated(false);
			sensorRadioButton.setClickable(false);
			sensorRadioButton.setTextColor(Color.parseColor("#FFFF0000"));
		}
		if (!sensorGyroscope) 
		{
			RadioButton sensorRadioButton = (RadioButton) findViewById(R.id.fusionRadioButton);
			sensorRadioButton.setActivated(false);
			sensorRadioButton.setClickable(false);
			sensorRadioButton.setTextColor(Color.parseColor("#FFFF0000"));
		}
			
		// The starting selection comes from settings.magnetometerStatus: 0 fusion, 1 rotation
		// vector, 3 accelerometer plus magnetometer, 4 accelerometer only. Any other value leaves
		// none checked. It is set before the listener, so startup does not re-register sensors.
		if (settings.magnetometerStatus == 0)
			sensorTypeGroup.check(R.id.fusionRadioButton);
		if (settings.magnetometerStatus == 1)
			sensorTypeGroup.check(R.id.rotationVectorRadioButton);
		if (settings.magnetometerStatus == 3)
			sensorTypeGroup.check(R.id.accelerometerMagnetometerRadioButton);
		if (settings.magnetometerStatus == 4)
			sensorTypeGroup.check(R.id.accelerometerRadioButton);

		// Stores the new status, then unregisters and re-registers the compass sensors with it,
		// the markerCount mode and the reticle view. Unregistering first keeps the old
		// registrations from running alongside the new ones.
		sensorTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int id) 
			{
				switch(id) 
				{
					case R.id.fusionRadioButton:
						DynamicMenuLayout.this.settings.magnetometerStatus = 0;
						break;
					case R.id.rotationVectorRadioButton:
						DynamicMenuLayout.this.settings.magnetometerStatus = 1;
						break;
					case R.id.accelerometerMagnetometerRadioButton:
						DynamicMenuLayout.this.settings.magnetometerStatus = 3;
						break;
					case R.id.accelerometerRadioButton:
						DynamicMenuLayout.this.settings.magnetometerStatus = 4;
						break;
				}

				SensorCompass.unregisterSensors();
				OverlayView currentView = DynamicMenuLayout.this.activity.reticle;
				SensorCompass.registerSensors(DynamicMenuLayout.this.settings.magnetometerStatus, DynamicMenuLayout.this.settings.markerCount, currentView);
			}
		});
		
		// markerCount 10 leaves the switch off and 11 turns it on; any other value keeps the
		// layout's default.
		Switch magnetometerModeSwitch = (Switch) findViewById(R.id.magnetometerCalibModeSwitch);
		if (settings.markerCount == 10)
			magnetometerModeSwitch.setChecked(false);
		if (settings.markerCount == 11)
			magnetometerModeSwitch.setChecked(true);
		                                              
		// An OnClickListener is used, so only user taps change the mode and re-register sensors;
		// setChecked in code does not trigger it.
		magnetometerModeSwitch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (((Switch) v).isChecked())
					DynamicMenuLayout.this.settings.markerCount = 11;
				else
					DynamicMenuLayout.this.settings.markerCount = 10;
				SensorCompass.unregisterSensors();
				OverlayView currentView = DynamicMenuLayout.this.activity.reticle;
				SensorCompass.registerSensors(DynamicMenuLayout.this.settings.magnetometerStatus, DynamicMenuLayout.this.settings.markerCount, currentView);
			}
		});
		
		// Without an uncalibrated magnetometer, the mode switch and the calibrate button are both
		// disabled and given red text; -65536 is 0xFFFF0000, the same opaque red used above.
		boolean uncalibratedMagnetometerPresent = manager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED).size() > 0;
		if (!uncalibratedMagnetometerPresent) {
			magnetometerModeSwitch.setEnabled(false);
			magnetometerModeSwitch.setTextColor(-65536);
			findViewById(R.id.calibrateButton).setEnabled(false);
			((Button) findViewById(R.id.calibrateButton)).setTextColor(-65536);
		}
		
		// The switch shows and edits overlaySettings.invertColors; its starting state is set
		// before the listener, so initCache is not run at startup.
		Switch realtimeWindSwitch = (Switch) findViewById(R.id.realtimeWindSwitch);
		// initCache runs after every toggle so whatever it caches reflects the new flag.
		realtimeWindSwitch.setChecked(overlaySettings.invertColors);		
		realtimeWindSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton view, boolean check)
			{
				if (view.isChecked())
					overlaySettings.invertColors = true;
				else
					overlaySettings.invertColors = false;
				settings.initCache();
			}
		});
	}   
                                                  
	/**
	 * Looks up the switches and the reticle spinner, sets each switch from the current settings
	 * and gives the spinner fresh adapters and the current reticle. It runs once from the
	 * constructor before any listener exists, and again after a reticle reset, when switches whose
	 * state changes fire their listeners.
	 */
	public final void bindControls()
	{
		showTargetSwitch = (Switch) findViewById(R.id.dynamic_menu_switch1);
		lockCenterSwitch = (Switch)findViewById(R.id.dynamic_menu_switch5);
		lockHorizonSwitch = (Switch) findViewById(R.id.dynamic_menu_switch6);
		lockRollSwitch = (Switch) findViewById(R.id.dynamic_menu_switch7);
		showDistanceSwitch = (Switch) findViewById(R.id.dynamic_menu_switch8);
		showGridSwitch = (Switch) findViewById(R.id.dynamic_menu_switch9);
		showCameraSwitch = (Switch) findViewById(R.id.dynamic_menu_showCameraCheckBox);
		tiltSwitch = (Switch) findViewById(R.id.dynamic_menu_tilt_switch);
		showDash1Switch = (Switch) findViewById(R.id.dynamic_menu_showDash1CheckBox);
		showDash2Switch = (Switch) findViewById(R.id.dynamic_menu_showDash2CheckBox);
		showDash3Switch = (Switch) findViewById(R.id.dynamic_menu_showDash3CheckBox);
		showDash4Switch = (Switch) findViewById(R.id.dynamic_menu_showDash4CheckBox);
		showDash5Switch = (Switch) findViewById(R.id.dynamic_menu_showDash5CheckBox);
		// Each switch is read from the same field its listener writes, so a round trip leaves the
		// settings as they were.
		showTargetSwitch.setChecked(overlaySettings.showGrid);
		lockCenterSwitch.setChecked(overlaySettings.showCenter);
		lockHorizonSwitch.setChecked(overlaySettings.flipHorizontal);
		lockRollSwitch.setChecked(overlaySettings.showTimestamp);
		showDistanceSwitch.setChecked(overlaySettings.showDebug);
		showGridSwitch.setChecked(overlaySettings.showLabels);
		tiltSwitch.setChecked(overlaySettings.mirrored);
		// The camera switch state comes from dynamicSettings.enabled; on a later call, turning it
		// on here creates and adds a new camera preview through its listener.
		showCameraSwitch.setChecked(settings.dynamicSettings.enabled);
		showDash1Switch.setChecked(overlaySettings.enabledSteps[0]);
		showDash2Switch.setChecked(overlaySettings.enabledSteps[1]);
		showDash3Switch.setChecked(overlaySettings.enabledSteps[2]);
		showDash4Switch.setChecked(overlaySettings.enabledSteps[3]);
		showDash5Switch.setChecked(overlaySettings.enabledSteps[4]);	
		
        // The spinner gets two separate adapters over the same reticleEntries list, both using the
        // same drop-down item layout.
        reticleSpinner = (SearchableSpinner) this.findViewById(R.id.dynamic_menu_ReticleSpinner);
		ReticleAdapter dropDownAdapter1 = new ReticleAdapter(activity, settings.reticleEntries);
		dropDownAdapter1.dropDownResource = R.layout.spinner_dropdown_item;
		ReticleAdapter dropDownAdapter2 = new ReticleAdapter(activity, settings.reticleEntries);
		dropDownAdapter2.dropDownResource = R.layout.spinner_dropdown_item;
		reticleSpinner.setAdapters(dropDownAdapter1, dropDownAdapter2);
		// The index comes from the model looking up the current reticle by name and lineWidth, the
		// same pair the spinner listener compares.
		int currentReticleIndex = settings.getReticleIndex(reticleState.reticleName, reticleState.lineWidth);
		LogHelper.logMessage(logTag, "reticleSpinner.setSelection(): reticle index = " + Integer.toString(currentReticleIndex));
		// Spinner selection callbacks can arrive after the listener is attached, so this selection
		// may reach the spinner listener, which returns early because the entry names the current
		// reticle.
		reticleSpinner.setSelection(currentReticleIndex);
	}

	/**
	 * Always returns true, so every touch reaching this view is consumed and does not pass to
	 * views behind the menu. Gestures are processed only while the superposition panel,
	 * controlsLayout1, is visible.
	 */
	@Override
	public final boolean onTouchEvent(final MotionEvent ev)
	{
		if (controlsLayout1.getVisibility() == VISIBLE)
		{
			// Both detectors receive every event, the scale detector first, so neither loses track
			// of a gesture in progress.
			scaleDetector.onTouchEvent(ev);
			gestureDetector.onTouchEvent(ev);
		}
		return true;
	}
	
	/**
	 * Selects the radio button for a dash type from 0 to 5; any other value leaves the selection
	 * unchanged. When the checked button changes, the type group's listener runs and stores that
	 * type according to the current menuMode.
	 */
	public final void setFloatingDashView(int mode)
	{
		if (mode == 1)
			floatingDashTypeGroup.check(R.id.dashTypeCheckRadioButton);
		if (mode == 3)
			floatingDashTypeGroup.check(R.id.dashTypeCircleRadioButton);
		if (mode == 0)
			floatingDashTypeGroup.check(R.id.dashTypeCrossRadioButton);
		if (mode == 2)
			floatingDashTypeGroup.check(R.id.dashTypeXRadioButton);
		if (mode == 4)
			floatingDashTypeGroup.check(R.id.dashTypePredatorRadioButton);
		if (mode == 5)			
			floatingDashTypeGroup.check(R.id.dashTypeSectorRadioButton); 		
	}
}
