/*
 * Lets the user browse, filter and edit bullet records stored in per-base SQLite files, and manage
 * those base files. The base spinner drives loadBullets, which opens the chosen file through
 * BulletBaseHelper and refills allBullets plus the caliber and vendor lists. The caliber and
 * vendor spinners then narrow visibleBullets from allBullets and rebuild each other's choices.
 * Adapters are bound once in onCreate to these same list objects, so every refresh clears and
 * refills the lists in place and then calls notifyDataSetChanged. Editing and base-management
 * actions refresh the affected lists after changing a file, and the Back key hands resultExtras to
 * the caller.
 */
package com.mivatec.shootassist;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.mivatec.shootassist.mySpinner.mySpinner;

import java.io.File;
import java.util.ArrayList;

import unnamed.Ammunition;
import unnamed.ArrayUtils;
import unnamed.BallisticModel;
import unnamed.BulletBaseHelper;
import unnamed.Distance;
import unnamed.ItemListAdapter;
import unnamed.LocaleHelper;
import unnamed.LogHelper;
import unnamed.NameIndexPair;
import unnamed.PrefixedSpinnerAdapter;
import unnamed.RankedName;
import unnamed.RankedNameAdapter;
import unnamed.Units;

public class BulletBaseActivity extends Activity {

    /**
     * Helper for the open base file. It is replaced by loadBullets and by the base-name dialog,
     * the edit dialog uses it to save, and the bullet-click handler uses it to read.
     */
    BulletBaseHelper bulletBaseDb;
    /**
     * Bases offered by baseSpinner; the RankedNameAdapter holds this same list, so it is refilled
     * in place rather than reassigned.
     */
    ArrayList<RankedName> bulletBases;
    /**
     * Bullets currently listed; the ItemListAdapter created in onCreate wraps this exact list, so
     * it must be cleared and refilled, never replaced.
     */
    ArrayList<Ammunition>    visibleBullets;
    /**
     * Every bullet of the open base, unfiltered; the spinner listeners copy from it before
     * filtering, so narrowing one filter never loses records for the next.
     */
    ArrayList<Ammunition>    allBullets;

    /**
     * Caliber choices, shared with the caliber spinner adapter and rebuilt in place from the
     * bullets.
     */
    ArrayList<Distance>      calibers;
    /**
     * Vendor choices, shared with the vendor spinner adapter and rebuilt in place from the
     * bullets.
     */
    ArrayList<String>        vendors;

    /**
     * Shared model from BallisticModel.getInstance; it supplies the directories, active profile,
     * drag functions, screen scale and first-use counter used here.
     */
    public BallisticModel settings;

    /**
     * File of the base currently open; clone, rename, send and delete all act on it.
     */
    File                    currentBaseFile;


    //  UI Controls
    mySpinner   baseSpinner;
    mySpinner   vendorSpinner;
    mySpinner   caliberSpinner;

    ListView    bulletsListView;
    //  End Controls

    int mode = 0;
    /**
     * Extras handed back with RESULT_OK when Back is pressed; they are returned as they are, even
     * if nothing was added.
     */
    Bundle resultExtras = new Bundle();

    /**
     * Opens the base file for the given rank, reads all its bullets and rebuilds the caliber and
     * vendor lists, leaving visibleBullets and allBullets equal. Rank 1 resolves inside the active
     * profile's folder under profilesDir, rank 3 in customBulletsDir and rank 5 in bulletsBaseDir,
     * each as label plus .db. For example, label X with rank 3 opens customBulletsDir/X.db.
     * allBullets, calibers and vendors must already exist, which onCreate ensures before its first
     * call.
     */
    void loadBullets(RankedName rankedBase) {
        if(visibleBullets == null) visibleBullets = new ArrayList<Ammunition>();
        if(rankedBase.rank == 1){
            File profilesDir = new File(settings.profilesDir, settings.activeProfile.name);
            currentBaseFile = new File(profilesDir, rankedBase.label + ".db");
        }
        else if(rankedBase.rank == 3){
            currentBaseFile = new File(settings.customBulletsDir, rankedBase.label + ".db");
        }
        else if(rankedBase.rank == 5){
            currentBaseFile = new File(settings.bulletsBaseDir, rankedBase.label + ".db");
        }

        bulletBaseDb = new BulletBaseHelper(this, currentBaseFile.getAbsolutePath(), rankedBase.rank);
        visibleBullets.clear();
        visibleBullets.addAll(bulletBaseDb.readAllBullets());
        // Both collectors get an empty vendor and a zero caliber here, whereas the spinner
        // listeners pass the current selection.
        BulletBaseHelper.collectZeroingDistances(visibleBullets, calibers, "");
        BulletBaseHelper.collectVendors(visibleBullets, vendors, 0);

        // allBullets is filled last, after the collectors have read visibleBullets, so both lists
        // end up holding the same bullets.
        allBullets.clear();
        allBullets.addAll(visibleBullets);
    }

