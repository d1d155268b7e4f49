/*
 * When the dialog it is attached to is dismissed, for any reason, passes staticSettings with the
 * ".static" suffix to saveSettingsToFile2.
 */
package unnamed;

import android.content.DialogInterface;

final class StaticSettingsDismissListener implements DialogInterface.OnDismissListener {
    final UdrlMenu menu;

    StaticSettingsDismissListener(UdrlMenu menu) {
        this.menu = menu;
    }

    @Override
    public void onDismiss(DialogInterface p1) {
        menu.settings.saveSettingsToFile2(menu.settings.staticSettings, ".static");
    }
}
