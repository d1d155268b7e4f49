/*
 * Builds the settings menu laid over the static reticle screen. It inflates one layout, fills the
 * controls from the shared BallisticModel and its staticSettings, and wires them so that most
 * changes write into that model and ask activity.reticleView to redraw. The constructor restores
 * every control's state first and only then calls setUpListeners, so the restore fires no
 * handlers. The main panel opens sub-panels by hiding itself and setting openedPanel; other
 * buttons start other screens or open the profile dialogs. The magnification controls share one
 * rule: staticSettings.distance, spread over rangefinderState.pitch..roll, drives the seek bar,
 * the RC field and the field of view.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;

import com.mivatec.shootassist.App;
import com.mivatec.shootassist.BCTool2Activity;
import com.mivatec.shootassist.BCToolActivity;
import com.mivatec.shootassist.CameraSlopeInputActivity;
import com.mivatec.shootassist.DynamicActivity;
import com.mivatec.shootassist.ExternalDevicesActivity;
import com.mivatec.shootassist.InfoActivity;
import com.mivatec.shootassist.Lab1Activity;
import com.mivatec.shootassist.Lab2Activity;
import com.mivatec.shootassist.ProfileActivity;
import com.mivatec.shootassist.R;
import com.mivatec.shootassist.RCToolActivity;
import com.mivatec.shootassist.ScopeEditorActivity;
import com.mivatec.shootassist.SearchableSpinner.SearchableSpinner;
import com.mivatec.shootassist.StaticActivity;
import com.mivatec.shootassist.TableActivity2;
import com.mivatec.shootassist.UDRLActivity;
import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.File;

/**
 * A FrameLayout holding the whole menu tree, inflated into itself. Its public fields let other
 * classes reach the panels and controls, and it keeps no state of its own beyond openedPanel and
 * the view references.
 */
public final class StaticMenuView extends FrameLayout {
    /**
     * The Context given to the constructor. The color pickers are built with it, while inflating,
     * strings and dialogs use activity.
     */
    Context context;

    /**
     * Model obtained from BallisticModel.getInstance(context). Handlers read and write it
     * directly, so a value set here is what any other code holding the same instance sees.
     */
    public BallisticModel settings;

    /**
     * The same object as settings.staticSettings, assigned in the constructor.
     * reticleConfig.distance and settings.staticSettings.distance are therefore one field, and a
     * write through either name is seen through the other.
     */
    public ReticleSettings reticleConfig;

    /**
     * The hosting screen. Handlers use its reticleView, backgroundView, applyColors,
     * adjustBottomMargin, baseFrameLayout and recreate.
     */
    public StaticActivity activity;
    /**
     * The seek bar and the text field beside it both show staticSettings.distance. The bar shows
     * it as 0..100 across the pitch..roll span, the text as the number itself.
     */
    SeekBar magnifSeekBar;
    EditText magnifEditText;
    /**
     * Shows reticleConfig.magnification. It can be typed directly, and it is derived from distance
     * while isoValue is 0.
     */
    EditText rcEditText;
    public Button rcPlusButton;
    public Button rcMinusButton;
    Button viewControlButton;
    Button reticleControlButton;
    Button colorsControlButton;
    ToggleButton dayControlButton;
    ToggleButton themeButton;
    ToggleButton languageButton;
    Button targetControlButton;
    Button rcControlButton;
    Button reticleParamsButton;
    Button sendScopeButton;
    Button clicksControlButton;

    /**
     * These two live in the activity's layout, not in this menu. The reticle panel shows them only
     * when reticleDeveloperMode is set.
     */
    public Button refreshReticleButton;
    public ToggleButton showUDRLMarkersToggle;


    /**
     * Sub-panel containers. Each opening handler makes one of them visible and hides
     * mainMenuPanel.
     */
    public ViewGroup rcControlLayout;

    ViewGroup colorsControlLayout;

    public ViewGroup colorsControlScroll;
    public ViewGroup targetControlLayout;
    public ViewGroup mainMenuPanel;
    public ViewGroup viewControlLayout;
    public ViewGroup reticleControlLayout;
    public ViewGroup clicksControlLayout;
    Switch trajectoryMaxSwitch;
    Switch globalLinesSwitch;
    Switch distancesTypeSwitch;
    Switch targetOverlaySwitch;
    Switch dataPanelSwitch;
    Switch clicksPanelSwitch;
    /**
     * The clicks fields are filled from reticleConfig and the zero offsets when the clicks panel
     * opens. The shared clicksListener parses them back.
     */
    public EditText currentClicksXEditText;
    public EditText currentClicksYEditText;
    public EditText absXClickEditText;
    public EditText absYClickEditText;
    TextView minMagnificationView;
    TextView maxMagnificationView;
    ColorPickerView reticleColorView;
    ColorPickerView backgroundColorView;
    ColorPickerView targetColorView;
    ColorPickerView distancesColorView;

    /**
     * Its items are NameRankPair entries; the selected name and rank decide which reticle is
     * active.
     */
    public SearchableSpinner reticleSpinner;
    mySpinner targetSpinner;
    RadioGroup targetTypeRadioGroup;

    /**
     * It is 0 from the constructor, while the main panel is in view, and each sub-panel opener
     * sets it to 1.
     */
    public int openedPanel;

    /**
     * Tag for the LogHelper messages of this view.
     */
    private final String tag = "StaticMenuView";

