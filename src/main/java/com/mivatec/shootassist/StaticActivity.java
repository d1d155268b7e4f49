package com.mivatec.shootassist;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatec.shootassist.Services.UtteranceService;

import unnamed.AppSecurityGuard;
import unnamed.ArrayUtils;
import unnamed.BallisticModel;
import unnamed.DistanceKeypad;
import unnamed.DistanceListener;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NameRankPair;
import unnamed.NotificationHelper;
import unnamed.ReticleAdapter;
import unnamed.ReticleSettings;
import unnamed.ScopeOverlayView;
import unnamed.StaticMenuView;
import unnamed.Units;

/**
 * The main screen and the program's start: a reticle drawn for the active profile with its holds
 * (ScopeOverlayView), the menu panel at the bottom (StaticMenuView) and a distance keypad.
 */
public class StaticActivity extends Activity {

    public BallisticModel profile;
    public ReticleSettings settings;
    public ViewGroup baseFrameLayout;
    public View backgroundView;
    public ScopeOverlayView reticleView;
    public ViewGroup controlPanel;
    public StaticMenuView menu;
    public DistanceKeypad distanceInput;
    public Button menuButton;
    public Button distanceButton;
    public TextView profileInfoTextView;
    private boolean exitPending = false;
    /** A slope accepted on the camera slope screen, applied after onResume's solve. */
    private Float acceptedSlope;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    /**
     * The licence session starts before anything is built; a refusal finishes the activity. The
     * model is built anew and solved before the reticle view reads it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        App.applyTheme(this);
        LogHelper.logMessage("StaticActivity", "onCreate()");
        super.onCreate(savedInstanceState);

        AppSecurityGuard.start(this);

        // The work folder needs storage and the camera screens the camera; they only check.
        if (!BallisticModel.hasStoragePermission(this) || !BallisticModel.hasCameraPermission(this)) {
            this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 1);
        }

        this.profile = BallisticModel.initialize(this);
        this.settings = this.profile.staticSettings;
        this.profile.recalcBallistics();
        this.profile.initCache();

        // The devices screen's "connect on start" and "speak on start": the default rangefinder's
        // service and the speech service start as that screen's toggles start them.
        if (this.profile.autoRfConnect && !this.profile.defaultRfAddress.equals("")) {
            int i = ArrayUtils.indexOf(this.profile.rfTypeNames, this.profile.defaultRfType);
            if (i >= 0) {
                this.profile.currentUnitsName = this.profile.rfTypeNames[i];
                NotificationHelper.startServiceCompat(this, this.profile.rfServiceClasses[i]);
            }
        }
        if (this.profile.autoUttStart) {
            NotificationHelper.startServiceCompat(this, UtteranceService.class);
        }

        this.setContentView(R.layout.activity_main);
        this.baseFrameLayout = this.findViewById(R.id.base_frame_layout);
        this.backgroundView = this.findViewById(R.id.backgroundView);
        this.controlPanel = this.findViewById(R.id.controlPanel);
        this.menuButton = this.findViewById(R.id.menuButton);
        this.distanceButton = this.findViewById(R.id.distanceButton);
        this.profileInfoTextView = this.findViewById(R.id.profileInfoTextView);

        // The reticle goes right above the background, so the menu panel and buttons cover it.
        this.reticleView = new ScopeOverlayView(this.getApplicationContext(), this);
        this.baseFrameLayout.addView(this.reticleView, 1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));

        // StaticMenuView looks up two buttons in this layout, so it is built after setContentView.
        this.menu = new StaticMenuView(this.getApplicationContext(), this);
        this.controlPanel.addView(this.menu);

        this.distanceInput = new DistanceKeypad(this.getApplicationContext(), this);
        this.baseFrameLayout.addView(this.distanceInput);
        this.distanceInput.setVisibility(View.INVISIBLE);
        this.distanceInput.listener = new DistanceListener() {
            @Override
            public void onAccept() {
                // Input that does not parse keeps the previous distance.
                try {
                    StaticActivity.this.profile.targetDistance = Double.parseDouble(StaticActivity.this.distanceInput.input);
                } catch (Exception e) {
                    // invalid input is ignored
                }
                StaticActivity.this.distanceInput.setVisibility(View.INVISIBLE);
                StaticActivity.this.reticleView.invalidate();
            }

            @Override
            public void onCancel() {
                StaticActivity.this.distanceInput.setVisibility(View.INVISIBLE);
            }
        };

        this.applyColors();
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Pushes the reticle colours of the static settings to the reticle's paints, the profile
     * name and the background.
     */
    public final void applyColors() {
        this.profileInfoTextView.setTextColor(this.settings.lineColor);
        this.reticleView.linePaint.setColor(this.settings.lineColor);
        this.reticleView.solidPaint.setColor(this.settings.lineColor);
        this.reticleView.panelPaint.setColor(this.settings.accentColor);
        this.reticleView.strokePaint.setColor(this.settings.highlightColor);
        this.backgroundView.setBackgroundColor(this.settings.shadowColor);
    }

    /**
     * Lifts the reticle above the menu panel while the panel shows, and gives it the whole screen
     * back when the panel is hidden.
     */
    public final void adjustBottomMargin() {
        int bottom = 0;
        if (this.controlPanel.getVisibility() == View.VISIBLE) {
            this.controlPanel.measure(View.MeasureSpec.makeMeasureSpec(this.baseFrameLayout.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(this.baseFrameLayout.getHeight(), View.MeasureSpec.AT_MOST));
            bottom = this.controlPanel.getMeasuredHeight();
        }
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) this.reticleView.getLayoutParams();
        params.setMargins(0, 0, 0, bottom);
        this.reticleView.setLayoutParams(params);
    }

