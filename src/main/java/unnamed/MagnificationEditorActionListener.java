/*
 * Handles the editor action of the field whose text is parsed into staticSettings.distance.
 * Depending on rangefinderState.isoValue, it then derives a value from rangefinderState.yaw
 * divided by that distance, and in one case writes magnification back into the paired field.
 */
package unnamed;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

final class MagnificationEditorActionListener implements TextView.OnEditorActionListener {
    final UdrlMenu menu;
    final EditText magnificationEditText;
    final EditText rcEditText;

    MagnificationEditorActionListener(UdrlMenu menu, EditText magnificationEditText, EditText rcEditText) {
        this.menu = menu;
        this.magnificationEditText = magnificationEditText;
        this.rcEditText = rcEditText;
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only Done, Search or an Enter key-down go on; event is null for plain IME actions, so it
        // is null-checked before use.
        if ((actionId == EditorInfo.IME_ACTION_DONE) ||
                (actionId == EditorInfo.IME_ACTION_SEARCH) ||
                ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
            // Shift+Enter is left alone and applies nothing.
            if ((event == null) || (!event.isShiftPressed())) {
                try {
                    // If parsing throws, the catch below skips the rest, so distance and the
                    // derived values keep their old values.
                    menu.settings.staticSettings.distance = Double.parseDouble(magnificationEditText.getText().toString());
                    if (menu.settings.rangefinderState.isoValue == 0) {
                        // Example: yaw 12 and distance 4 give magnification 3.0, which is passed
                        // through MathUtils.round and then shown in the other field.
                        menu.settings.staticSettings.magnification = (float) (menu.settings.rangefinderState.yaw / menu.settings.staticSettings.distance);
                        menu.settings.staticSettings.magnification = MathUtils.round(menu.settings.staticSettings.magnification, 5);
                        rcEditText.setText(Float.toString(menu.settings.staticSettings.magnification));
                    } else if (menu.settings.rangefinderState.isoValue == 1) {
                        // Example: exposureBias 2, yaw 12 and distance 4 give exposureTime 6; no
                        // field on screen changes on this path.
                        menu.settings.rangefinderState.exposureTime = (float) (menu.settings.rangefinderState.exposureBias * menu.settings.rangefinderState.yaw / menu.settings.staticSettings.distance );
                    }
                } catch (Exception e) {
                    // invalid input is ignored
                }
            }
        }
        // Returning false leaves the action unconsumed, so the default editor handling still runs.
        return false;
    }
}
