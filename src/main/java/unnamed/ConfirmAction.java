/*
 * Callback that ConfirmClickListener runs just before cancelling its dialog.
 */
package unnamed;

public abstract class ConfirmAction
{
    public abstract void perform();
}