    public void onMenuButtonClick(View view) {
        this.controlPanel.setVisibility(View.VISIBLE);
        this.controlPanel.bringToFront();
        this.menuButton.setVisibility(View.INVISIBLE);
        this.distanceButton.setVisibility(View.INVISIBLE);
        this.adjustBottomMargin();
    }

    public void onDistanceButtonClick(View view) {
        // Distance input allows decimals but no sign.
        this.distanceInput.decimalEnabled = true;
        this.distanceInput.negativeLocked = true;
        this.distanceInput.unitPrefix = String.format("%s [%s]: ", this.getString(R.string.input_distance), Units.distanceUnit);
        this.distanceInput.show();
    }

    /**
     * With the menu open, back leaves an opened panel for the main panel (saving the static
     * settings and binding the shown reticle to the profile), or closes the menu. Otherwise it
     * takes two presses within 2000 ms to leave.
     */
    @Override
    public void onBackPressed() {
        if (this.controlPanel.getVisibility() == View.VISIBLE) {
            if (this.menu.openedPanel == 1) {
                this.profile.saveSettingsToFile2(this.settings, ".static");
                NameRankPair currentReticle = (NameRankPair) this.menu.reticleSpinner.getSelectedItem();
                if (currentReticle != null) {
                    this.profile.setReticleToActiveProfile2(currentReticle);
                    this.profile.refreshReticleNames2(this.profile.activeProfile.name);
                    ((ReticleAdapter) this.menu.reticleSpinner.getAdapter()).notifyDataSetChanged();
                    this.menu.reticleSpinner.setSelection(this.profile.getReticleIndex(this.settings.reticleName, this.settings.lineWidth));
                }
                this.menu.reticleControlLayout.setVisibility(View.GONE);
                this.menu.rcControlLayout.setVisibility(View.GONE);
                this.menu.viewControlLayout.setVisibility(View.GONE);
                this.menu.colorsControlScroll.setVisibility(View.GONE);
                this.menu.targetControlLayout.setVisibility(View.GONE);
                this.menu.clicksControlLayout.setVisibility(View.GONE);
                this.menu.refreshReticleButton.setVisibility(View.GONE);
                this.menu.showUDRLMarkersToggle.setVisibility(View.GONE);
                this.menu.mainMenuPanel.setVisibility(View.VISIBLE);
                this.menu.openedPanel = 0;
            } else {
                this.controlPanel.setVisibility(View.GONE);
                this.menuButton.setVisibility(View.VISIBLE);
                this.distanceButton.setVisibility(View.VISIBLE);
            }
            this.adjustBottomMargin();
            this.reticleView.invalidate();
            return;
        }

        if (this.exitPending) {
            super.onBackPressed();
            return;
        }
        this.exitPending = true;
        Toast.makeText(this, this.getResources().getText(R.string.mainmenu_exit_message), Toast.LENGTH_SHORT).show();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                StaticActivity.this.exitPending = false;
            }
        }, 2000L);
    }

    /**
     * 104: the scope editor saved a reticle under name and type (rank); the reticles are listed
     * again and the saved one is shown. 105: a file picked for import is handed to the importer.
     * 106: the slope measured on the camera slope screen, kept for onResume.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == 104) {
            NameRankPair saved = new NameRankPair(data.getStringExtra("name"), data.getIntExtra("type", 0));
            // The adapters hold reticleEntries itself, so the list is re-read in place, with the
            // profile's copy first as Back lists it.
            this.profile.reticleEntries.clear();
            this.profile.reticleEntries.addAll(this.profile.getReticleList());
            this.profile.refreshReticleNames2(this.profile.activeProfile.name);
            ((ReticleAdapter) this.menu.reticleSpinner.getAdapter()).notifyDataSetChanged();
            this.profile.setActiveReticle2(saved);
            this.menu.onReticleSaved();
            this.menu.reticleSpinner.setSelection(this.profile.getReticleIndex(saved.name, saved.rank));
            this.reticleView.invalidate();
        }
        if (requestCode == 106) {
            this.acceptedSlope = data.getFloatExtra("slope", 0);
        }
        if (requestCode == 105 && data.getData() != null) {
            this.startActivity(new Intent(Intent.ACTION_VIEW, data.getData(), this, DataImportActivity.class));
        }
    }

    /**
     * Another screen may have changed the profile or the conditions: the holds are solved again.
     * The solve clears the slope, so an accepted camera slope is applied after it, as
     * ControlService applies one.
     */
    @Override
    public void onResume() {
        App.recreateIfThemeChanged(this);
        super.onResume();
        this.profile.recalcBallistics();
        if (this.acceptedSlope != null) {
            this.profile.setPitch(this.acceptedSlope);
            this.acceptedSlope = null;
        }
        this.profile.updateBaseCache();
        this.profileInfoTextView.setText(this.profile.activeProfile.name);
        this.reticleView.invalidate();
    }

    @Override
    public void onDestroy() {
        LogHelper.logMessage("StaticActivity", "onDestroy()");
        AppSecurityGuard.stopSession();
        super.onDestroy();
    }
}
