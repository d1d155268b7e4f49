/*
 * Lets the user measure a slope angle through the camera. onCreate stacks a full-screen
 * CameraPreview and an AngleOverlayView in the base frame layout, then a one-shot layout listener
 * sizes the overlay's angle band and shifts the preview up by half of it. While the activity is
 * resumed, SensorCompass feeds readings to the overlay, and it is unregistered on pause. The
 * accept button returns overlay.angle to the caller under the "slope" extra with RESULT_OK. Both
 * accept and back first write slopeW, slopeX and slopeY into the shared BallisticModel's pitch,
 * tilt and roll angles, which onCreate copied out of it.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;

import unnamed.AngleOverlayView;
import unnamed.BallisticModel;
import unnamed.CameraPreview;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.SensorCompass;

public class CameraSlopeInputActivity extends Activity {

    public Button zoomPlusButton;
    public Button zoomMinusButton;
    public Button acceptButton;
    public Button zeroingButton;
    public ViewGroup frameLayout;

    public float slopeW;
    public float slopeX;
    public float slopeY;

    public BallisticModel settings;
    public CameraPreview preview;
    public AngleOverlayView overlay;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back never calls setResult, so the caller gets the default RESULT_CANCELED, but the
        // three angles are still written into the model first.
        settings.pitchAngle = slopeW;
        settings.tiltAngle = slopeX;
        settings.rollAngle = slopeY;

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogHelper.logMessage("CameraSlopeInputActivity", "onCreate()");

        // Without camera permission the activity finishes before any view, field or listener is
        // set up, so settings, preview and overlay stay null.
        if(!BallisticModel.hasCameraPermission(this))
        {
            LogHelper.logMessage("CameraSlopeInputActivity", "onCreate() -> no camera permission, exit");
            this.finish();
            return;
        }

        App.applyTheme(this);

        settings = BallisticModel.getInstance(null);

        slopeW = settings.pitchAngle;
        slopeX = settings.tiltAngle;
        slopeY = settings.rollAngle;

        // Height in pixels of the angle band, scaled by screen density; with densityScale 2.0 it
        // is 150 * 2.0 = 300 px.
        final float angleHeightUnit = 150 * settings.densityScale;

        setContentView(R.layout.activity_camera_slope_input);

        frameLayout = findViewById(R.id.base_frame_layout);
        acceptButton = findViewById(R.id.slopeAcceptButton);
        zoomPlusButton = findViewById(R.id.zoomPlusButton);
        zoomMinusButton = findViewById(R.id.zoomMinusButton);
        zeroingButton = findViewById(R.id.slopeZeroingButton);

        // The preview is added first and the overlay second, so the overlay draws on top of the
        // camera image.
        preview = new CameraPreview(getApplicationContext(), this, true,
                Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        FrameLayout.LayoutParams cprev = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        frameLayout.addView(preview, cprev);

        overlay = new AngleOverlayView(getApplicationContext(), this);
        FrameLayout.LayoutParams coverl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        frameLayout.addView(overlay, coverl);

        // Zoom starts at 0 each time the screen is created.
        preview.setZoom(0);
        preview.enableContinuousFocus();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Width and height are still 0 during onCreate, so the band can only be sized after the
        // first layout pass.
        if (frameLayout.getViewTreeObserver().isAlive()) {
            frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing itself makes this body run once; later layout passes keep the sizes
                    // set here.
                    if (frameLayout.getViewTreeObserver().isAlive()) {
                        frameLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    int width = frameLayout.getWidth();
                    int height = frameLayout.getHeight();

                    // angle band along the bottom edge, shifted up with the preview
                    overlay.rectTop = height - angleHeightUnit;
                    overlay.rectBottom = height;
                    overlay.rectLeft = 0.0f;
                    overlay.rectRight = width;
                    overlay.offsetX = 0.0f;
                    // With densityScale 2.0 the band covers the bottom 300 px, the overlay is
                    // drawn 150 px higher, and the negative top margin below lifts the preview by
                    // the same 150 px.
                    overlay.offsetY = -angleHeightUnit * 0.5f;

                    FrameLayout.LayoutParams cprev = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
                    cprev.setMargins(0, -(int) (angleHeightUnit * 0.5f), 0, 0);
                    preview.setLayoutParams(cprev);
                }
            });
        }

        // The buttons come from the layout inflated before preview and overlay were added, so
        // without these calls the two added full-screen views would cover them.
        acceptButton.bringToFront();
        zoomMinusButton.bringToFront();
        zoomPlusButton.bringToFront();
        zeroingButton.bringToFront();

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                settings.pitchAngle = slopeW;
                settings.tiltAngle = slopeX;
                settings.rollAngle = slopeY;

                Intent i = new Intent();
                Bundle b = new Bundle();

                // The angle is read from the overlay at the moment of the tap.
                b.putFloat("slope", overlay.angle);

                i.putExtras(b);
                setResult(RESULT_OK, i);

                finish();
            }
        });

        zoomPlusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press moves zoom by a quarter of maxZoom; with maxZoom 40 that is 10.
                preview.adjustZoom(preview.maxZoom / 4);
            }
        });

        zoomMinusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preview.adjustZoom(-preview.maxZoom / 4);
            }
        });

        zeroingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View dialogView = getLayoutInflater().inflate(R.layout.dialog_slope_zeroing, null);
                final Dialog d = new Dialog(CameraSlopeInputActivity.this, R.style.CustomDialog);
                d.setContentView(dialogView);

                Button acceptButton = dialogView.findViewById(R.id.dialog_slope_zeroing_acceptButton);
                acceptButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.cancel();
                        // Only the dialog's accept button clears SensorCompass.accelDirty; cancel
                        // just closes the dialog.
                        SensorCompass.accelDirty = false;
                    }
                });

                Button cancelButton = dialogView.findViewById(R.id.dialog_slope_zeroing_cancelButton);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.cancel();
                    }
                });

                // Dimming is cleared so the camera preview stays visible behind the dialog.
                d.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                d.show();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Volume keys mirror the zoom buttons and are consumed even when preview is null, so they
        // never change the volume on this screen.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (preview != null) {
                preview.adjustZoom(-preview.maxZoom / 4);
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (preview != null) {
                preview.adjustZoom(preview.maxZoom / 4);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        // Sensors are unregistered on every pause and registered again in onResume, so readings
        // reach the overlay only while the screen is in front.
        SensorCompass.unregisterSensors();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The overlay is passed as the receiver of sensor readings, together with the model's
        // magnetometer status.
        SensorCompass.registerSensors(overlay.settings.magnetometerStatus, 10, overlay);
        App.recreateIfThemeChanged(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
