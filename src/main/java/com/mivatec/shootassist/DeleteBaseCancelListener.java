/*
 * Closes the delete-base confirmation dialog without touching any file, leaving the current base
 * and lists as they were.
 */
package com.mivatec.shootassist;

import android.app.Dialog;
import android.view.View;

final class DeleteBaseCancelListener implements View.OnClickListener {
    final BulletBaseActivity activity;
    final Dialog dialog;

    DeleteBaseCancelListener(BulletBaseActivity activity, Dialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.dialog.cancel();
    }
}
