/*
 * Edits the scope parameters stored in a reticle's .aret file. onCreate fills the inputs from
 * appState.rangefinderState and snapshots them into originalScope. A back press reads the inputs
 * again and leaves at once if nothing changed; otherwise it asks whether to save. Saving goes
 * through saveScope2, which picks source and target files by staticSettings.lineWidth, may ask
 * before overwriting, and calls writeScopeToFile2 to put the new scope lines at the head of the
 * file while keeping its other lines. After a successful write the activity returns the name and a
 * type flag as its result.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import unnamed.BallisticModel;
import unnamed.ExposureInfo;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.ReticleHelper;
import unnamed.Units;

public class ScopeEditorActivity extends Activity {
    private final String logTag = "ScopeEditor";
    EditText nameText;
    EditText minMagnificationText;
    EditText maxMagnificationText;
    EditText baseMagnificationText;
    EditText verticalClickCostText;
    EditText horizontalClickCostText;
    EditText verticalClicksCountText;
    EditText horizontalClicksCountText;
    EditText fovText;
    EditText clicksInTurnText;

    mySpinner clicksUnitsSpinner;
    mySpinner scopeTypeSpinner;
    mySpinner fovUnitsSpinner;

    BallisticModel appState;
    /**
     * Starts as appState.rangefinderState for display; onBackPressed replaces it with a new object
     * read from the inputs, and that object is what showOverwriteDialog writes.
     */
    ExposureInfo scope;
    /**
     * Snapshot of the inputs as first shown, compared with a fresh read in onBackPressed to decide
     * whether to ask about saving.
     */
    ExposureInfo originalScope;

    /**
     * Shown when the target file already exists. Yes overwrites it and, once it is written,
     * finishes with result type 1. No only closes the dialog and leaves the editor open.
     */
    private void showOverwriteDialog(final File sourceFile, final File dstFile, final String name) {
        View contentView = getLayoutInflater().inflate(R.layout.dialog_delete_profile, null);
        final Dialog dialog = new Dialog(this, R.style.CustomDialog);
        dialog.setContentView(contentView);

        TextView text = (TextView) contentView.findViewById(R.id.dialog_delete_profile_TextView);
        text.setText(getString(R.string.message_scope_exists));

        Button yesButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_yes_button);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();

                // Writes the scope field, which onBackPressed has just replaced with the values
                // read from the inputs.
                if (!writeScopeToFile2(sourceFile, dstFile, scope)) {
                    return;
                }
                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString("name", name);
                b.putInt("type", 1);
                data.putExtras(b);
                setResult(RESULT_OK, data);
                ScopeEditorActivity.this.finish();
            }
        });

        Button noButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_no_button);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        final Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.x = 0;
        // With BOTTOM gravity, y is the offset up from the bottom edge: 200 scaled by dpiScale,
        // e.g. 400 px when dpiScale is 2.
        layoutParams.y = (int) (200 * appState.dpiScale);
        window.setAttributes(layoutParams);

        dialog.show();
    }

    /**
     * The new file starts with the seven scope lines, followed by every other line of srcFile in
     * its original order. Old scope lines are dropped by a case-insensitive prefix match. Errors
     * are logged and not thrown; false tells the caller that dstFile was not written.
     */
    public static boolean writeScopeToFile2(File srcFile, File dstFile, ExposureInfo scope) {
        String data = null;

        try {
            BufferedReader input = new BufferedReader(new FileReader(srcFile));
            StringBuffer buffer = new StringBuffer();

            // Uses a dot as decimal separator whatever the device locale, with at most five
            // fraction digits and no trailing zeros: 4.0f is written as 4 and 0.1f as 0.1.
            DecimalFormat df = new DecimalFormat("0.#####", DecimalFormatSymbols.getInstance(Locale.ENGLISH));

            String mag = String.format(Locale.ENGLISH, "magnification %s %s %s\n", df.format(scope.pitch), df.format(scope.roll), df.format(scope.yaw));
            String h = String.format(Locale.ENGLISH, "click_horizontal %s %d\n", df.format(scope.latitude), scope.flashMode);
            String v = String.format(Locale.ENGLISH, "click_vertical %s %d\n", df.format(scope.longitude), scope.whiteBalance);
            String clicksInTurn = String.format(Locale.ENGLISH, "clicks_in_turn %d\n", scope.sceneMode);
            // focusMode, isoValue and meteringMode index the same name arrays that back the
            // spinners, so the file holds names, not numbers; an index outside its array throws,
            // and the method returns false.
            String clickUnits = String.format(Locale.ENGLISH, "click_units %s\n", ReticleHelper.clickUnitNames[scope.focusMode]);
            String scopeType = String.format(Locale.ENGLISH, "scope_type %s\n", ReticleHelper.focalPlaneNames[scope.isoValue]);
            String fov = String.format(Locale.ENGLISH, "field_of_view %s %s\n", df.format(scope.exposureBias), ReticleHelper.angularUnitNames[scope.meteringMode]);

            // The append order differs from the order the strings are built in: click_units comes
            // before clicks_in_turn.
            buffer.append(mag);
            buffer.append(h);
            buffer.append(v);
            buffer.append(clickUnits);
            buffer.append(clicksInTurn);
            buffer.append(scopeType);
            buffer.append(fov);

            while ((data = input.readLine()) != null) {
                // startsWith without trimming: "Magnification 3 12 3" is dropped, a line with
                // leading spaces is kept, and a longer word beginning with one of these keys is
                // dropped as well.
                if (!data.toLowerCase().startsWith("magnification") &&
                        !data.toLowerCase().startsWith("click_horizontal") &&
                        !data.toLowerCase().startsWith("click_vertical") &&
                        !data.toLowerCase().startsWith("click_units") &&
                        !data.toLowerCase().startsWith("clicks_in_turn") &&
                        !data.toLowerCase().startsWith("scope_type") &&
                        !data.toLowerCase().startsWith("field_of_view")) {
                    buffer.append(data);
                    buffer.append('\n');
                }
            }

            input.close();
            String content = buffer.toString();
            // The output is opened only after the whole source has been read, so srcFile and
            // dstFile may be the same file, as when the name is unchanged.
            FileOutputStream output = new FileOutputStream(dstFile);
            output.write(content.getBytes());
            output.close();
            return true;
        } catch (Exception e) {
            LogHelper.logMessage("ScopeEditor", "Error in writeScopeToFile()");
            LogHelper.logException(e);
            return false;
        }
    }

    private void fillScopeFromInputs(ExposureInfo scope) {
        // An empty or non-numeric field throws NumberFormatException out of this method, possibly
        // after some fields were set; onBackPressed catches it to show its incorrect-data dialog.
        scope.pitch = Float.parseFloat(minMagnificationText.getText().toString());
        scope.roll = Float.parseFloat(maxMagnificationText.getText().toString());
        scope.yaw = Float.parseFloat(baseMagnificationText.getText().toString());
        scope.longitude = Float.parseFloat(verticalClickCostText.getText().toString());
        scope.latitude = Float.parseFloat(horizontalClickCostText.getText().toString());
        scope.whiteBalance = Integer.parseInt(verticalClicksCountText.getText().toString());
        scope.flashMode = Integer.parseInt(horizontalClicksCountText.getText().toString());
        scope.sceneMode = Integer.parseInt(clicksInTurnText.getText().toString());
        // Spinner positions are stored as indexes; writeScopeToFile2 turns them back into names.
        scope.focusMode = clicksUnitsSpinner.getSelectedItemPosition();
        scope.isoValue = scopeTypeSpinner.getSelectedItemPosition();
        scope.exposureBias = Float.parseFloat(fovText.getText().toString());
        scope.meteringMode = fovUnitsSpinner.getSelectedItemPosition();
    }

    public final void saveScope2(final String name, ExposureInfo scope) {
        try {
            // lineWidth picks the files: 0 a file in the active profile's directory, 2 a file in
            // reticlesBaseDir saved into customReticlesDir, 1 a file in customReticlesDir. Any
            // other value saves nothing, sets no result and leaves the editor open.
            if (appState.staticSettings.lineWidth == 0) {
                File scopesDirectory = new File(appState.profilesDir, appState.activeProfile.name);
                File srcFile = new File(scopesDirectory, appState.staticSettings.reticleName + ".aret");
                // This branch has no existence check: a file already holding the new name is
                // overwritten without asking.
                File dstFile = new File(scopesDirectory, name + ".aret");

                // A failed write keeps the old file and the editor open.
                if (!writeScopeToFile2(srcFile, dstFile, scope)) {
                    return;
                }

                // A rename is done by writing the new file first and deleting the old one only
                // after that write succeeded; with an unchanged name srcFile is dstFile and must
                // survive.
                if (!appState.staticSettings.reticleName.equals(name)) {
                    srcFile.delete();
                }

                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString("name", name);
                // Type 0 marks a save in the profile directory; the customReticlesDir branches and
                // the overwrite dialog return 1.
                b.putInt("type", 0);
                data.putExtras(b);
                setResult(RESULT_OK, data);

                // super.onBackPressed skips this class's override, which would read the inputs
                // again and ask about saving a second time.
                super.onBackPressed();
            } else if (appState.staticSettings.lineWidth == 2) {
                File srcFile = new File(appState.reticlesBaseDir, appState.staticSettings.reticleName + ".aret");
                File dstFile = new File(appState.customReticlesDir, name + ".aret");

                if (dstFile.exists()) {
                    // The dialog writes and finishes the activity itself on Yes, so this path
                    // returns without setting a result.
                    showOverwriteDialog(srcFile, dstFile, name);
                    return;
                }

                if (!writeScopeToFile2(srcFile, dstFile, scope)) {
                    return;
                }
                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString("name", name);
                b.putInt("type", 1);
                data.putExtras(b);
                setResult(RESULT_OK, data);

                super.onBackPressed();
            } else if (appState.staticSettings.lineWidth == 1) {
                File srcFile = new File(appState.customReticlesDir, appState.staticSettings.reticleName + ".aret");
                File dstFile = new File(appState.customReticlesDir, name + ".aret");

                // With an unchanged name dstFile is srcFile and already exists, so the overwrite
                // dialog appears here as well. Unlike branch 0, the source file is not deleted
                // when the name changes.
                if (dstFile.exists()) {
                    showOverwriteDialog(srcFile, dstFile, name);
                    return;
                }

                if (!writeScopeToFile2(srcFile, dstFile, scope)) {
                    return;
                }
                Intent data = new Intent();
                Bundle b = new Bundle();
                b.putString("name", name);
                b.putInt("type", 1);
                data.putExtras(b);
                setResult(RESULT_OK, data);

                super.onBackPressed();
            }
        } catch (Exception e) {
            // Any other failure is logged; the editor stays open and no result is set.
            LogHelper.logMessage("ScopeEditor", "Error in saveScope()");
            LogHelper.logException(e);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed() {
        try {
            // A new object, so reading the inputs leaves the shared rangefinderState untouched.
            scope = new ExposureInfo();
            fillScopeFromInputs(scope);

            final String name = nameText.getText().toString();
            ExposureInfo newScope = scope;

            // Leaves without asking only when every field matches the onCreate snapshot and the
            // name still equals the current reticle name.
            if (BallisticModel.fieldsEqual(scope, originalScope) &&
                    name.equals(appState.staticSettings.reticleName)) {
                super.onBackPressed();
                return;
            }

            View contentView = getLayoutInflater().inflate(R.layout.dialog_delete_profile, null);
            final Dialog dialog = new Dialog(this, R.style.CustomDialog);
            dialog.setContentView(contentView);

            TextView text = (TextView) contentView.findViewById(R.id.dialog_delete_profile_TextView);
            text.setText(getString(R.string.message_save_changes));

            Button yesButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_yes_button);
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    // name and newScope are captured at this back press, so the save uses the
                    // values read now.
                    saveScope2(name, newScope);
                }
            });

            Button noButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_no_button);
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    // ScopeEditorActivity.super reaches Activity.onBackPressed from inside the
                    // listener and leaves without saving.
                    ScopeEditorActivity.super.onBackPressed();
                }
            });

            final Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = (int) (200 * appState.dpiScale);
            window.setAttributes(layoutParams);

            dialog.show();
        } catch (Exception e) {
            // Reached when an input does not parse. The same question is asked, but Yes only shows
            // the incorrect-data message and keeps the editor open so the field can be fixed,
            // while No leaves without saving.
            View contentView = getLayoutInflater().inflate(R.layout.dialog_delete_profile, null);
            final Dialog dialog = new Dialog(this, R.style.CustomDialog);
            dialog.setContentView(contentView);

            TextView text = (TextView) contentView.findViewById(R.id.dialog_delete_profile_TextView);
            text.setText(getString(R.string.message_save_changes));

            Button yesButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_yes_button);
            yesButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    Toast.makeText(ScopeEditorActivity.this, getString(R.string.message_profile_editor_incorrect_data), Toast.LENGTH_LONG).show();
                }
            });

            Button noButton = (Button) contentView.findViewById(R.id.dialog_delete_profile_no_button);
            noButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.cancel();
                    ScopeEditorActivity.super.onBackPressed();
                }
            });

            final Window window = dialog.getWindow();
            window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.x = 0;
            layoutParams.y = (int) (200 * appState.dpiScale);
            window.setAttributes(layoutParams);

            dialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.applyTheme(this);
        super.onCreate(savedInstanceState);
        appState = BallisticModel.getInstance(this);
        setContentView(R.layout.activity_scope_editor);
        // The inputs are filled from the shared rangefinderState; this method only reads it.
        scope = appState.rangefinderState;

        nameText = (EditText) findViewById(R.id.scopeNameEditText);
        minMagnificationText = (EditText) findViewById(R.id.magnificationMinEditText);
        maxMagnificationText = (EditText) findViewById(R.id.magnificationMaxEditText);
        baseMagnificationText = (EditText) findViewById(R.id.magnificationBaseEditText);
        verticalClickCostText = (EditText) findViewById(R.id.verticalClickCostEditText);
        horizontalClickCostText = (EditText) findViewById(R.id.horizontalClickCostEditText);
        verticalClicksCountText = (EditText) findViewById(R.id.verticalClicksCountEditText);
        horizontalClicksCountText = (EditText) findViewById(R.id.horizontalClicksCountEditText);
        clicksInTurnText = (EditText) findViewById(R.id.clicksInTurnEditText);
        fovText = (EditText) findViewById(R.id.fovEditText);

        clicksUnitsSpinner = (mySpinner) findViewById(R.id.clicksUnitsSpinner);
        ArrayAdapter<String> clickUnitsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, ReticleHelper.clickUnitNames);
        clickUnitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        clicksUnitsSpinner.setAdapter(clickUnitsAdapter);

        scopeTypeSpinner = (mySpinner) findViewById(R.id.scopeTypeSpinner);
        ArrayAdapter<String> scopeTypesAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, ReticleHelper.focalPlaneNames);
        scopeTypesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        scopeTypeSpinner.setAdapter(scopeTypesAdapter);

        fovUnitsSpinner = (mySpinner) findViewById(R.id.fovUnitsSpinner);
        ArrayAdapter<String> fovUnitsAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, ReticleHelper.angularUnitNames);
        fovUnitsAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        fovUnitsSpinner.setAdapter(fovUnitsAdapter);

        minMagnificationText.setText(Float.toString(scope.pitch));
        maxMagnificationText.setText(Float.toString(scope.roll));
        baseMagnificationText.setText(Float.toString(scope.yaw));
        verticalClicksCountText.setText(Integer.toString(scope.whiteBalance));
        horizontalClicksCountText.setText(Integer.toString(scope.flashMode));
        clicksInTurnText.setText(Integer.toString(scope.sceneMode));
        // Click costs are shown divided by focalLength and the field of view divided by distance;
        // fillScopeFromInputs stores whatever is typed in these fields as it is.
        verticalClickCostText.setText(Units.threePlaceFormat.format(scope.longitude / scope.focalLength));
        horizontalClickCostText.setText(Units.threePlaceFormat.format(scope.latitude / scope.focalLength));
        fovText.setText(Units.threePlaceFormat.format(scope.exposureBias / (double) scope.distance));
        // The stored indexes are cast and used as spinner positions, matching the arrays the
        // adapters were built from.
        scopeTypeSpinner.setSelection((int) scope.isoValue);
        clicksUnitsSpinner.setSelection((int) scope.focusMode);
        fovUnitsSpinner.setSelection((int) scope.meteringMode);
        nameText.setText(appState.staticSettings.reticleName);

        // Built from the inputs, not copied from scope, so it holds the same divided and formatted
        // values onBackPressed will read, and an untouched form compares equal.
        originalScope = new ExposureInfo();
        fillScopeFromInputs(originalScope);
    }

    @Override
    public void onResume() {
        super.onResume();
        App.recreateIfThemeChanged(this);
    }
}