    /**
     * Builds the menu for activity. It inflates the layout, looks up the controls, restores their
     * state from reticleConfig and settings, installs the reticle choice handler, and then
     * installs all the other handlers through setUpListeners.
     */
    public StaticMenuView(final Context context, final StaticActivity activity) {
        super(context);

        openedPanel = 0;
        this.context = context;
        settings = BallisticModel.getInstance(context);
        reticleConfig = settings.staticSettings;
        this.activity = activity;
        LayoutInflater inflater = LayoutInflater.from(activity);
        // With attachToRoot true this FrameLayout becomes the parent, so the findViewById calls
        // below search the menu's own tree.
        inflater.inflate(R.layout.layout_static_menu, this, true);

        TypedValue typedValue = new TypedValue();
        // The background color is resolved against the activity's current theme attribute rather
        // than fixed in code.
        activity.getTheme().resolveAttribute(R.attr.StaticMenuBackgroundColor, typedValue, true);
        setBackgroundColor(typedValue.data);

        magnifSeekBar = (SeekBar) findViewById(R.id.multiplicitySeekBar);
        magnifEditText = (EditText) findViewById(R.id.magnifEditText);
        rcEditText = (EditText) findViewById(R.id.rcEditText);

        rcPlusButton = (Button) findViewById(R.id.rcPlusButton);
        rcMinusButton = (Button) findViewById(R.id.rcMinusButton);

        viewControlButton = (Button) findViewById(R.id.viewControlButton);
        reticleControlButton = (Button) findViewById(R.id.reticleControlButton);
        colorsControlButton = (Button) findViewById(R.id.colorsControlButton);
        dayControlButton = (ToggleButton) findViewById(R.id.dayControlButton);
        themeButton = (ToggleButton) findViewById(R.id.static_menu_themeButton);
        languageButton = (ToggleButton) findViewById(R.id.static_menu_languageButton);
        targetControlButton = (Button) findViewById(R.id.targetControlButton);
        rcControlButton = (Button) findViewById(R.id.rcControlButton);
        reticleParamsButton = (Button) findViewById(R.id.reticleParamsButton);
        sendScopeButton = (Button) findViewById(R.id.sendScopeButton);
        clicksControlButton = (Button) findViewById(R.id.clicksControlButton);

        // These two are looked up through the activity, not this menu, so the activity's layout
        // must already hold them. showUDRLMarkersToggle is dereferenced further down without a
        // null check.
        refreshReticleButton = (Button) activity.findViewById(R.id.refreshReticleButton);
        showUDRLMarkersToggle = (ToggleButton) activity.findViewById(R.id.showUDRLMarkersToggleButton);
        rcControlLayout = (ViewGroup) findViewById(R.id.rcControlLayout);
        colorsControlLayout = (ViewGroup) findViewById(R.id.colorsControlLayout);
        colorsControlScroll = (ViewGroup) findViewById(R.id.colorsControlScroll);
        targetControlLayout = (ViewGroup) findViewById(R.id.targetControlLayout);
        mainMenuPanel = (ViewGroup) findViewById(R.id.main_menu_panel_static);
        viewControlLayout = (ViewGroup) findViewById(R.id.viewControlLayout);
        reticleControlLayout = (ViewGroup) findViewById(R.id.reticleControlLayout);
        clicksControlLayout = (ViewGroup) findViewById(R.id.clicksControlLayout);
        trajectoryMaxSwitch = (Switch) findViewById(R.id.static_menu_trajectoryMaxSwitch);
        globalLinesSwitch = (Switch) findViewById(R.id.static_menu_globalLinesSwitch);
        distancesTypeSwitch = (Switch) findViewById(R.id.static_menu_distancesTypeSwitch);
        targetOverlaySwitch = (Switch) findViewById(R.id.static_menu_targetOverlaySwitch);
        dataPanelSwitch = (Switch) findViewById(R.id.static_menu_dataPanelSwitch);
        clicksPanelSwitch = (Switch) findViewById(R.id.static_menu_clicksPanelSwitch);
        currentClicksXEditText = (EditText) findViewById(R.id.currentClicksXEditText);
        currentClicksYEditText = (EditText) findViewById(R.id.currentClicksYEditText);

        absXClickEditText = (EditText) findViewById(R.id.absXClickEditText);
        absYClickEditText = (EditText) findViewById(R.id.absYClickEditText);

        minMagnificationView = (TextView) findViewById(R.id.minMagnificationTextView);
        maxMagnificationView = (TextView) findViewById(R.id.maxMagnificationTextView);

        // Four color pickers are created in code and stacked in colorsControlLayout in this order.
        // Each gets its own handler at the end of setUpListeners.
        reticleColorView = new ColorPickerView(this.context, activity);
        reticleColorView.title.setText(activity.getString(R.string.static_menu_color_reticle));
        backgroundColorView = new ColorPickerView(this.context, activity);
        backgroundColorView.title.setText(activity.getString(R.string.static_menu_color_background));
        targetColorView = new ColorPickerView(this.context, activity);
        targetColorView.title.setText(activity.getString(R.string.static_menu_color_target));
        distancesColorView = new ColorPickerView(this.context, activity);
        distancesColorView.title.setText(activity.getString(R.string.static_menu_color_distances));

        colorsControlLayout.addView(reticleColorView);
        colorsControlLayout.addView(backgroundColorView);
        colorsControlLayout.addView(targetColorView);
        colorsControlLayout.addView(distancesColorView);

        // The colors scroll starts hidden; colorsControlButton makes it visible.
        colorsControlScroll.setVisibility(View.GONE);

        reticleSpinner = (SearchableSpinner) findViewById(R.id.reticleSpinner);

        // Two adapters over the same settings.reticleEntries list go to the spinner: one kept by
        // the spinner and one by its search dialog. The Next and Prev handlers look items up in
        // both, because positions in the two are not assumed to match.
        ReticleAdapter reticleSpinnerAdapterFiltered =
                new ReticleAdapter(activity, settings.reticleEntries);
        ReticleAdapter reticleSpinnerAdapterAll =
                new ReticleAdapter(activity, settings.reticleEntries);
        reticleSpinnerAdapterFiltered.dropDownResource = R.layout.spinner_dropdown_item;
        reticleSpinnerAdapterAll.dropDownResource = R.layout.spinner_dropdown_item;
        reticleSpinner.setAdapters(reticleSpinnerAdapterFiltered, reticleSpinnerAdapterAll);

        targetSpinner = (mySpinner) findViewById(R.id.targetSpinner);

        // Target images are the RankedName2 entries of settings.reticleImages, and the
        // ArrayAdapter labels each entry by its toString.
        ArrayAdapter<RankedName2> targetSpinnerAdapter =
                new ArrayAdapter<RankedName2>(activity, R.layout.spinner_item, settings.reticleImages);
        targetSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        targetSpinner.setAdapter(targetSpinnerAdapter);

        targetTypeRadioGroup = (RadioGroup) findViewById(R.id.targetTypeRadioGroup);

        // target marker modes: 0 cross, 1 check, 2 X, 3 dot, 4 circle
        if (reticleConfig.mode == 1) {
            // The radio state is set before its listener exists, so this restore neither writes
            // mode back nor touches strokePaint. A mode outside 0 to 4 leaves the group as the
            // layout has it.
            targetTypeRadioGroup.check(R.id.targetTypeCheckRadioButton);
        }
        if (reticleConfig.mode == 3) {
            targetTypeRadioGroup.check(R.id.targetTypeDotRadioButton);
        }
        if (reticleConfig.mode == 0) {
            targetTypeRadioGroup.check(R.id.targetTypeCrossRadioButton);
        }
        if (reticleConfig.mode == 2) {
            targetTypeRadioGroup.check(R.id.targetTypeXRadioButton);
        }
        if (reticleConfig.mode == 4) {
            targetTypeRadioGroup.check(R.id.targetTypeCircle1RadioButton);
        }

        // reticleConfig.lineWidth holds the rank of the reticle in view, since the choice handler
        // compares it with NameRankPair.rank. Name plus rank therefore pick the spinner row.
        int foundIndex = settings.getReticleIndex(
                reticleConfig.reticleName, reticleConfig.lineWidth);
        reticleSpinner.setSelection(foundIndex);

        // The magnification controls are filled only when marker data exists. Progress maps
        // distance onto 0..100 of the pitch..roll span, and the int cast drops the fraction: pitch
        // 3, roll 12 and distance 7.5 give 4.5 / 9 * 100 = 50.
        if(settings.reticleMarkerData != null && settings.reticleMarkerData.size() > 0) {
            rcEditText.setText(Float.toString(reticleConfig.magnification));
            magnifSeekBar.setProgress((int)(
                    (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                    (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
            magnifEditText.setText(Units.flexFormat.format(settings.staticSettings.distance));
            minMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.pitch) + "x");
            maxMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.roll) + "x");
        }

        // Each switch mirrors one boolean of reticleConfig, and its listener in setUpListeners
        // writes the same field back, so the pairs must stay matched. Setting them here, before
        // any listener is attached, triggers no redraw.
        trajectoryMaxSwitch.setChecked(reticleConfig.showGrid);
        globalLinesSwitch.setChecked(reticleConfig.showLabels);
        distancesTypeSwitch.setChecked(reticleConfig.invert);
        targetOverlaySwitch.setChecked(reticleConfig.visible);
        dataPanelSwitch.setChecked(reticleConfig.locked);
        clicksPanelSwitch.setChecked(reticleConfig.hidden);
        showUDRLMarkersToggle.setChecked(reticleConfig.showCenter);
        // themeButton is on for the "light" theme and languageButton for "ru". Their click
        // handlers store the other choice when unchecked.
        themeButton.setChecked(App.themeName.equals("light"));
        languageButton.setChecked("ru".equals(LocaleHelper.language));

        // With no target images the target spinner is hidden.
        targetSpinner.setVisibility(settings.reticleImages.isEmpty() ? View.GONE : View.VISIBLE);

        // Applies a new reticle choice. It loads the reticle, puts the magnification at the top of
        // its span, derives RC and the field of view, and rescales the view.
        reticleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LogHelper.logMessage(tag, "reticleSpinner.onItemSelected()");
                NameRankPair selectedReticle = (NameRankPair)reticleSpinner.getSelectedItem();

                // A null selection, as with an empty list, leaves everything unchanged.
                if (selectedReticle == null)
                    return;

                // Rank 2 reticles hide the share button. The share handler builds a file path only
                // for ranks 0 and 1.
                if (selectedReticle.rank == 2) {
                    sendScopeButton.setVisibility(View.GONE);
                } else {
                    sendScopeButton.setVisibility(View.VISIBLE);
                }

                LogHelper.logMessage(tag,
                        String.format("reticleSpinner.onItemSelected(), " +
                            "selected reticle, name = %s, type = %d",
                            selectedReticle.name, selectedReticle.rank));
                LogHelper.logMessage(tag,
                        String.format("reticleSpinner.onItemSelected(), " +
                            "reticle in view, name = %s, type = %d",
                            reticleConfig.reticleName, reticleConfig.lineWidth));

                // Only a different name or rank counts as a new choice. A selection event for the
                // reticle already in view, such as one after setSelection in the constructor,
                // therefore keeps distance, RC, rotation, skew, scale and offsets.
                if(!selectedReticle.name.equals(reticleConfig.reticleName) ||
                        selectedReticle.rank != reticleConfig.lineWidth) {
                    settings.setActiveReticle2(selectedReticle);
                    // The span labels are written after setActiveReticle2, so they read
                    // rangefinderState as it stands after the change.
                    minMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.pitch) + "x");
                    maxMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.roll) + "x");
                    // A new reticle starts at the top of its span: distance becomes roll, so the
                    // seek bar lands on 100.
                    settings.staticSettings.distance = settings.rangefinderState.roll;
                    magnifEditText.setText(Units.flexFormat.format(settings.staticSettings.distance));
                    magnifSeekBar.setProgress((int)((settings.staticSettings.distance - settings.rangefinderState.pitch)
                            / (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
                    // With isoValue 0, RC = yaw / distance (yaw 120 at distance 12 gives 10), and
                    // the field of view takes exposureBias unchanged. With isoValue 1, RC is fixed
                    // at 1 and the field of view is exposureBias * yaw / distance, where distance
                    // is read through reticleConfig and so is the roll just set. Any other
                    // isoValue changes neither.
                    if(settings.rangefinderState.isoValue == 0) {
                        reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                                settings.staticSettings.distance);
                        reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
                        rcEditText.setText(Float.toString(reticleConfig.magnification));
                        settings.rangefinderState.exposureTime = settings.rangefinderState.exposureBias;
                    } else if(settings.rangefinderState.isoValue == 1) {
                        reticleConfig.magnification = 1;
                        rcEditText.setText(Float.toString(reticleConfig.magnification));
                        settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                                settings.rangefinderState.yaw / reticleConfig.distance);
                    }

                    // Rotation and skew, which the stroke and text scale buttons adjust, return to
                    // 0 for a new reticle.
                    reticleConfig.rotation = 0;
                    reticleConfig.skew = 0;

                    // Only a field of view above 1 rescales the view, as scale = screenWidth /
                    // (exposureTime * baseSize), with both offsets set to 0. For example,
                    // screenWidth 1080, exposureTime 2 and baseSize 270 give 2. Otherwise the
                    // previous scale and offsets stay.
                    if(settings.rangefinderState.exposureTime > 1)
                    {
                        reticleConfig.scale = settings.screenWidth / (settings.rangefinderState.exposureTime*
                                activity.reticleView.baseSize);
                        reticleConfig.offsetX = 0;
                        reticleConfig.offsetY = 0;
                    }

                    activity.reticleView.invalidate();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Listeners are attached only after every control holds its restored value.
        setUpListeners();
    }


    /**
     * Installs the handlers of the remaining controls, once, from the constructor. Most handlers
     * write one field of reticleConfig or settings and call reticleView.invalidate. That call only
     * schedules a redraw, so several fields can be written before the view draws.
     */
    private void setUpListeners() {
        reticleParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ScopeEditorActivity.class);
                // ScopeEditorActivity is started under request code 104, the same code
                // scopeParamsButton uses, so a returned result cannot tell the two buttons apart.
                activity.startActivityForResult(intent, 104);
            }
        });
        // Shares the selected reticle's .aret file through a chooser. Rank 0 files are read from
        // the active profile's folder under profilesDir and rank 1 files from customReticlesDir.
        // Any other rank builds no file and sends nothing.
        sendScopeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final BallisticModel model = settings;
                final NameRankPair selectedReticle = (NameRankPair) reticleSpinner.getSelectedItem();
                if (selectedReticle == null)
                    return;
                final Activity mActivity = activity;

                File tmpReticleFile = null;
                if (selectedReticle.rank == 0) {
                    final File reticlesDir = new File(model.profilesDir,
                            model.activeProfile.name);
                    tmpReticleFile = new File(reticlesDir,
                            selectedReticle.name + ".aret");
                }
                else if (selectedReticle.rank == 1) {
                    final File reticlesDir = new File(model.customReticlesDir,
                            selectedReticle.name + ".aret");
                    tmpReticleFile = reticlesDir;
                }
                if (tmpReticleFile != null) {
                    final File reticleFile = tmpReticleFile;
                    // The file is sent as a content Uri from FileProvider. Its authority, the
                    // package name plus ".fileprovider", must match a provider declared for the
                    // app, and a file outside that provider's configured paths makes getUriForFile
                    // throw. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app read it, and
                    // the chooser is started under request code 222.
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("*/*");
                    Uri retUri = FileProvider.getUriForFile(
                            mActivity,
                            mActivity.getApplicationContext().getPackageName() + ".fileprovider",
                            reticleFile);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, retUri);
                    shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mActivity.startActivityForResult(
                            Intent.createChooser(shareIntent, "Share File"),
                            222);
                }

            }
        });

        Button reticleNextButton = (Button) findViewById(R.id.reticleNextButton);
        // Steps to the next item in the search dialog's adapter and stops at the last one. That
        // item is then looked up again in the spinner's own adapter and selected there. With an
        // empty dialog list, pos is clamped to -1 and nothing changes.
        reticleNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchableSpinner spinner = reticleSpinner;
                Object selectedItem = spinner.getSelectedItem();
                int pos = SearchableSpinner.indexOf(
                        spinner.searchDialog.adapter, selectedItem);
                pos++;
                if (pos >= spinner.searchDialog.adapter.getCount())
                    pos = spinner.searchDialog.adapter.getCount() - 1;
                if (pos >= 0) {
                    selectedItem = spinner.searchDialog.adapter.getItem(pos);
                    if (selectedItem != null) {
                        pos = SearchableSpinner.indexOf(
                                spinner.adapter, selectedItem);
                        spinner.setSelection(pos);
                    }
                }
            }
        });

        Button reticlePrevButton = (Button) findViewById(R.id.reticlePrevButton);
        // Mirrors Next: it steps one item back in the dialog's adapter, stops at the first item,
        // and selects the same item through the spinner's own adapter.
        reticlePrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SearchableSpinner spinner = reticleSpinner;
                Object selectedItem = spinner.getSelectedItem();
                int pos = SearchableSpinner.indexOf(
                        spinner.searchDialog.adapter, selectedItem);
                pos--;
                if (pos < 0)
                    pos = 0;
                selectedItem = spinner.searchDialog.adapter.getItem(pos);
                if (selectedItem != null) {
                    pos = SearchableSpinner.indexOf(
                            spinner.adapter, selectedItem);
                    spinner.setSelection(pos);
                }
            }
        });

        // Reloads the selected reticle and re-derives its span and field of view, without the name
        // check and without the reset of distance, RC, scale and offsets that a new spinner choice
        // performs.
        refreshReticleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NameRankPair selectedReticle = (NameRankPair)reticleSpinner.getSelectedItem();
                if (selectedReticle == null)
                    return;
                settings.setActiveReticle2(selectedReticle);
                showReticleSpan();

                activity.reticleView.invalidate();
            }
        });
        showUDRLMarkersToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Writes showCenter from the toggle and redraws; the toggle is only made visible
                // in developer mode.
                reticleConfig.showCenter = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        magnifSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromUser) {
                // Only user drags act here. A programmatic setProgress reports fromUser false, so
                // the setProgress inside this handler does not re-enter it.
                if (fromUser) {
                    // Progress i maps back into the span: pitch 3, roll 12 and i 37 give 3 + 9 *
                    // 37 / 100 = 6.33. After MathUtils.roundDouble the bar moves to the rounded
                    // value, using Math.round instead of truncation, so the thumb and the text
                    // agree.
                    settings.staticSettings.distance = settings.rangefinderState.pitch +
                            ((settings.rangefinderState.roll - settings.rangefinderState.pitch) * i / 100.0f);
                    settings.staticSettings.distance = MathUtils.roundDouble(settings.staticSettings.distance);
                    magnifSeekBar.setProgress((int) Math.round(
                            (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                            (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
                    magnifEditText.setText(Double.toString(settings.staticSettings.distance));

                    // Dragging follows the reticle choice's isoValue rule, except that isoValue 1
                    // leaves RC as it is and only the field of view follows: exposureBias 4, yaw
                    // 120 and distance 8 give 4 * 120 / 8 = 60.
                    if(settings.rangefinderState.isoValue == 0) {
                        reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                                settings.staticSettings.distance);
                        reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
                        rcEditText.setText(Float.toString(reticleConfig.magnification));
                    } else if(settings.rangefinderState.isoValue == 1) {
                        settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                                settings.rangefinderState.yaw / settings.staticSettings.distance);
                    }
                    activity.reticleView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        rcPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps distance up by 0.1 and checks only the upper bound: with roll 12, a
                // distance of 11.95 becomes 12.05 and is set to 12. The bar is then placed by
                // truncation, as in the constructor.
                settings.staticSettings.distance += 0.1;
                settings.staticSettings.distance = MathUtils.roundDouble(settings.staticSettings.distance);
                if (settings.staticSettings.distance > settings.rangefinderState.roll)
                    settings.staticSettings.distance = settings.rangefinderState.roll;
                magnifEditText.setText(Units.flexFormat.format(settings.staticSettings.distance));
                magnifSeekBar.setProgress((int)(
                        (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                        (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
                // RC or the field of view follows the new distance by the same isoValue rule as
                // the seek bar, then the view redraws.
                if(settings.rangefinderState.isoValue == 0) {
                    reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                            settings.staticSettings.distance);
                    reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
                    rcEditText.setText(Float.toString(reticleConfig.magnification));
                } else if(settings.rangefinderState.isoValue == 1) {
                    settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                            settings.rangefinderState.yaw / settings.staticSettings.distance);
                }
                activity.reticleView.invalidate();
            }
        });
        rcMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps distance down by 0.1 and checks only the lower bound, pitch. The bar and
                // RC then follow as in the plus button.
                settings.staticSettings.distance -= 0.1;
                settings.staticSettings.distance = MathUtils.roundDouble(settings.staticSettings.distance);
                if (settings.staticSettings.distance < settings.rangefinderState.pitch)
                    settings.staticSettings.distance = settings.rangefinderState.pitch;
                magnifEditText.setText(Units.flexFormat.format(settings.staticSettings.distance));
                magnifSeekBar.setProgress((int)(
                        (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                        (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
                if(settings.rangefinderState.isoValue == 0) {
                    reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                            settings.staticSettings.distance);
                    reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
                    rcEditText.setText(Float.toString(reticleConfig.magnification));
                } else if (settings.rangefinderState.isoValue == 1) {
                    settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                            settings.rangefinderState.yaw / settings.staticSettings.distance);
                }
                activity.reticleView.invalidate();
            }
        });

        rcEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Accepts an RC confirmed with Done, Search or a plain Enter key press;
                // Shift+Enter is ignored. With isoValue 0 the distance is derived back as yaw / RC
                // (120 / 15 = 8), the inverse of the RC rule elsewhere, and the bar and text
                // follow. Other isoValues change only RC.
                if ((i == EditorInfo.IME_ACTION_SEARCH) ||
                        (i == EditorInfo.IME_ACTION_DONE) ||
                        ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if ((keyEvent == null) || !keyEvent.isShiftPressed()) {
                        try {
                            reticleConfig.magnification = Float.parseFloat(rcEditText.getText().toString());
                            // invalidate only schedules the redraw, so the distance written after
                            // it is already in place when the view draws.
                            activity.reticleView.invalidate();

                            if(settings.rangefinderState.isoValue == 0) {
                                settings.staticSettings.distance = settings.rangefinderState.yaw /
                                        reticleConfig.magnification;
                                // The derived distance is not clamped to pitch..roll. Only the bar
                                // position is limited, by the SeekBar's own range.
                                magnifSeekBar.setProgress((int) (
                                        (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                                        (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
                                magnifEditText.setText(Units.flexFormat.format(settings.staticSettings.distance));
                            }
                        } catch (Exception e) {
                            // invalid input is ignored
                        }
                    }
                }
                // Returning false leaves the action unconsumed, so the keyboard's default handling
                // still runs. Text that does not parse lands in the catch before any field is
                // assigned.
                return false;
            }
        });

        magnifEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Uses the same confirmation rule as the RC field. A parsed distance is kept as
                // typed, not clamped, and RC or the field of view follows it by the same isoValue
                // rule as the seek bar.
                if ((i == EditorInfo.IME_ACTION_SEARCH) ||
                        (i == EditorInfo.IME_ACTION_DONE) ||
                        ((keyEvent != null) && (keyEvent.getAction() == KeyEvent.ACTION_DOWN) &&
                                (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                    if ((keyEvent == null) || !keyEvent.isShiftPressed()) {
                        try {
                            settings.staticSettings.distance = Double.parseDouble(magnifEditText.getText().toString());
                            magnifSeekBar.setProgress((int) (
                                    (settings.staticSettings.distance - settings.rangefinderState.pitch) /
                                    (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));

                            if(settings.rangefinderState.isoValue == 0) {
                                reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                                        settings.staticSettings.distance);
                                reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
                                rcEditText.setText(Float.toString(reticleConfig.magnification));
                            } else if(settings.rangefinderState.isoValue == 1) {
                                settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                                        settings.rangefinderState.yaw / settings.staticSettings.distance);
                            }
                            activity.reticleView.invalidate();
                        } catch (Exception e) {
                            // invalid input is ignored
                        }
                    }
                }
                return false;
            }
        });

        Button strokeScaleMinusButton = (Button) findViewById(R.id.strokeScaleMinusButton);
        strokeScaleMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stroke scaling is held in reticleConfig.rotation. Minus steps by
                // settings.stepFine and stops at 0, plus has no upper limit, and zero resets it.
                // Each step is rounded with MathUtils.round(..., 2) so that repeated float steps
                // do not accumulate error.
                reticleConfig.rotation -= settings.stepFine;
                reticleConfig.rotation = MathUtils.round(reticleConfig.rotation, 2);
                if(reticleConfig.rotation < 0)
                    reticleConfig.rotation = 0;
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle stroke scaling: %f", reticleConfig.rotation));
            }
        });

        Button strokeScalePlusButton = (Button) findViewById(R.id.strokeScalePlusButton);
        strokeScalePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.rotation += settings.stepFine;
                reticleConfig.rotation = MathUtils.round(reticleConfig.rotation, 2);
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle stroke scaling: %f", reticleConfig.rotation));
            }
        });

        Button strokeScaleZeroButton = (Button) findViewById(R.id.strokeScaleZeroButton);
        strokeScaleZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.rotation = 0;
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle stroke scaling: %f", reticleConfig.rotation));
            }
        });

        Button textScaleMinusButton = (Button) findViewById(R.id.textScaleMinusButton);
        textScaleMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Text scaling is held in reticleConfig.skew and steps by settings.stepSmall.
                // Unlike stroke scaling, no bound is applied in these handlers, so it can go below
                // 0.
                reticleConfig.skew -= settings.stepSmall;
                reticleConfig.skew = MathUtils.round(reticleConfig.skew, 2);
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle text scaling: %f", reticleConfig.skew));
            }
        });

        Button textScalePlusButton = (Button) findViewById(R.id.textScalePlusButton);
        textScalePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.skew += settings.stepSmall;
                reticleConfig.skew = MathUtils.round(reticleConfig.skew, 2);
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle text scaling: %f", reticleConfig.skew));
            }
        });

        Button textScaleZeroButton = (Button) findViewById(R.id.textScaleZeroButton);
        textScaleZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.skew = 0;
                activity.reticleView.invalidate();
                LogHelper.logMessage(tag, String.format("Reticle text scaling: %f", reticleConfig.skew));
            }
        });

        trajectoryMaxSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each switch handler writes the one field the constructor restored it from, then
                // redraws.
                reticleConfig.showGrid = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        globalLinesSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reticleConfig.showLabels = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        distancesTypeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reticleConfig.invert = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        // The data panel (locked) and the click panel (hidden) show while the menu is closed.
        dataPanelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reticleConfig.locked = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        clicksPanelSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                reticleConfig.hidden = compoundButton.isChecked() ? true : false;
                activity.reticleView.invalidate();
            }
        });

        // The clicks panel's fields, read back as the panel fills them: the turret's reading at
        // zero (absolute) is the zero offset in clicks plus segments (thickness across), and the
        // clicks from the turret's stop (current) add precision (density) to it.
        TextView.OnEditorActionListener clicksListener = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // Runs on any editor action of any of the four fields and reads all four; if one
                // of them does not parse as an int, nothing is stored. It inverts the fill done by
                // clicksControlButton. With zeroOffsetX 0.4 and horizontalClickValue 0.2, round(2)
                // = 2, so absX 5 stores thickness 3 and currentX 4 stores density -1.
                try {
                    int absY = Integer.parseInt(absYClickEditText.getText().toString());
                    int absX = Integer.parseInt(absXClickEditText.getText().toString());
                    int currentY = Integer.parseInt(currentClicksYEditText.getText().toString());
                    int currentX = Integer.parseInt(currentClicksXEditText.getText().toString());
                    // The Y zero offset enters with its sign flipped and the X one as it is. The
                    // float cast followed by Math.round picks the nearest whole click.
                    reticleConfig.segments = absY - Math.round((float)(-settings.zeroOffsetY / settings.verticalClickValue));
                    reticleConfig.thickness = absX - Math.round((float)(settings.zeroOffsetX / settings.horizontalClickValue));
                    reticleConfig.precision = currentY - absY;
                    reticleConfig.density = currentX - absX;
                    activity.reticleView.invalidate();
                } catch (Exception e) {
                    // invalid input is ignored
                }
                return false;
            }
        };
        absYClickEditText.setOnEditorActionListener(clicksListener);
        absXClickEditText.setOnEditorActionListener(clicksListener);
        currentClicksYEditText.setOnEditorActionListener(clicksListener);
        currentClicksXEditText.setOnEditorActionListener(clicksListener);

        targetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                RankedName2 rn = (RankedName2) targetSpinner.getSelectedItem();
                // The chosen image is decoded from settings.targetsDir into
                // reticleView.reticleBitmap. BitmapFactory.decodeFile returns null for a file it
                // cannot decode, and that result is stored as it is.
                File f = new File(settings.targetsDir, rn.name);
                activity.reticleView.reticleBitmap = BitmapFactory.decodeFile(f.getAbsolutePath());

                // A name with exactly three "_" parts after dropping ".png" carries its step
                // sizes. The character after the first "_" and after the second "_" is skipped,
                // and the rest is parsed. Example: "grid_h2.5_w3.png" gives stepHeight 2.5 and
                // stepWidth 3. Any other part count gives 0 for both, as does a part that does
                // not hold a number after its first character.
                try {
                    String[] words = rn.name.replace(".png", "").split("_");
                    activity.reticleView.stepWidth = words.length == 3 ? Float.parseFloat(words[2].substring(1)) : 0;
                    words = rn.name.replace(".png", "").split("_");
                    activity.reticleView.stepHeight = words.length == 3 ? Float.parseFloat(words[1].substring(1)) : 0;
                } catch (NumberFormatException e) {
                    activity.reticleView.stepWidth = 0;
                    activity.reticleView.stepHeight = 0;
                }
                activity.reticleView.invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        targetTypeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Each marker type writes its mode number, sets strokePaint to STROKE style and
                // redraws. An id outside these cases changes nothing.
                switch (checkedId) {
                    case R.id.targetTypeCheckRadioButton:
                        reticleConfig.mode = 1;
                        activity.reticleView.strokePaint.setStyle(Paint.Style.STROKE);
                        activity.reticleView.invalidate();
                        break;
                    case R.id.targetTypeDotRadioButton:
                        reticleConfig.mode = 3;
                        activity.reticleView.strokePaint.setStyle(Paint.Style.STROKE);
                        activity.reticleView.invalidate();
                        break;
                    case R.id.targetTypeXRadioButton:
                        reticleConfig.mode = 2;
                        activity.reticleView.strokePaint.setStyle(Paint.Style.STROKE);
                        activity.reticleView.invalidate();
                        break;
                    case R.id.targetTypeCrossRadioButton:
                        reticleConfig.mode = 0;
                        activity.reticleView.strokePaint.setStyle(Paint.Style.STROKE);
                        activity.reticleView.invalidate();
                        break;
                    case R.id.targetTypeCircle1RadioButton:
                        reticleConfig.mode = 4;
                        activity.reticleView.strokePaint.setStyle(Paint.Style.STROKE);
                        activity.reticleView.invalidate();
                        break;
                }

            }
        });

        Button targetSizeMinusButton = (Button) findViewById(R.id.targetSizeMinusButton);
        targetSizeMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Target size (reticleConfig.range) steps down by 0.5, and any result under 0.5
                // becomes 0.1: 1.0 goes to 0.5, 0.5 to 0.1, and 0.1 stays at 0.1.
                reticleConfig.range -= 0.5f;
                if (reticleConfig.range < 0.5)
                    reticleConfig.range = 0.1f;
                activity.reticleView.invalidate();
            }
        });

        Button targetSizePlusButton = (Button) findViewById(R.id.targetSizePlusButton);
        targetSizePlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plus has no upper limit. From the 0.1 floor it gives 0.6, 1.1 and so on, off the
                // 0.5 grid.
                reticleConfig.range += 0.5f;
                activity.reticleView.invalidate();
            }
        });

        Button targetSizeZeroButton = (Button) findViewById(R.id.targetSizeZeroButton);
        targetSizeZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Zero resets the size to 10, not to 0.
                reticleConfig.range = 10f;
                activity.reticleView.invalidate();
            }
        });
        Button markerStrokeWidthMinusButton = (Button) findViewById(R.id.markerStrokeWidthMinusButton);
        markerStrokeWidthMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marker stroke width (reticleConfig.zoom) steps by 0.5, has a floor of 1, and its
                // zero button resets it to 1.
                reticleConfig.zoom -= 0.5f;
                if (reticleConfig.zoom < 1f)
                    reticleConfig.zoom = 1f;
                activity.reticleView.invalidate();
            }
        });

        Button markerStrokeWidthPlusButton = (Button) findViewById(R.id.markerStrokeWidthPlusButton);
        markerStrokeWidthPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.zoom += 0.5f;
                activity.reticleView.invalidate();
            }
        });

        Button markerStrokeWidthZeroButton = (Button) findViewById(R.id.markerStrokeWidthZeroButton);
        markerStrokeWidthZeroButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.zoom = 1f;
                activity.reticleView.invalidate();
            }
        });


        targetOverlaySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // When on, strokes use SRC_OVER and are drawn over what the canvas already holds.
                // When off, DST_OVER puts them behind existing pixels. A new PorterDuffXfermode is
                // set on each change.
                reticleConfig.visible = compoundButton.isChecked() ? true : false;
                if (compoundButton.isChecked())
                    activity.reticleView.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                else
                    activity.reticleView.strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
                activity.reticleView.invalidate();
            }
        });

        Button scopeParamsButton = (Button) findViewById(R.id.scopeParamsButton);
        scopeParamsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ScopeEditorActivity.class);
                // Opens the same editor as reticleParamsButton, under the same request code 104.
                activity.startActivityForResult(intent, 104);
            }
        });

        // The entries to the program's other screens. BulletBaseActivity is reached from
        // ProfileActivity's profile options and from Lab 2.
        addScreenEntry(R.id.static_menu_profileButton, ProfileActivity.class);
        findViewById(R.id.static_menu_profilesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the entries around it, this button opens the profile dialog instead of a
                // screen.
                showProfilesDialog();
            }
        });
        addScreenEntry(R.id.static_menu_tableButton, TableActivity2.class);
        addScreenEntry(R.id.static_menu_dynamicButton, DynamicActivity.class);
        addScreenEntry(R.id.static_menu_udrlButton, UDRLActivity.class);
        addScreenEntry(R.id.static_menu_bcToolButton, BCToolActivity.class);
        addScreenEntry(R.id.static_menu_bcTool2Button, BCTool2Activity.class);
        addScreenEntry(R.id.static_menu_rcToolButton, RCToolActivity.class);
        addScreenEntry(R.id.static_menu_lab1Button, Lab1Activity.class);
        addScreenEntry(R.id.static_menu_lab2Button, Lab2Activity.class);
        // The measured slope comes back to the activity under request code 106.
        findViewById(R.id.static_menu_slopeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.startActivityForResult(new Intent(activity, CameraSlopeInputActivity.class), 106);
            }
        });
        addScreenEntry(R.id.static_menu_devicesButton, ExternalDevicesActivity.class);
        // DataImportActivity imports the file of an ACTION_VIEW intent, so this entry first lets
        // the user pick a file; the activity hands the picked file on under request code 105.
        findViewById(R.id.static_menu_importButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("*/*");
                pick.addCategory(Intent.CATEGORY_OPENABLE);
                activity.startActivityForResult(Intent.createChooser(pick, activity.getString(R.string.static_menu_import_file)), 105);
            }
        });
        addScreenEntry(R.id.static_menu_infoButton, InfoActivity.class);

        CheckBox horizontalClicksLockCheckBox = (CheckBox) findViewById(R.id.horizontalClicksLockCheckBox);
        horizontalClicksLockCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The clicks-panel checkboxes use click listeners, not checked-change listeners,
                // so the setChecked calls that restore them when the panel opens do not write the
                // fields back. Each box writes one reticleConfig field and requests no redraw.
                reticleConfig.highlighted = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox clickZeroingCheckBox = (CheckBox) findViewById(R.id.clickZeroingCheckBox);
        clickZeroingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The zeroing and limits boxes also show or hide their own sub-layout.
                findViewById(R.id.clicksZeroingLayout).setVisibility(((CheckBox)view).isChecked() ? View.VISIBLE : View.GONE);
                reticleConfig.dimmed = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox clickLimitsAccountingCheckBox = (CheckBox) findViewById(R.id.clickLimitsAccountingCheckBox);
        clickLimitsAccountingCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                findViewById(R.id.clicksLimitsLayout).setVisibility(((CheckBox)view).isChecked() ? View.VISIBLE : View.GONE);
                reticleConfig.flipX = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox relativeMoaeCheckBox = (CheckBox) findViewById(R.id.relativeMoaCheckBox);
        relativeMoaeCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.showHints = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox relativeMradCheckBox = (CheckBox) findViewById(R.id.relativeMradCheckBox);
        relativeMradCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.showBorder = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox relativeClicksCheckBox = (CheckBox) findViewById(R.id.relativeClicksCheckBox);
        relativeClicksCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.showScale = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox absoluteMoaCheckBox = (CheckBox) findViewById(R.id.absoluteMoaCheckBox);
        absoluteMoaCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.showDots = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox absoluteMradCheckBox = (CheckBox) findViewById(R.id.absoluteMradCheckBox);
        absoluteMradCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.showMarks = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox absoluteClicksCheckBox = (CheckBox) findViewById(R.id.absoluteClicksCheckBox);
        absoluteClicksCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.snapToGrid = ((CheckBox)view).isChecked() ? true : false;
            }
        });

        CheckBox accountFullRotationsCheckBox = (CheckBox) findViewById(R.id.accountFullRotationsCheckBox);
        accountFullRotationsCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reticleConfig.smooth = ((CheckBox) view).isChecked() ? true : false;
                // Full rotations are refused while rangefinderState.sceneMode is 1 or less. The
                // box is unchecked again, the field is set back to false, and a message dialog
                // appears that closes on OK or on a touch outside it.
                if (reticleConfig.smooth && (settings.rangefinderState.sceneMode <= 1)) {
                    reticleConfig.smooth = false;
                    ((CheckBox) view).setChecked(false);
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.dialog_no_reticle, null);
                    final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
                    dialog.setContentView(layout);
                    TextView noReticleTextView = (TextView) layout.findViewById(R.id.dialog_no_reticle_TextView);
                    noReticleTextView.setText(activity.getString(R.string.message_incorrect_clicks_in_turn));
                    Button okButton = (Button) layout.findViewById(R.id.dialog_no_reticle_okButton);
                    okButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.cancel();
                        }
                    });
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.show();
                }
            }
        });

        reticleControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each sub-panel opener makes its panel visible, hides mainMenuPanel, sets
                // openedPanel to 1 and lets the activity adjust its bottom margin. This one also
                // raises the two developer controls above other views when reticleDeveloperMode is
                // set.
                reticleControlLayout.setVisibility(View.VISIBLE);
                if (settings.reticleDeveloperMode) {
                    refreshReticleButton.setVisibility(View.VISIBLE);
                    refreshReticleButton.bringToFront();
                    showUDRLMarkersToggle.setVisibility(View.VISIBLE);
                    showUDRLMarkersToggle.bringToFront();
                }
                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });


        clicksControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the clicks panel shows, every checkbox and both sub-layouts are set from
                // reticleConfig, and the four click fields are recomputed from the current zero
                // offsets and click values.
                clicksControlLayout.setVisibility(View.VISIBLE);

                CheckBox relativeMoaeCheckBox = (CheckBox) findViewById(R.id.relativeMoaCheckBox);
                relativeMoaeCheckBox.setChecked(reticleConfig.showHints);

                CheckBox relativeMradCheckBox = (CheckBox) findViewById(R.id.relativeMradCheckBox);
                relativeMradCheckBox.setChecked(reticleConfig.showBorder);

                CheckBox relativeClicksCheckBox = (CheckBox) findViewById(R.id.relativeClicksCheckBox);
                relativeClicksCheckBox.setChecked(reticleConfig.showScale);

                CheckBox absoluteMoaCheckBox = (CheckBox) findViewById(R.id.absoluteMoaCheckBox);
                absoluteMoaCheckBox.setChecked(reticleConfig.showDots);

                CheckBox absoluteMradCheckBox = (CheckBox) findViewById(R.id.absoluteMradCheckBox);
                absoluteMradCheckBox.setChecked(reticleConfig.showMarks);

                CheckBox absoluteClicksCheckBox = (CheckBox) findViewById(R.id.absoluteClicksCheckBox);
                absoluteClicksCheckBox.setChecked(reticleConfig.snapToGrid);

                CheckBox horizontalClicksLockCheckBox = (CheckBox) findViewById(R.id.horizontalClicksLockCheckBox);
                horizontalClicksLockCheckBox.setChecked(reticleConfig.highlighted);

                CheckBox accountFullRotationsCheckBox = (CheckBox) findViewById(R.id.accountFullRotationsCheckBox);
                // The box shows as checked only when the setting is on and sceneMode is above 1,
                // matching the refusal rule in its click handler.
                accountFullRotationsCheckBox.setChecked(reticleConfig.smooth && (settings.rangefinderState.sceneMode > 1));

                CheckBox clickLimitsAccountingCheckBox = (CheckBox) findViewById(R.id.clickLimitsAccountingCheckBox);
                clickLimitsAccountingCheckBox.setChecked(reticleConfig.flipX);
                findViewById(R.id.clicksLimitsLayout).setVisibility(reticleConfig.flipX ? View.VISIBLE : View.GONE);

                CheckBox clickZeroingCheckBox = (CheckBox) findViewById(R.id.clickZeroingCheckBox);
                clickZeroingCheckBox.setChecked(reticleConfig.dimmed);
                findViewById(R.id.clicksZeroingLayout).setVisibility(reticleConfig.dimmed ? View.VISIBLE : View.GONE);

                // Current clicks add precision or density on top of the absolute value computed
                // below. Example: zeroOffsetY -0.5, verticalClickValue 0.1, segments 2,
                // precision 3 gives round(5) + 2 = 7 absolute and 10 current.
                int clicksCalculatedY = reticleConfig.precision +
                        Math.round((float)(-settings.zeroOffsetY / settings.verticalClickValue)) + reticleConfig.segments;
                int clicksCalculatedX =  reticleConfig.density +
                        Math.round((float)(settings.zeroOffsetX / settings.horizontalClickValue)) + reticleConfig.thickness;

                currentClicksXEditText.setText(Integer.toString(clicksCalculatedX));
                currentClicksYEditText.setText(Integer.toString(clicksCalculatedY));

                // The absolute values are the zero offset in whole clicks plus the stored segments
                // or thickness. The current values above are these plus precision or density.
                int y = Math.round((float)(-settings.zeroOffsetY / settings.verticalClickValue)) + reticleConfig.segments;
                int x = Math.round((float)(settings.zeroOffsetX / settings.horizontalClickValue)) + reticleConfig.thickness;

                absXClickEditText.setText(Integer.toString(x));
                absYClickEditText.setText(Integer.toString(y));

                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });

        rcControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rcControlLayout.setVisibility(View.VISIBLE);
                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });

        colorsControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                colorsControlScroll.setVisibility(View.VISIBLE);
                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });

        dayControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both presets swap lineColor and shadowColor between #000000 and #ffffff and set
                // their own highlight and accent colors. applyColors then passes them on to the
                // activity's views.
                if (dayControlButton.isChecked()) {
                    reticleConfig.lineColor = Color.parseColor("#000000");
                    reticleConfig.shadowColor = Color.parseColor("#ffffff");
                    reticleConfig.highlightColor = Color.parseColor("#55ff55");
                    reticleConfig.accentColor = Color.parseColor("#ff7777");
                } else {
                    reticleConfig.lineColor = Color.parseColor("#ffffff");
                    reticleConfig.shadowColor = Color.parseColor("#000000");
                    reticleConfig.highlightColor = Color.parseColor("#00ff00");
                    reticleConfig.accentColor = Color.parseColor("#FFcc6566");
                }

                activity.applyColors();
                activity.reticleView.invalidate();
            }
        });

        // The theme and the language are kept in LangPref for later starts (App and LocaleHelper
        // read them there); the screen is then built again in them.
        themeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                App.themeName = themeButton.isChecked() ? "light" : "dark";
                // commit writes synchronously, so the new theme is stored before recreate rebuilds
                // the screen.
                activity.getSharedPreferences("LangPref", Context.MODE_PRIVATE).edit()
                        .putString("theme", App.themeName).commit();
                activity.recreate();
            }
        });

        languageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The language is saved and then loaded again before recreate, so the rebuilt
                // activity comes up in it.
                LocaleHelper.saveLanguage(activity, languageButton.isChecked() ? "ru" : "en");
                LocaleHelper.loadLanguage(activity);
                activity.recreate();
            }
        });

        targetControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                targetControlLayout.setVisibility(View.VISIBLE);
                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });

        viewControlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewControlLayout.setVisibility(View.VISIBLE);
                mainMenuPanel.setVisibility(View.GONE);
                openedPanel = 1;
                activity.adjustBottomMargin();
            }
        });


        reticleColorView.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                // The pickers map reticle to lineColor, background to shadowColor, target to
                // highlightColor and distances to accentColor. The background handler sets
                // backgroundView directly instead of calling applyColors.
                reticleConfig.lineColor = color;
                activity.applyColors();
                activity.reticleView.invalidate();
            }
        });

        backgroundColorView.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                reticleConfig.shadowColor = color;
                activity.backgroundView.setBackgroundColor(reticleConfig.shadowColor);
                activity.reticleView.invalidate();
            }
        });

        targetColorView.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                reticleConfig.highlightColor = color;
                activity.applyColors();
                activity.reticleView.invalidate();
            }
        });

        distancesColorView.setOnColorChangeEventListener(new ColorChangeListener() {
            @Override
            public void onColorChanged(int color) {
                reticleConfig.accentColor = color;
                activity.applyColors();
                activity.reticleView.invalidate();
            }
        });
    }

    /**
     * Shows the active reticle's magnification span and derives the field of view (exposureTime)
     * from it, as a freshly loaded reticle needs.
     */
    private void showReticleSpan() {
        minMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.pitch) + "x");
        maxMagnificationView.setText(Units.threePlaceFormat.format(settings.rangefinderState.roll) + "x");

        // Uses the same isoValue rule as a new reticle choice, and any other isoValue leaves
        // exposureTime untouched. Distance is read through reticleConfig, which is the same field
        // as staticSettings.distance.
        if(settings.rangefinderState.isoValue == 0) {
            settings.rangefinderState.exposureTime = settings.rangefinderState.exposureBias;
        } else if(settings.rangefinderState.isoValue == 1) {
            settings.rangefinderState.exposureTime = (float) (settings.rangefinderState.exposureBias *
                settings.rangefinderState.yaw / reticleConfig.distance);
        }
    }

    /**
     * The reticle in view was saved in the scope editor and loaded again: its span and field of
     * view as the refresh button derives them, and RC and the seek bar for the magnification in
     * view as a reticle choice derives them.
     */
    public void onReticleSaved() {
        showReticleSpan();
        // Unlike a new reticle choice, distance is not reset to roll, so RC follows the
        // magnification already in view.
        if(settings.rangefinderState.isoValue == 0) {
            reticleConfig.magnification = (float) (settings.rangefinderState.yaw /
                    settings.staticSettings.distance);
            reticleConfig.magnification = MathUtils.round(reticleConfig.magnification, 5);
        } else if(settings.rangefinderState.isoValue == 1) {
            reticleConfig.magnification = 1;
        }
        rcEditText.setText(Float.toString(reticleConfig.magnification));
        // The bar is placed by truncation against the span that showReticleSpan has just shown.
        magnifSeekBar.setProgress((int)((settings.staticSettings.distance - settings.rangefinderState.pitch)
                / (settings.rangefinderState.roll - settings.rangefinderState.pitch) * 100.0));
    }

    /**
     * The profile names to choose from, then New, Duplicate and Delete (of the active profile). A
     * chosen profile becomes active and is kept for the next start; the screen is built again
     * for it. After New or Duplicate the list shows again with the new name.
     */
    private void showProfilesDialog() {
        final int count = settings.profileNames.size();
        // toArray fills the first count slots of an array that is count + 3 long, and the three
        // slots after the names are then set to the actions. Positions 0..count-1 are profiles,
        // count is New, count + 1 is Duplicate and count + 2 is Delete.
        String[] options = settings.profileNames.toArray(new String[count + 3]);
        options[count] = activity.getString(R.string.static_menu_new_profile);
        options[count + 1] = activity.getString(R.string.static_menu_duplicate_profile);
        options[count + 2] = activity.getString(R.string.static_menu_delete_profile);

        View layout = activity.getLayoutInflater().inflate(R.layout.custom_listview, null);
        final Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(layout);
        ListView listView = layout.findViewById(R.id.listView1);
        listView.setAdapter(new ArrayAdapter<String>(activity, R.layout.profile_options_item, options));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int option, long id) {
                // The dialog closes before any action. New and Duplicate then open a fresh dialog,
                // which reads count again and so lists the new profile.
                dialog.cancel();
                if (option < count) {
                    // The chosen profile is activated by name before the activity is rebuilt for
                    // it.
                    settings.setActiveBallisticProfile2(settings.profileNames.get(option));
                    // The old menu's views are not saved into the new screen: its menu comes
                    // from the chosen profile's own settings.
                    activity.baseFrameLayout.setSaveFromParentEnabled(false);
                    activity.recreate();
                } else if (option == count) {
                    settings.createNewProfile();
                    showProfilesDialog();
                } else if (option == count + 1) {
                    settings.duplicateActiveProfile();
                    showProfilesDialog();
                } else {
                    confirmDeleteProfile();
                }
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Asks before the active profile's folder is deleted; then the first of the profiles left
     * becomes active, as after an import ("Default profile" is made when none is left).
     */
    private void confirmDeleteProfile() {
        View layout = activity.getLayoutInflater().inflate(R.layout.dialog_delete_profile, null);
        Dialog dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(layout);
        ((TextView) layout.findViewById(R.id.dialog_delete_profile_TextView)).setText(
                activity.getString(R.string.static_menu_delete_profile_question, settings.activeProfile.name));
        layout.findViewById(R.id.dialog_delete_profile_yes_button).setOnClickListener(new ConfirmClickListener(new ConfirmAction() {
            @Override
            public void perform() {
                // Deleting, reloading the names and activating index 0 happen in this order, so
                // get(0) reads the list without the deleted profile.
                settings.deleteProfileDir2(settings.activeProfile.name);
                settings.loadBallisticProfileNames();
                settings.setActiveBallisticProfile2(settings.profileNames.get(0));
                activity.baseFrameLayout.setSaveFromParentEnabled(false);
                activity.recreate();
            }
        }, dialog));
        layout.findViewById(R.id.dialog_delete_profile_no_button).setOnClickListener(new CancelClickListener(dialog));
        dialog.show();
    }

    /**
     * Makes the main panel's button buttonId start the given screen.
     */
    private void addScreenEntry(int buttonId, final Class<?> screen) {
        findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A plain startActivity: these screens return no result here, unlike the editor,
                // slope and import entries, which use startActivityForResult.
                activity.startActivity(new Intent(activity, screen));
            }
        });
    }
}
