/*
 * Click handler that runs a ConfirmAction and then cancels the dialog. If perform throws, the
 * cancel call is skipped and the dialog stays open.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class ConfirmClickListener
    implements View.OnClickListener
{
    public ConfirmClickListener(ConfirmAction action, Dialog dialog)
    {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View arg0)
    {
        this.action.perform();
        this.dialog.cancel();
    }

    final ConfirmAction action;
    final Dialog dialog;
}
