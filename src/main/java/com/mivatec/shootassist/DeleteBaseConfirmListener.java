/*
 * Confirms base deletion. It closes the dialog, deletes the activity's currentBaseFile and
 * re-lists the bases into the spinner's own list. It then loads whichever base the spinner now
 * reports as selected and refreshes the bullet list.
 */
package com.mivatec.shootassist;

import android.app.Dialog;
import android.view.View;

import unnamed.BulletBaseHelper;
import unnamed.ItemListAdapter;
import unnamed.RankedName;
import unnamed.RankedNameAdapter;

final class DeleteBaseConfirmListener implements View.OnClickListener {
    final BulletBaseActivity activity;
    final Dialog dialog;

    DeleteBaseConfirmListener(BulletBaseActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
        // The file is deleted before the bases are re-listed, so the fresh listing no longer
        // includes it.
        this.activity.currentBaseFile.delete();
        this.activity.bulletBases.clear();
        this.activity.bulletBases.addAll(BulletBaseHelper.listBulletBases(this.activity.settings));
        ((RankedNameAdapter) this.activity.baseSpinner.getAdapter()).notifyDataSetChanged();
        RankedName rankedName = (RankedName) this.activity.baseSpinner.getSelectedItem();
        this.activity.loadBullets(rankedName);
        ((ItemListAdapter) this.activity.bulletsListView.getAdapter()).notifyDataSetChanged();
    }
}
