/*
 * Handles the editor action of the field parsed into staticSettings.magnification. When
 * rangefinderState.isoValue is 0, it recomputes staticSettings.distance as yaw divided by that
 * value and shows the result in the paired field.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class RcEditorActionListener implements TextView.OnEditorActionListener {
    final UdrlMenu menu;
    final EditText rcEditText;
    final EditText magnificationEditText;

    RcEditorActionListener(UdrlMenu menu, EditText rcEditText, EditText magnificationEditText) {
        this.menu = menu;
        this.rcEditText = rcEditText;
        this.magnificationEditText = magnificationEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Acts on Done, Search or an Enter key-down and skips Shift+Enter; event may be null for
        // IME actions, so it is checked first.
        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            if ((event == null) || (!event.isShiftPressed())) {
                try {
                    // A parse failure is caught below before any setting changes.
                    menu.settings.staticSettings.magnification = Float.parseFloat(rcEditText.getText().toString());
                    if (menu.settings.rangefinderState.isoValue == 0) {
                        // Example: yaw 12 and magnification 3 give distance 4, formatted with
                        // Units.flexFormat.
                        menu.settings.staticSettings.distance = menu.settings.rangefinderState.yaw / menu.settings.staticSettings.magnification;
                        magnificationEditText.setText(Units.flexFormat.format(menu.settings.staticSettings.distance));
                    }
                } catch (Exception e) {
                    // invalid input is ignored
                }
            }
        }
        // False keeps the default editor handling.
        return false;
    }
}
