/*
 * Handles a click in the per-bullet options menu: shows the bullet's data, edits it, clones or
 * deletes it, copies it to another base, or hands it to the caller. Each branch works on the host
 * activity's state: its base database, the visible list and its adapter, the base spinner and the
 * mode. The menu dialog is cancelled after the switch, including when an option is blocked.
 */
package com.mivatec.shootassist;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import unnamed.Ammunition;
import unnamed.ItemListAdapter;
import unnamed.LogHelper;
import unnamed.RankedName;
import unnamed.RankedNameAdapter;
import unnamed.Units;

/**
 * Per-bullet options menu. Option numbers follow the order of optionsArray built in the list click
 * handler.
 */
final class BulletOptionsListener implements AdapterView.OnItemClickListener {
    /**
     * The activity whose database, lists, spinner and result the options act on.
     */
    final BulletBaseActivity host;
    /**
     * The bullet the menu was opened for, passed unchanged to each option that acts on a bullet.
     */
    final Ammunition ammunition;
    /**
     * The options menu itself, cancelled at the end of onItemClick.
     */
    final Dialog dialog;

    BulletOptionsListener(BulletBaseActivity activity, Ammunition ammunition, Dialog dialog) {
        this.host = activity;
        this.ammunition = ammunition;
        this.dialog = dialog;
    }

