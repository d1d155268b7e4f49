/*
 * Reads the thermo table's rows into temperature and velocity arrays on a bullet, then closes the
 * dialog. firstEdits holds the temperature fields and secondEdits the velocity fields, paired by
 * index as addThermoRow built them.
 */
package com.mivatec.shootassist;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import unnamed.Ammunition;
import unnamed.Units;

final class ThermoTableAcceptListener implements View.OnClickListener {
    final BulletBaseActivity activity;
    final ArrayList firstEdits;
    final ArrayList secondEdits;
    final Ammunition ammunition;
    final Dialog dialog;

    ThermoTableAcceptListener(BulletBaseActivity activity, ArrayList firstEdits, ArrayList secondEdits, Ammunition ammunition, Dialog dialog) {
        this.activity = activity;
        this.firstEdits = firstEdits;
        this.secondEdits = secondEdits;
        this.ammunition = ammunition;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        ArrayList<Float> velocities = new ArrayList<Float>();
        ArrayList<Float> temperatures = new ArrayList<Float>();
        int i = 0;
        // Both values of a row are parsed before either is added, so a row whose parsing throws is
        // dropped from both tables, keeping them the same length and paired. Example: five rows
        // where rows 2 and 4 throw give three entries each, in row order.
        while (i < this.firstEdits.size()) {
            try {
                Float velocity = Float.valueOf((float) Units.parseFeetToMeters(((EditText) this.secondEdits.get(i)).getText().toString()));
                Float temperature = Float.valueOf((float) Units.parseTemperatureToCelsius(((EditText) this.firstEdits.get(i)).getText().toString()));
                velocities.add(velocity);
                temperatures.add(temperature);
            } catch (Exception ignored) {
            }
            i++;
        }
        // The new arrays replace the bullet's previous tables; nothing is written to the base file
        // here.
        this.ammunition.velocityTable = BulletBaseActivity.toFloatArray(velocities);
        this.ammunition.temperatureTable = BulletBaseActivity.toFloatArray(temperatures);
        this.dialog.cancel();
    }
}
