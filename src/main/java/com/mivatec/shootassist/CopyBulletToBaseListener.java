/*
 * Handles a click in a list of bases by copying one bullet into the chosen base through the
 * activity's open BulletBaseHelper, then closes the picker. The clicked position indexes the
 * stored list, so that list must be the same one the clicked adapter displays.
 */
package com.mivatec.shootassist;

import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import unnamed.Ammunition;
import unnamed.RankedName;

final class CopyBulletToBaseListener implements AdapterView.OnItemClickListener {
    final BulletBaseActivity activity;
    final ArrayList list;
    final Ammunition ammunition;
    final Dialog dialog;

    CopyBulletToBaseListener(BulletBaseActivity activity, ArrayList list, Ammunition ammunition, Dialog dialog) {
        this.activity = activity;
        this.list = list;
        this.ammunition = ammunition;
        this.dialog = dialog;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        RankedName rankedName = (RankedName) this.list.get(position);
        this.activity.bulletBaseDb.copyBulletTo(this.ammunition, rankedName, this.activity);
        this.dialog.cancel();
    }
}