    /**
     * option is the clicked row's position; a position above 5 falls to default and only closes
     * the menu.
     */
    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int option, long id) {
        // Read at click time. Rank 5 (built-in) blocks edit, clone and delete.
        RankedName rankedName = (RankedName) this.host.baseSpinner.getSelectedItem();
        LogHelper.logMessage("BulletBaseActivity", String.format("onBulletOptionsClick() ->  option = %d", new Object[]{Integer.valueOf(option)}));
        switch (option) {
            case 0: { // view bullet
                BulletBaseActivity activity = this.host;
                Ammunition bullet = this.ammunition;
                // The info dialog is separate from the menu dialog, so it stays open after the
                // menu is cancelled below.
                View layout = activity.getLayoutInflater().inflate(R.layout.dialog_micro_info, null);
                Dialog infoDialog = new Dialog(activity, R.style.CustomDialog);
                infoDialog.setContentView(layout);
                TextView textView = (TextView) layout.findViewById(R.id.dialog_reticle_params_TextView);
                StringBuilder sb = new StringBuilder();

                sb.append(bullet.vendor).append(' ').append(bullet.name).append("\n\n");
                sb.append(String.format("%s: %s (%s)", activity.getString(R.string.bc), Double.toString(bullet.ballisticCoefficient), bullet.dragFunc)).append('\n');
                // Mass and velocity take their unit label from Units, while length and diameter
                // are always labelled in millimetres.
                sb.append(String.format("%s (%s): %s", activity.getString(R.string.mass), Units.massUnit, Units.formatGramsToGrains(bullet.weight))).append('\n');
                sb.append(String.format("%s (%s): %s", activity.getString(R.string.profile_activity_bullet_length), activity.getString(R.string.dim_millimeter), Units.formatHeight(bullet.length))).append('\n');
                sb.append(String.format("%s (%s): %s", activity.getString(R.string.profile_activity_bullet_diameter), activity.getString(R.string.dim_millimeter), Units.formatZeroRange(bullet.diameter))).append('\n');
                sb.append(String.format("%s (%s): %s", activity.getString(R.string.velocity), Units.velocityUnit, Units.formatFeet(bullet.velocity)));

                textView.setText(sb.toString());
                infoDialog.show();
                break;
            }
            case 1:
                if (rankedName.rank == 5) {
                    // 0 is Toast.LENGTH_SHORT.
                    Toast.makeText(this.host, this.host.getString(R.string.message_you_cannot_change_builtin_bases), 0).show();
                    break;
                } else {
                    this.host.createBulletEditDialog(this.ammunition).show();
                    break;
                }
            case 2:
                if (rankedName.rank == 5) {
                    Toast.makeText(this.host, this.host.getString(R.string.message_you_cannot_change_builtin_bases), 0).show();
                    break;
                } else {
                    // The clone is written to the database first, so the list re-read next already
                    // contains it.
                    this.host.bulletBaseDb.cloneBullet2(this.ammunition);
                    // The list is refilled with the whole base. allBullets and the filter spinners
                    // are left as they were.
                    this.host.visibleBullets.clear();
                    this.host.visibleBullets.addAll(this.host.bulletBaseDb.readAllBullets());
                    ((ItemListAdapter) this.host.bulletsListView.getAdapter()).notifyDataSetChanged();
                    break;
                }
            case 3:
                if (rankedName.rank == 5) {
                    Toast.makeText(this.host, this.host.getString(R.string.message_you_cannot_change_builtin_bases), 0).show();
                    break;
                } else {
                    // The bullet is deleted in the database before the re-read, so it drops out of
                    // the visible list.
                    this.host.bulletBaseDb.deleteBullet2(this.ammunition);
                    this.host.visibleBullets.clear();
                    this.host.visibleBullets.addAll(this.host.bulletBaseDb.readAllBullets());
                    ((ItemListAdapter) this.host.bulletsListView.getAdapter()).notifyDataSetChanged();
                    break;
                }
            case 4: { // copy to another base
                BulletBaseActivity activity = this.host;
                ArrayList<RankedName> otherBases = new ArrayList<RankedName>();
                // The copy keeps bulletBases, which the base spinner shows, intact. Removing by
                // the spinner position is right only while the spinner lists bulletBases in the
                // same order.
                otherBases.addAll(activity.bulletBases);
                // Removed by position, so the current base can never be a copy target.
                otherBases.remove(activity.baseSpinner.getSelectedItemPosition());
                View layout = activity.getLayoutInflater().inflate(R.layout.custom_listview, null);
                Dialog basesDialog = new Dialog(activity, R.style.CustomDialog);
                basesDialog.setContentView(layout);
                ListView listView = (ListView) basesDialog.findViewById(R.id.listView1);
                listView.setAdapter(new RankedNameAdapter(activity, R.layout.spinner_dropdown_item, otherBases));
                // The picker's listener gets the same otherBases list as the adapter, so a clicked
                // position maps to the base shown in that row.
                listView.setOnItemClickListener(new CopyBulletToBaseListener(activity, otherBases, this.ammunition, basesDialog));
                basesDialog.setCanceledOnTouchOutside(true);
                // 2 is FLAG_DIM_BEHIND, and 51 is Gravity.TOP | Gravity.LEFT (48 | 3).
                basesDialog.getWindow().clearFlags(2);
                basesDialog.getWindow().setGravity(51);
                // The menu is cancelled right after this, and the picker stays open until its own
                // click.
                basesDialog.show();
                break;
            }
            case 5:
                // Mode 1 returns the bullet and finishes. Mode 0 copies it into the active
                // profile's base (rank 1). Any other mode only closes the menu.
                if (this.host.mode != 0) {
                    if (this.host.mode == 1) {
                        // readExtraParams runs on the bullet just before it is parcelled into the
                        // result.
                        this.host.bulletBaseDb.readExtraParams(this.ammunition);
                        Intent intent = new Intent();
                        // resultExtras is the host's own bundle, so anything already in it goes
                        // back with the bullet.
                        this.host.resultExtras.putParcelable("bullet", this.ammunition);
                        intent.putExtras(this.host.resultExtras);
                        // -1 is Activity.RESULT_OK.
                        this.host.setResult(-1, intent);
                        this.host.finish();
                        break;
                    }
                } else {
                    RankedName profileBase = new RankedName(this.host.settings.activeProfileName, 1);
                    this.host.bulletBaseDb.copyBulletTo(this.ammunition, profileBase, this.host);
                    break;
                }
                break;
            default:
                break;
        }
        // This runs after every branch, blocked ones included, so the menu closes whatever was
        // picked; in mode 1 the activity is already finishing.
        this.dialog.cancel();
    }
}