    /**
     * Unboxes each element in order; an empty list gives an empty array.
     */
    public static float[] toFloatArray(ArrayList<Float> list){
        float[] result = new float[list.size()];
        for(int i = 0; i < list.size(); i++) result[i] = list.get(i);
        return result;
    }

    /**
     * Builds, but does not show, a dialog that edits the given bullet in place. Fields are
     * pre-filled with Units formatters and read back on Accept with the matching parsers. Accept
     * inserts the bullet when its sourceId is -1 and updates it otherwise, then reloads the open
     * base and restores the caliber and vendor selections. The thermo button opens a second dialog
     * that edits the same bullet's temperature and velocity tables.
     */
    protected final Dialog createBulletEditDialog(Ammunition bullet){

        LayoutInflater inflater = BulletBaseActivity.this.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_bullet_edit, null);
        final EditText nameEditText = dialogView.findViewById(R.id.bulletEditor_nameEditText);
        final EditText vendorEditText = dialogView.findViewById(R.id.bulletEditor_vendorEditText);
        final EditText bcEditText = dialogView.findViewById(R.id.bulletEditor_bcEditText);
        final EditText massEditText = dialogView.findViewById(R.id.bulletEditor_massEditText);
        final EditText lengthEditText = dialogView.findViewById(R.id.bulletEditor_lengthEditText);
        final EditText diameterEditText = dialogView.findViewById(R.id.bulletEditor_diameterEditText);
        final EditText velocityEditText = dialogView.findViewById(R.id.bulletEditor_velocityEditText);
        final EditText commentEditText = dialogView.findViewById(R.id.bulletEditor_commentEditText);
        final mySpinner massSpinner = dialogView.findViewById(R.id.bulletEditor_massUnitsSpinner);

        // Entry order gives the positions stored as weightUnits: 0 for the metric label and 1 for
        // the imperial one. The pre-selection below and the Accept handler both rely on this
        // order.
        String[] massUnits = new String[2];
        massUnits[0] = getString(R.string.mass_dim_metric);
        massUnits[1] = getString(R.string.mass_dim_imperial);
        ArrayAdapter <String> massSpinnerAdapter = new ArrayAdapter <String>(BulletBaseActivity.this, R.layout.spinner_item, massUnits);
        massSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        massSpinner.setAdapter(massSpinnerAdapter);

