/*
 * Click handler that cancels the dialog passed to it whenever its view is clicked.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

public final class CancelClickListener
    implements View.OnClickListener
{
    public CancelClickListener(Dialog dialog)
    {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View arg0)
    {
        this.dialog.cancel();
    }

    final Dialog dialog;
}