        final mySpinner dragSpinner = dialogView.findViewById(R.id.bulletEditor_dragFuncSpinner);
        final ArrayList<NameIndexPair> dragFunctions = new ArrayList<NameIndexPair>();
        // A bullet that already carries an embedded curve (type 3) gets its own name/type pair at
        // the top of the list so the spinner can show it; the shared drag functions follow.
        if(bullet.dragFuncType == 3) dragFunctions.add(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));
        dragFunctions.addAll(settings.baseDragFunctions);
        PrefixedSpinnerAdapter dragSpinnerAdapter = new PrefixedSpinnerAdapter(BulletBaseActivity.this, dragFunctions);
        dragSpinnerAdapter.dropDownLayoutId = R.layout.spinner_dropdown_item;
        dragSpinner.setAdapter(dragSpinnerAdapter);

        TextView textView = dialogView.findViewById(R.id.bulletEditor_bulletLengthTextView);
        textView.setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_length), getString(R.string.dim_millimeter)));

        textView = dialogView.findViewById(R.id.bulletEditor_bulletDiameterTextView);
        textView.setText(String.format("%s (%s)", getString(R.string.profile_activity_bullet_diameter), getString(R.string.dim_millimeter)));

        textView = dialogView.findViewById(R.id.bulletEditor_bulletVelocityTextView);
        textView.setText(String.format("%s (%s)", getString(R.string.velocity), Units.velocityUnit));

        nameEditText.setText(bullet.name);
        vendorEditText.setText(bullet.vendor);
        bcEditText.setText(Double.toString(bullet.ballisticCoefficient));
        // Mass is formatted in the bullet's own unit, while the length and diameter labels say
        // millimeters and velocity uses Units.velocityUnit.
        massEditText.setText(Units.formatMassUnit(bullet.weight, bullet.weightUnits));
        lengthEditText.setText(Units.formatHeight(bullet.length));
        diameterEditText.setText(Units.formatZeroRange(bullet.diameter));
        velocityEditText.setText(Units.formatFeet(bullet.velocity));
        commentEditText.setText(bullet.sku);

        // indexOf matches through NameIndexPair.equals against the list built above.
        int dragFuncIndex = dragFunctions.indexOf(new NameIndexPair(bullet.dragFunc, bullet.dragFuncType));
        dragSpinner.setSelection(dragFuncIndex);

        massSpinner.setSelection(bullet.weightUnits);

        final Button acceptButton = dialogView.findViewById(R.id.bulletEditor_acceptButton);
        final Button cancelButton = dialogView.findViewById(R.id.bulletEditor_cancelButton);
        final Button thermoButton = dialogView.findViewById(R.id.thermoButton);

        final Dialog dialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
        dialog.setContentView(dialogView);
        dialog.setCanceledOnTouchOutside(true);

        // Writes each field straight into the bullet object, so assignments made before a later
        // check returns early stay on it even though nothing is saved.
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                bullet.name = nameEditText.getText().toString().trim();
                // A name that is blank after trimming shows a toast and keeps the dialog open.
                if(bullet.name.isEmpty()){
                    Toast.makeText(BulletBaseActivity.this, BulletBaseActivity.this.getResources().getText(R.string.message_wrong_bullet_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                bullet.vendor = vendorEditText.getText().toString().trim();
                bullet.sku = commentEditText.getText().toString().trim();
                // The unit position is read before the mass, so the text is parsed in the unit the
                // user picked.
                bullet.weightUnits = massSpinner.getSelectedItemPosition();
                bullet.weight = Units.parseMassUnit(massEditText.getText().toString(), bullet.weightUnits);

                // Empty or non-numeric text keeps the dialog open with the field focused and
                // saves nothing.
                try {
                    bullet.ballisticCoefficient = Double.parseDouble(bcEditText.getText().toString());
                } catch(NumberFormatException ex) {
                    bcEditText.requestFocus();
                    return;
                }
                bullet.length = Units.parseHeight(lengthEditText.getText().toString());
                bullet.diameter = Units.parseZeroRangeToMeters(diameterEditText.getText().toString());

                // The selected pair decides the drag model: its index becomes dragFuncType and its
                // name becomes dragFunc.
                NameIndexPair dragFunc = (NameIndexPair)dragSpinner.getSelectedItem();
                bullet.dragFuncType = dragFunc.index;
                bullet.dragFunc = dragFunc.name;

                // a custom drag curve is loaded from its file and stored in the bullet itself
                if(bullet.dragFuncType == 1) {
                    // For example, choosing pair ("M", 1) reads customDragsDir/M.drag. Its first
                    // array becomes machTable and its second cdTable, and the type is switched to
                    // 3, so the next edit lists it as the bullet's own curve.
                    File fragsFile = new File(settings.customDragsDir, bullet.dragFunc + ".drag");
                    ArrayList<double[]> drag = BallisticModel.loadDragCurve2(fragsFile);
                    bullet.machTable = ArrayUtils.toFloatArray(drag.get(0));
                    bullet.cdTable   = ArrayUtils.toFloatArray(drag.get(1));
                    bullet.dragFuncType = 3;
                }

                bullet.velocity = Units.parseFeetToMeters(velocityEditText.getText().toString());
                // Every save clears the zero offsets and their unit.
                bullet.zeroOffsetUnit = 0;
                bullet.zeroOffsetY = 0;
                bullet.zeroOffsetX = 0;

                // A sourceId of -1 selects insert; any other id updates the stored record.
                if(bullet.sourceId == -1) bulletBaseDb.insertBullet(bullet, false);
                else  bulletBaseDb.updateBullet2(bullet);

                // The list is refreshed here so it shows the change at once, before loadBullets
                // below re-reads the whole base.
                visibleBullets.clear();
                visibleBullets.addAll(bulletBaseDb.readAllBullets());
                ((ItemListAdapter)bulletsListView.getAdapter()).notifyDataSetChanged();

                // The current caliber, vendor and base are captured before loadBullets rebuilds
                // the lists, so the earlier choices can be found again by value afterwards.
                Distance calibr = (Distance) caliberSpinner.getSelectedItem();
                String vendor = (String) vendorSpinner.getSelectedItem();
                RankedName rankedBase = (RankedName) baseSpinner.getSelectedItem();
                loadBullets(rankedBase);
                ((ArrayAdapter)caliberSpinner.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)vendorSpinner.getAdapter()).notifyDataSetChanged();

                // indexOf relies on Distance and String equality to locate the earlier choices in
                // the rebuilt lists.
                caliberSpinner.setSelection(calibers.indexOf(calibr));
                vendorSpinner.setSelection(vendors.indexOf(vendor));

                // The dialog closes only after a successful save; every failed check above returns
                // first.
                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                dialog.cancel();
            }
        });

        // Opens a five-row temperature/velocity table for this bullet. Accepting it replaces only
        // the in-memory tables, which are passed to the helper when the edit dialog's Accept saves
        // the bullet.
        thermoButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                LayoutInflater inflater = getLayoutInflater();
                View inflatedLayout = inflater.inflate(R.layout.dialog_thermo, null);
                Dialog thermoDialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
                thermoDialog.setContentView(inflatedLayout);
                TableLayout thermoTable = inflatedLayout.findViewById(R.id.thermoTable);

                ArrayList<EditText> tempArray = new ArrayList<EditText>();
                ArrayList<EditText> velArray = new ArrayList<EditText>();

                TextView textView = inflatedLayout.findViewById(R.id.dialog_thermo_tempTextView);
                textView.setText(String.format("%s (%s)", getString(R.string.thermo_temperature), Units.temperatureUnit));

                textView = inflatedLayout.findViewById(R.id.dialog_thermo_velocityTextView);
                textView.setText(String.format("%s (%s)", getString(R.string.thermo_velocity), Units.velocityUnit));

                // Exactly five rows are created, which gives five paired entries: index i in
                // tempArray matches index i in velArray.
                addThermoRow(thermoTable, tempArray, velArray);
                addThermoRow(thermoTable, tempArray, velArray);
                addThermoRow(thermoTable, tempArray, velArray);
                addThermoRow(thermoTable, tempArray, velArray);
                addThermoRow(thermoTable, tempArray, velArray);

                // Prefill expects temperatureTable to be at least as long as velocityTable, and neither
                // longer than the five rows.
                if(bullet.velocityTable != null) {
                    for(int i = 0; i < bullet.velocityTable.length; i++){
                        // Stored values are shown through Units formatters;
                        // ThermoTableAcceptListener converts them back with the matching parsers.
                        tempArray.get(i).setText(Units.formatCelsiusToFahrenheit(bullet.temperatureTable[i]));
                        velArray.get(i).setText(Units.formatFeet(bullet.velocityTable[i]));
                    }
                }

                Button acceptButton = inflatedLayout.findViewById(R.id.dialog_thermo_acceptButton);
                // Temperatures are passed as the first list and velocities as the second; the
                // listener depends on that order.
                acceptButton.setOnClickListener(new ThermoTableAcceptListener(BulletBaseActivity.this, tempArray, velArray, bullet, thermoDialog));

                thermoDialog.show();
            }
        });

        return dialog;
    }

    /**
     * Inflates one row layout into a new TableRow and appends it to the table. It records the
     * row's temperature and velocity fields at the same index in the two lists, so parallel
     * indexes always name the same row.
     */
    public final void addThermoRow(TableLayout thermoTable, ArrayList<EditText> tempArray, ArrayList<EditText> velArray){
        LayoutInflater inflater = this.getLayoutInflater();
        TableRow thermoRow = new TableRow(BulletBaseActivity.this);
        inflater.inflate(R.layout.layout_thermo_tablerow, thermoRow);
        thermoTable.addView(thermoRow);

        EditText temperature = (EditText) thermoRow.findViewById(R.id.tempEditText);
        tempArray.add(temperature);
        EditText bc = (EditText) thermoRow.findViewById(R.id.velEditText);
        velArray.add(bc);
    }

    /**
     * Asks for a base name and creates, copies or moves a base into customBulletsDir under that
     * name, then selects it in the base spinner. With sourceBase null an empty base is created;
     * with a source and rename false the file is copied; with rename true it is moved. A renamed
     * base therefore ends up in the custom folder whatever folder it came from.
     */
    protected final void showBaseNameDialog(File sourceBase, boolean rename){

        LayoutInflater inflater = BulletBaseActivity.this.getLayoutInflater();
        View inflatedLayout = inflater.inflate(R.layout.dialog_string_input, null);

        final EditText baseNameEditText = inflatedLayout.findViewById(R.id.dialog_string_input_EditText);
        baseNameEditText.setText("");

        final Button acceptButton = inflatedLayout.findViewById(R.id.dialog_string_input_acceptButton);
        final Button cancelButton = inflatedLayout.findViewById(R.id.dialog_string_input_cancelButton);

        final Dialog dialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
        dialog.setContentView(inflatedLayout);
        dialog.setCanceledOnTouchOutside(true);

        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                String name = baseNameEditText.getText().toString().trim();
                // Blank names and names already used in the custom folder are both refused with
                // the same toast, and the dialog stays open.
                if(name.isEmpty()){
                    Toast.makeText(BulletBaseActivity.this, BulletBaseActivity.this.getResources().getText(R.string.message_wrong_bullet_base_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                File cloneBaseFile = new File(settings.customBulletsDir, name + ".db");
                if(cloneBaseFile.exists()){
                    Toast.makeText(BulletBaseActivity.this, BulletBaseActivity.this.getResources().getText(R.string.message_wrong_bullet_base_name), Toast.LENGTH_SHORT).show();
                    return;
                }

                if(sourceBase != null && !rename) {
                    try {
                        BallisticModel.copyFile(sourceBase, cloneBaseFile);
                    } catch(Exception ex) {
                        LogHelper.logMessage("BulletBaseActivity", "Error in clone bullet base");
                        LogHelper.logException(ex);
                    }
                }
                else if(sourceBase != null && rename) {
                    sourceBase.renameTo(cloneBaseFile);
                }

                bulletBaseDb = new BulletBaseHelper(BulletBaseActivity.this, cloneBaseFile.getAbsolutePath(), 3); // 3 custom
                // Opening the database and closing it at once makes the helper create the file
                // when nothing was copied or moved into place.
                SQLiteDatabase db = bulletBaseDb.getReadableDatabase();

                if(db == null) LogHelper.logMessage("BulletBase", "provokeCreation() -> NULL database");
                else db.close();

                // The base list is re-read and refilled in place, so the spinner adapter that
                // holds this list sees the new entry.
                bulletBases.clear();
                bulletBases.addAll(BulletBaseHelper.listBulletBases(settings));
                ((RankedNameAdapter)BulletBaseActivity.this.baseSpinner.getAdapter()).notifyDataSetChanged();

                // The new base is found by value, as a rank-3 entry with the typed name.
                int index = bulletBases.indexOf(new RankedName(name, 3));
                baseSpinner.setSelection(index);

                dialog.cancel();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Every resource lookup in this activity goes through the context returned by
        // LocaleHelper.wrapContext.
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onBackPressed(){
        // Returns resultExtras with RESULT_OK whether or not any option added data to it.
        Intent intent = new Intent();
        intent.putExtras(resultExtras);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Shows the base menu as an undimmed popup anchored under the tapped view. The clicked
     * position selects the action, so the switch cases must stay in the same order as
     * optionsArray. Delete, rename and new bullet are refused for rank-5 bases, while clone and
     * send work on any base.
     */
    public void onBaseOptionsClick(View view) {
        String[] optionsArray = new String[6];
        optionsArray[0] = getString(R.string.bullet_base_new_base);
        optionsArray[1] = getString(R.string.bullet_base_delete_bullet_base);
        optionsArray[2] = getString(R.string.bullet_base_clone_base);
        optionsArray[3] = getString(R.string.bullet_base_rename_base);
        optionsArray[4] = getString(R.string.bullet_base_send_base);
        optionsArray[5] = getString(R.string.bullet_base_new_bullet);

        View inflatedLayout = getLayoutInflater().inflate(R.layout.custom_listview, null);
        final Dialog dialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
        dialog.setContentView(inflatedLayout);
        final ListView listView = dialog.findViewById(R.id.listView1);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.profile_options_item, optionsArray);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int option, long id) {

                // The base selected at the moment of the click decides whether the change is
                // allowed.
                final RankedName rankedBase = (RankedName) baseSpinner.getSelectedItem();

                switch(option){
                    case 0: {  // "New base":
                        showBaseNameDialog(null, false);
                        break;
                    }
                    case 1: {  // "Delete base":
                        // "Ok" / "Cancel" contextDialog
                        if(rankedBase.rank == 5) {
                            Toast.makeText(BulletBaseActivity.this, getString(R.string.message_you_cannot_change_builtin_bases), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // Deletion waits for a second confirmation dialog; its Yes listener
                        // deletes currentBaseFile and reloads the bases.
                        LayoutInflater inflater = BulletBaseActivity.this.getLayoutInflater();
                        View layout = inflater.inflate(R.layout.dialog_delete_profile, null);

                        TextView textView = layout.findViewById(R.id.dialog_delete_profile_TextView);
                        textView.setText(R.string.bullet_base_delete_base_question);

                        // This dialog is a separate local limited to this case; the cancel after
                        // the switch still refers to the options menu.
                        final Dialog dialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
                        dialog.setContentView(layout);
                        Button yesButton = layout.findViewById(R.id.dialog_delete_profile_yes_button);
                        Button noButton  = layout.findViewById(R.id.dialog_delete_profile_no_button);
                        yesButton.setOnClickListener(new DeleteBaseConfirmListener(BulletBaseActivity.this, dialog));

                        noButton.setOnClickListener(new DeleteBaseCancelListener(BulletBaseActivity.this, dialog));

                        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                        dialog.show();
                        break;
                    }
                    case 2: { // "Clone base":
                        showBaseNameDialog(currentBaseFile, false);
                        break;
                    }
                    case 3: { // "Rename base":
                        if(rankedBase.rank == 5) {
                            Toast.makeText(BulletBaseActivity.this, getString(R.string.message_you_cannot_change_builtin_bases), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        showBaseNameDialog(currentBaseFile, true);
                        break;
                    }
                    case 4: { // "Send base"
                        Activity act = BulletBaseActivity.this;
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("*/*");


                        // The authority string must match a FileProvider declared for the app. The
                        // resulting URI, together with the read grant below, lets the receiving
                        // app read the base file.
                        Uri uri = FileProvider.getUriForFile(act, act.getApplicationContext().getPackageName()  + ".fileprovider", currentBaseFile);

                        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        act.startActivityForResult(Intent.createChooser(sendIntent, "Share File"), 222);

                        break;
                    }

                    case 5: { // "New bullet":
                        if(rankedBase.rank == 5) {
                            Toast.makeText(BulletBaseActivity.this, getString(R.string.message_you_cannot_change_builtin_bases), Toast.LENGTH_SHORT).show();
                            break;
                        }
                        // A fresh record after reset() goes through the same edit dialog, whose
                        // Accept inserts it into the open base when its sourceId is -1.
                        Ammunition ammunition = new Ammunition();
                        ammunition.reset();
                        Dialog bulletEditDialog = createBulletEditDialog(ammunition);
                        bulletEditDialog.show();
                        break;
                    }

                }
                // Closes the options menu after every choice, including refused ones.
                dialog.cancel();
            }
        });
        dialog.setCanceledOnTouchOutside(true);

        // The popup is 440 scale-adjusted pixels wide, and its right edge lines up with the
        // anchor's right edge. Example: dpiScale 2 gives a width of 880. An anchor at x 900 with
        // width 100 gives x = 900 - 880 + 100 = 120, and one at y 50 with height 80 gives y = 50 +
        // 40 + 20 = 110.
        int newWidth = (int) (settings.dpiScale * 440.0f);
        Window window = dialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        // TOP|LEFT gravity makes wlp.x and wlp.y offsets from the screen's top-left corner.
        window.setGravity(Gravity.TOP | Gravity.LEFT);
        WindowManager.LayoutParams wlp = window.getAttributes();
        int[] pos = new int[2];
        view.getLocationOnScreen(pos);
        wlp.x = pos[0] - newWidth + view.getMeasuredWidth();
        wlp.y = (int) (pos[1] + view.getMeasuredHeight() * 0.5f + 20.0f);
        dialog.show();
        window.setLayout(newWidth, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setAttributes(wlp);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        App.applyTheme(this);
        super.onCreate(savedInstanceState);

        BulletBaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_bullet_base);

        settings = BallisticModel.getInstance(this);

        // The launching intent must carry extras. A missing mode key reads as 0, which keeps the
        // copy-to-profile label in the bullet menu.
        Bundle bundle = this.getIntent().getExtras();
        mode = bundle.getInt("mode");  // 1 = set bullet in calculation

        baseSpinner   = findViewById(R.id.bulletBaseSpinner);
        vendorSpinner = findViewById(R.id.vendorSpinner);
        caliberSpinner = findViewById(R.id.caliberSpinner);

        

        // - Initialize Spinners data
        bulletBases = BulletBaseHelper.listBulletBases(settings);

        // The spinner adapter holds bulletBases itself, so later refreshes refill that list
        // instead of replacing it.
        RankedNameAdapter baseSpinnerAdapter = new RankedNameAdapter(this, R.layout.spinner_main_item, bulletBases);
        baseSpinnerAdapter.dropDownLayoutId = R.layout.spinner_dropdown_item;
        baseSpinner.setAdapter(baseSpinnerAdapter);
        baseSpinner.active = true;
        baseSpinner.setSelection(0);
        // Each base choice reloads the file, refreshes the list and both filter spinners, and
        // resets both filters to their first entry.
        baseSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onNothingSelected(AdapterView<?> adapter) {}

            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                LogHelper.logMessage("BulletBaseActivity", "spinner: onItemSelected()");

                RankedName rankedBase = bulletBases.get(position);
                loadBullets(rankedBase);
                ((ItemListAdapter)bulletsListView.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)caliberSpinner.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)vendorSpinner.getAdapter()).notifyDataSetChanged();

                caliberSpinner.setSelection(0);
                vendorSpinner.setSelection(0);
            }

        });


        // The lists must exist before loadBullets runs and before the adapters below are built on
        // them; loadBullets fills the calibers and vendors that those adapters then show.
        visibleBullets = new ArrayList<Ammunition>();
        allBullets = new ArrayList<Ammunition>();
        calibers   = new ArrayList<Distance>();
        vendors    = new ArrayList<String>();

        // With no bases at all, nothing is loaded and the lists stay empty.
        if(bulletBases.size() > 0) {
            RankedName rankedBase = bulletBases.get(0);
            loadBullets(rankedBase);
        }

        ArrayAdapter<Distance> caliberSpinnerAdapter = new ArrayAdapter<Distance>(this, R.layout.spinner_main_item, calibers);
        caliberSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        caliberSpinner.setAdapter(caliberSpinnerAdapter);
        caliberSpinner.active = true;

        ArrayAdapter<String> vendorsSpinnerAdapter = new ArrayAdapter<String>(this, R.layout.spinner_main_item, vendors);
        vendorsSpinnerAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        vendorSpinner.setAdapter(vendorsSpinnerAdapter);
        vendorSpinner.active = true;

        // Rebuilds visibleBullets from allBullets using the selected vendor and caliber length,
        // then rebuilds the vendor choices for that caliber.
        caliberSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onNothingSelected(AdapterView<?> adapter) {}
            @Override public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                LogHelper.logMessage("BulletBaseActivity", "caliberSpinner: onItemSelected()");

                // The vendor is read before collectVendors rebuilds the list, so it can be
                // reselected by value afterwards.
                String sVendor    = (String) vendorSpinner.getSelectedItem();
                float  sCaliberL  = ((Distance) caliberSpinner.getSelectedItem()).length;

                visibleBullets.clear();
                visibleBullets.addAll(allBullets);
                BulletBaseHelper.filterBullets(visibleBullets, sVendor, sCaliberL);
                BulletBaseHelper.collectVendors(allBullets, vendors, sCaliberL);

                ((ItemListAdapter)bulletsListView.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)vendorSpinner.getAdapter()).notifyDataSetChanged();

                vendorSpinner.setSelection(vendors.indexOf(sVendor));
            }

        });

        // Mirrors the caliber listener: it filters by both selections, rebuilds the caliber
        // choices for the selected vendor, then reselects the previous caliber by value.
        vendorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override public void onNothingSelected(AdapterView<?> adapter) {}
            @Override public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {

                LogHelper.logMessage("BulletBaseActivity", "caliberSpinner: onItemSelected()");

                String   sVendor   = (String) vendorSpinner.getSelectedItem();
                Distance sCaliberD = (Distance) caliberSpinner.getSelectedItem();
                float    sCaliberL = sCaliberD.length;

                visibleBullets.clear();
                visibleBullets.addAll(allBullets);
                BulletBaseHelper.filterBullets(visibleBullets, sVendor, sCaliberL);
                BulletBaseHelper.collectZeroingDistances(allBullets, calibers, sVendor);

                ((ItemListAdapter)bulletsListView.getAdapter()).notifyDataSetChanged();
                ((ArrayAdapter)caliberSpinner.getAdapter()).notifyDataSetChanged();

                // indexOf finds the earlier caliber by Distance equality in the rebuilt list.
                caliberSpinner.setSelection(calibers.indexOf(sCaliberD));
            }

        });

        // The list adapter wraps visibleBullets, so filtering that list in place is enough to
        // change what is shown.
        final ItemListAdapter listAdapter = new ItemListAdapter(this, visibleBullets);

        bulletsListView = findViewById(R.id.bulletsListView);
        bulletsListView.setAdapter(listAdapter);
        bulletsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The bullet is taken at the clicked position from the adapter's current, possibly
                // filtered, contents. readExtraParams then fills it from the open base before any
                // option acts on it.
                Ammunition bullet = listAdapter.itemAt(position);
                bulletBaseDb.readExtraParams(bullet);
                LogHelper.logMessage("BulletBaseActivity", "onBulletOptionsClick()");

                String[] optionsArray = new String[6];
                optionsArray[0] = getString(R.string.bullet_base_view_bullet);
                optionsArray[1] = getString(R.string.bullet_base_edit_bullet);
                optionsArray[2] = getString(R.string.bullet_base_clone_bullet);
                optionsArray[3] = getString(R.string.bullet_base_delete_bullet);
                optionsArray[4] = getString(R.string.bullet_base_copy_to_another_base);
                // The last option's label depends on mode; with mode 1 it offers to set the bullet
                // instead of copying it to the current profile.
                optionsArray[5] = getString(mode == 1 ? R.string.bullet_base_setbullet : R.string.bullet_base_copy_to_current_profile);

                View inflatedLayout = getLayoutInflater().inflate(R.layout.custom_listview, null);
                final Dialog dialog = new Dialog(BulletBaseActivity.this, R.style.CustomDialog);
                dialog.setContentView(inflatedLayout);
                final ListView listView = dialog.findViewById(R.id.listView1);
                final ArrayAdapter<String> adapter = new ArrayAdapter<String>(BulletBaseActivity.this, R.layout.profile_options_item, optionsArray);
                listView.setAdapter(adapter);

                // The six options are handled by BulletOptionsListener, which is given this bullet
                // and the menu dialog.
                listView.setOnItemClickListener(new BulletOptionsListener(BulletBaseActivity.this, bullet, dialog));

                dialog.setCanceledOnTouchOutside(true);

                // Same placement as the base menu, but 480 scale-adjusted pixels wide.
                int newWidth = (int) (settings.dpiScale * 480.0f);
                Window window = dialog.getWindow();
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                WindowManager.LayoutParams wlp = window.getAttributes();
                int[] pos = new int[2];
                view.getLocationOnScreen(pos);
                wlp.x = pos[0] - newWidth + view.getMeasuredWidth();
                wlp.y = (int) (pos[1] + view.getMeasuredHeight() * 0.5f + 20.0f);
                dialog.show();
                window.setLayout(newWidth, WindowManager.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setAttributes(wlp);
            }

        });







    }

    /**
     * Shows a first-use hint while the stored counter is below 3 and saves the raised counter in
     * MyPref each time, so it survives restarts. Counters 0, 1 and 2 each show the hint once, and
     * at 3 the check fails.
     */
    @Override
    public void onResume() {
        App.recreateIfThemeChanged(this);

        LogHelper.logMessage("BulletBaseActivity", "OnResume()");
        super.onResume();

        if(settings.bulletBaseFirstUse < 3) {

            final AlertDialog.Builder alert = new AlertDialog.Builder(this);
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.dialog_no_reticle, null);
            alert.setView(view);
            final Dialog dialog = alert.create();

            Button buttonOk      = view.findViewById(R.id.dialog_no_reticle_okButton);
            TextView textMessage = view.findViewById(R.id.dialog_no_reticle_TextView);

            buttonOk.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(final View view)
                {
                    dialog.cancel();
                }
            });

            textMessage.setText(R.string.message_bullet_base_first_use);
            textMessage.setTextColor(Color.WHITE);
            dialog.show();

            // The in-memory counter is raised before saving, so the stored value matches it.
            settings.bulletBaseFirstUse++;

            SharedPreferences userPref = settings.context.getSharedPreferences("MyPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = userPref.edit();

            editor.putInt("bulletBaseFirstUse", settings.bulletBaseFirstUse);
            editor.commit(); // Commit all the changes into preference file
        }
    }
}
