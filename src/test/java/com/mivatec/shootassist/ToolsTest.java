/*
 * Drives the range table, both BC tools, the RC tool and the two Lab screens through Robolectric,
 * then checks the tables, toasts and model fields they leave behind. Buttons are found by their
 * label text and fields by id. Most expected values come from the same model's trajectory queries
 * rather than fixed numbers, so the checks still hold if the default profile's values change. The
 * range is written into model.tablesSettings before an activity is built, because the screens read
 * it at setup. Unit choice is set through static calls and is put back to metric after each test.
 */
package com.mivatec.shootassist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.BallisticMath;
import unnamed.BallisticModel;
import unnamed.TrajectoryData;
import unnamed.Units;

/**
 * The range table, the BC and RC tools and the two Lab screens, driven through their layouts on
 * the default profile of a new install.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    private Application app;
    /**
     * Assertions on tablesSettings and staticSettings after a dialog is accepted rely on the
     * screens writing into this same model instance.
     */
    private BallisticModel model;

    @Before
    public void setUp() {
        // Storage is mounted before initialize so the model can set up its folders on a new
        // install. The trajectory is then recalculated so getTrajectoryDrop and getCachedState
        // have values before any screen is built.
        app = RuntimeEnvironment.getApplication();
        HostDevice.mountStorage(app);
        model = BallisticModel.initialize(app);
        model.recalcBallistics();
    }

    @After
    public void backToMetric() {
        // Imperial tests switch units through static calls, and those calls would otherwise carry
        // over into the tests that run after them.
        BallisticMath.useMetric();
        Units.useMetricUnits();
    }

    /**
     * Searches depth first, in child order, for the first TextView whose text equals the string.
     * It returns null when nothing matches, so click then fails with a NullPointerException.
     */
    private static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void click(Activity a, int textId) {
        // Views are matched by visible text, so a changed string resource, or an earlier view with
        // the same text, changes which view gets clicked.
        find(a.getWindow().getDecorView(), a.getString(textId)).performClick();
    }

    /**
     * String.valueOf turns 10 into "10", 0.25 into "0.25" and 10.0 into "10.0". A view with that
     * id that is not an EditText fails the cast.
     */
    private static void type(View root, int id, Object text) {
        ((EditText) root.findViewById(id)).setText(String.valueOf(text));
    }

    /** The lines of column i of the single row that a table body holds. */
    private static String[] column(Activity a, int tableId, int i) {
        // The body holds one row, and each cell carries a whole column as newline-separated text,
        // so the split gives one entry per range step.
        TableRow row = (TableRow) ((TableLayout) a.findViewById(tableId)).getChildAt(0);
        return ((TextView) row.getChildAt(i)).getText().toString().split("\n");
    }

    private static int columnCount(Activity a, int tableId) {
        return ((TableRow) ((TableLayout) a.findViewById(tableId)).getChildAt(0)).getChildCount();
    }

    private static String moa(double value) {
        // Formats a value the way the drop cells do: one decimal, with the U or the D pattern
        // chosen by sign inside formatSignedWithPatterns.
        return Units.formatSignedWithPatterns(value, "U:%.01f", "D:%.01f");
    }

    private void tableRange(float start, float end, float step) {
        // For example, 10, 50 and 20 give rows at 10, 30 and 50. The values must be set before
        // buildActivity because the table is laid out at setup.
        model.tablesSettings.distanceStart = start;
        model.tablesSettings.distanceEnd = end;
        model.tablesSettings.distanceStep = step;
    }

    @Test
    public void rangeTableListsTrajectoryInStepsWithChosenColumns() {
        tableRange(10, 50, 20);
        TableActivity2 a = Robolectric.buildActivity(TableActivity2.class).setup().get();

        // range, then the columns the saved settings show
        assertEquals("10.0 30.0 50.0", String.join(" ", column(a, R.id.ballisticTable, 0)));
        // Column 1 is the drop column that the default settings show. Row i sits at 10 + 20i
        // metres, so the rows are at 10, 30 and 50.
        String[] drops = column(a, R.id.ballisticTable, 1);
        for (int i = 0; i < 3; i++) {
            assertEquals(moa(model.getTrajectoryDrop(10 + 20 * i)), drops[i]);
        }

        // the settings dialog chooses MOA and MRAD only, in steps of 10
        click(a, R.string.tools_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_distanceStepEditText, 10);
        // The loop checks only the first two boxes, MOA and MRAD, because of i < 2. Every other
        // column is unchecked.
        int[] boxes = {R.id.dialog_table_settings_moaCheckBox, R.id.dialog_table_settings_mradCheckBox,
                R.id.dialog_table_settings_poiCheckBox, R.id.dialog_table_settings_clicksCheckBox,
                R.id.dialog_table_settings_relativeClicksCheckBox, R.id.dialog_table_settings_ydashCheckBox,
                R.id.dialog_table_settings_wmoaCheckBox, R.id.dialog_table_settings_wmradCheckBox,
                R.id.dialog_table_settings_wpoiCheckBox, R.id.dialog_table_settings_wclicksCheckBox,
                R.id.dialog_table_settings_relativeWclicksCheckBox, R.id.dialog_table_settings_xdashCheckBox,
                R.id.dialog_table_settings_velocityCheckBox, R.id.dialog_table_settings_energyCheckBox,
                R.id.dialog_table_settings_timeCheckBox};
        for (int i = 0; i < boxes.length; i++) {
            ((CheckBox) d.findViewById(boxes[i])).setChecked(i < 2);
        }
        d.findViewById(R.id.dialog_table_settings_acceptButton).performClick();

        // The range column plus the two chosen columns makes 3. A step of 10 from 10 to 50 gives
        // 10, 20, 30, 40 and 50, so there are 5 lines, and index 4 is the 50 m row.
        assertEquals(3, columnCount(a, R.id.ballisticTable));
        assertEquals(5, column(a, R.id.ballisticTable, 0).length);
        assertEquals(String.format(java.util.Locale.ENGLISH, "D:%.01f",
                BallisticMath.elevationMrad(model.getCachedState(), 50)), column(a, R.id.ballisticTable, 2)[4]);
        // The accepted choices are stored in the model's tablesSettings, not only shown on screen.
        assertTrue(model.tablesSettings.showMrad && !model.tablesSettings.showTime);
    }

    @Test
    public void imperialTableListsYardsAndLooksThemUpInMetres() {
        BallisticMath.useImperial();
        Units.useImperialUnits();
        // Start equals end, so the table has exactly one row.
        tableRange(100, 100, 10);
        TableActivity2 a = Robolectric.buildActivity(TableActivity2.class).setup().get();

        assertEquals("100.0", column(a, R.id.ballisticTable, 0)[0]);
        // The range column shows 100.0 yards, but the drop is looked up at 100 × 0.9144 = 91.44
        // metres.
        assertEquals(moa(model.getTrajectoryDrop(91.44)), column(a, R.id.ballisticTable, 1)[0]);
    }

    @Test
    public void rangeTableSettingsRefuseBadRangesAndKeepTheWindInItsUnit() {
        tableRange(10, 50, 20);
        Units.setWindKmph();
        TableActivity2 a = Robolectric.buildActivity(TableActivity2.class).setup().get();
        click(a, R.string.tools_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        View v = d.getWindow().getDecorView();
        // Each refused start must show the error toast, keep the dialog open and leave the model's
        // distanceStart at 10.
        for (String start : new String[] {"", "500"}) {  // empty, then beyond the end
            type(v, R.id.dialog_table_settings_distanceStartEditText, start);
            v.findViewById(R.id.dialog_table_settings_acceptButton).performClick();
            assertEquals(a.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
            assertEquals(10, model.tablesSettings.distanceStart, 0);
        }
        // A valid start is restored first, so the next accept fails only if the text size or the
        // wind field is refused.
        type(v, R.id.dialog_table_settings_distanceStartEditText, 10);

        // a tiny text size still lays the table out; the wind speed is typed in km/h
        type(v, R.id.dialog_table_settings_textSizeEditText, "0.01");
        type(v, R.id.dialog_table_settings_windSpeedEditText, 36);
        v.findViewById(R.id.dialog_table_settings_acceptButton).performClick();
        assertFalse(d.isShowing());
        // The range and step are unchanged, so 10, 30 and 50 still give three lines.
        assertEquals(3, column(a, R.id.ballisticTable, 0).length);
        click(a, R.string.tools_settings);
        // Reopening the dialog must show 36.0 again while km/h is the wind unit, so the typed
        // value reads back as the same number.
        assertEquals("36.0", ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_table_settings_windSpeedEditText)).getText().toString());
    }

    /** Fills the BC tool's rows with distances and values, adding rows as needed. */
    private static void fillRows(Activity a, double[] distances, double[] values) {
        TableLayout table = a.findViewById(R.id.dataTable);
        // Row 0 of dataTable is treated as a header, so data rows start at index 1. Add row is
        // clicked until there are at least as many data rows as distances.
        while (table.getChildCount() - 1 < distances.length) {
            click(a, R.string.tools_add_row);
        }
        for (int i = 0; i < distances.length; i++) {
            View row = table.getChildAt(i + 1);
            type(row, R.id.distanceEditText_tableRow, distances[i]);
            type(row, R.id.dropEditText_tableRow, values[i]);
        }
        click(a, R.string.tools_calculate);
    }

    private static double foundBc(Activity a) {
        String text = ((TextView) a.findViewById(R.id.calculatedBcTextView)).getText().toString();
        // The BC is taken as the text after the last space, so the label must end in the number.
        // An empty label makes parseDouble throw.
        return Double.parseDouble(text.substring(text.lastIndexOf(' ') + 1));
    }

    @Test
    public void bcToolFindsProfileBcFromDrops() {
        BCToolActivity a = Robolectric.buildActivity(BCToolActivity.class).setup().get();
        double[] distances = {20, 40, 60};
        double[] drops = new double[3];
        for (int i = 0; i < 3; i++) {
            // Turns the model's drop angle into centimetres: tan(angle in radians) × metres × 100.
            // At 20 m, for example, an angle of 0.001 rad gives about 2 cm.
            drops[i] = Math.tan(BallisticMath.angleToRadians(model.getTrajectoryDrop(distances[i]))) * distances[i] * 100;
        }
        fillRows(a, distances, drops);

        // Feeding the profile's own trajectory back must recover its BC to within 0.0002.
        assertEquals(model.activeProfile.ballisticCoefficient, foundBc(a), 0.0002);
    }

    @Test
    public void bcTool2FindsProfileBcFromVelocities() {
        BCTool2Activity a = Robolectric.buildActivity(BCTool2Activity.class).setup().get();
        TrajectoryData t = BallisticMath.calculateTrajectory(model.dragMachTable, model.dragCdTable, model.airDensity,
                model.activeProfile.velocity, 1, 5, 0, 0, 0, 0, 0, 0, false, false, false, true, false, false, false,
                false, false, 0, 0, model.temperature, false, false, false, 1, 1, 1, 0, 0);
        // measured downrange, from 20 m, as from a chronograph set away from the muzzle
        double[] distances = {20, 50, 80};
        double[] velocities = new double[3];
        for (int i = 0; i < 3; i++) {
            // Velocities are read from the computed trajectory at each distance, so the tool has
            // to fit the BC without a muzzle reading.
            velocities[i] = BallisticMath.velocityAt(t, distances[i]);
        }
        fillRows(a, distances, velocities);

        assertEquals(model.activeProfile.ballisticCoefficient, foundBc(a), 0.0002);
    }

    @Test
    public void bcToolRefusesFewerThanTwoRows() {
        BCToolActivity a = Robolectric.buildActivity(BCToolActivity.class).setup().get();
        // One row alone is not enough to fit a BC.
        fillRows(a, new double[] {30}, new double[] {5});

        assertEquals(a.getString(R.string.message_bc_tool_nodata), ShadowToast.getTextOfLatestToast());
        // The result label stays empty after the refusal.
        assertEquals("", ((TextView) a.findViewById(R.id.calculatedBcTextView)).getText().toString());
    }

    @Test
    public void bcToolKeepsTheLastHumidityForAnEmptyField() {
        BCToolActivity a = Robolectric.buildActivity(BCToolActivity.class).setup().get();
        EditText humidity = a.findViewById(R.id.humidityEditText);
        String before = humidity.getText().toString();
        // The field is cleared before calculating. The tool must put the earlier text back rather
        // than leave it blank.
        humidity.setText("");
        fillRows(a, new double[] {30, 60}, new double[] {2, 8});

        assertEquals(before, humidity.getText().toString());
    }

    @Test
    public void rcToolComputesScaleAndAcceptSavesIt() {
        RCToolActivity a = Robolectric.buildActivity(RCToolActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        // 10 cm seen at 100 m between markers one unit apart: 1 mrad per unit
        type(root, R.id.distEditText, 100);
        type(root, R.id.sizeEditText, 10);
        click(a, R.string.tools_calculate);
        // The computed scale is written into the result field as 1.0, and Accept then stores that
        // field.
        assertEquals("1.0", ((EditText) a.findViewById(R.id.rcEditText)).getText().toString());

        click(a, R.string.tools_accept);
        // Accepting writes the scale into staticSettings.magnification.
        assertEquals(1.0f, model.staticSettings.magnification, 1e-6);
    }

    /** Calculates, picks a quantity in the list and shows the table. */
    private static void addColumn(Activity a, int quantity) {
        // Calculate opens a dialog listing the quantities. The index clicked picks the column; the
        // tests use 3, 5 and 9, as their assertions read velocity, energy and clicks.
        click(a, R.string.tools_calculate);
        ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.listView1);
        // The same index is passed as both the list position and the item id.
        list.performItemClick(null, quantity, quantity);
        click(a, R.string.tools_show_table);
    }

    /** Sets the range in the settings dialog, goes back to the form and shows the table again. */
    private static void rangeAndShowAgain(Activity a, int start, int end, int step) {
        click(a, R.string.tools_settings);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        type(d, R.id.dialog_table_settings_distanceStartEditText, start);
        type(d, R.id.dialog_table_settings_distanceEndEditText, end);
        type(d, R.id.dialog_table_settings_distanceStepEditText, step);
        // The range fields reuse the table-settings ids, but the accept button id belongs to the
        // Lab dialog.
        d.findViewById(R.id.dialog_lab2_settings_acceptButton).performClick();
        a.onBackPressed();
        click(a, R.string.tools_show_table);
    }

    @Test
    public void lab1AddsColumnOfChosenQuantityForEnteredShot() {
        // A range of 0 to 20 in steps of 10 gives rows at 0, 10 and 20.
        tableRange(0, 20, 10);
        Lab1Activity a = Robolectric.buildActivity(Lab1Activity.class).setup().get();
        type(a.getWindow().getDecorView(), R.id.velocityEditText, 200);
        type(a.getWindow().getDecorView(), R.id.columnNameEditText, " A");
        addColumn(a, 3);

        assertEquals(a.getString(R.string.message_lab_column_added), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.lab1_table_view).getVisibility());
        assertEquals("0.0 10.0 20.0", String.join(" ", column(a, R.id.ballisticTable_lab2, 0)));
        // the entered muzzle velocity at 0 m, then slowing down the range
        String[] v = column(a, R.id.ballisticTable_lab2, 1);
        assertEquals("200.0", v[0]);
        double v10 = Double.parseDouble(v[1]);
        // Velocity at 10 m must lie between 180 and 200 m/s and fall further by 20 m. The cell
        // text is shown when the check fails.
        assertTrue(v[1], v10 < 200 && v10 > 180 && Double.parseDouble(v[2]) < v10);

        // Changing the range through the dialog redraws the same column over 10, 30 and 50.
        rangeAndShowAgain(a, 10, 50, 20);
        assertEquals("10.0 30.0 50.0", String.join(" ", column(a, R.id.ballisticTable_lab2, 0)));
    }

    @Test
    public void lab1RefusesEmptyField() {
        Lab1Activity a = Robolectric.buildActivity(Lab1Activity.class).setup().get();
        type(a.getWindow().getDecorView(), R.id.velocityEditText, "");
        click(a, R.string.tools_calculate);

        assertEquals(a.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
        // No quantity list may open, because calculate stops at the field check.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void lab1SettingsRefuseAnEmptyFieldAndStayOpen() {
        Lab1Activity a = Robolectric.buildActivity(Lab1Activity.class).setup().get();
        click(a, R.string.tools_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        for (String end : new String[] {"", "-100"}) {  // empty, then below the start
            type(d.getWindow().getDecorView(), R.id.dialog_table_settings_distanceEndEditText, end);
            d.findViewById(R.id.dialog_lab2_settings_acceptButton).performClick();

            assertEquals(a.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
            assertTrue(d.isShowing());
        }
        // A valid end and a tiny text size must both be accepted, and the dialog must close.
        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_distanceEndEditText, 100);
        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_textSizeEditText, "0.01");
        d.findViewById(R.id.dialog_lab2_settings_acceptButton).performClick();
        assertFalse(d.isShowing());
    }

    /** The clicks at 100 m that the click column of a new table shows for a vertical click value. */
    private static double clicksAt100(Lab2Activity a, double click) {
        // Lab2 reads its vertical click value from this field rather than from the profile's
        // reticle.
        type(a.getWindow().getDecorView(), R.id.yClickEditText, click);
        addColumn(a, 9);
        // Row 1 is 100 m, given the 0 to 100 range in steps of 100 that the calling test sets.
        // substring(2) drops a two-character prefix before parsing.
        double clicks = Double.parseDouble(column(a, R.id.ballisticTable_lab2, 1)[1].substring(2));
        a.onBackPressed();
        // The table is cleaned so the next call starts a fresh table whose only added column sits
        // at index 1.
        a.findViewById(R.id.cleanTableButton).performClick();
        return clicks;
    }

    @Test
    public void lab2ClickColumnAfterACleanUsesItsOwnClickValue() {
        tableRange(0, 100, 100);
        Lab2Activity a = Robolectric.buildActivity(Lab2Activity.class).setup().get();
        double quarter = clicksAt100(a, 0.25);

        assertTrue(quarter > 2);
        // Clicks scale inversely with click value, so 0.5 per click must give half the count of
        // 0.25, to within 0.1.
        assertEquals(quarter / 2, clicksAt100(a, 0.5), 0.1);
    }

    @Test
    public void lab2TrajectoryUsesCurrentShotVelocityAndMass() {
        // A range of 0 to 10 in steps of 10 gives only the muzzle row and the 10 m row.
        tableRange(0, 10, 10);
        Lab2Activity a = Robolectric.buildActivity(Lab2Activity.class).setup().get();
        View root = a.getWindow().getDecorView();
        type(root, R.id.velocity2EditText, 200);
        type(root, R.id.mass2EditText, 2);
        addColumn(a, 5);

        // 0.5 * 2 g * (200 m/s)^2 at 0 m, a little less at 10 m
        String[] energy = column(a, R.id.ballisticTable_lab2, 1);
        assertEquals("40.0", energy[0]);
        double e10 = Double.parseDouble(energy[1]);
        // The lower bound is the energy at 185 m/s: 0.5 × 0.002 kg × 185² ≈ 34.2 J.
        assertTrue(energy[1], e10 > 0.5 * 0.002 * 185 * 185 && e10 < 40);

        rangeAndShowAgain(a, 10, 50, 20);
        assertEquals("10.0 30.0 50.0", String.join(" ", column(a, R.id.ballisticTable_lab2, 0)));
    }

    @Test
    public void lab2SettingsRefuseZeroStepAndStayOpen() {
        Lab2Activity a = Robolectric.buildActivity(Lab2Activity.class).setup().get();
        click(a, R.string.tools_settings);
        Dialog d = ShadowDialog.getLatestDialog();
        // The step is kept so the refused 0 can be compared against the model, and the valid value
        // typed back afterwards.
        float step = model.tablesSettings.distanceStep;
        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_distanceStepEditText, 0);
        d.findViewById(R.id.dialog_lab2_settings_acceptButton).performClick();

        assertEquals(a.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
        assertTrue(d.isShowing());
        assertEquals(step, model.tablesSettings.distanceStep, 0);  // the other screens read it

        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_distanceStepEditText, step);
        type(d.getWindow().getDecorView(), R.id.dialog_table_settings_textSizeEditText, "0.01");
        d.findViewById(R.id.dialog_lab2_settings_acceptButton).performClick();
        assertFalse(d.isShowing());
    }

    @Test
    public void lab2RefusesVelocityUnderOneMetrePerSecond() {
        Lab2Activity a = Robolectric.buildActivity(Lab2Activity.class).setup().get();
        // 0.5 m/s falls under the 1 m/s minimum, so calculate must refuse it.
        type(a.getWindow().getDecorView(), R.id.velocity2EditText, 0.5);
        click(a, R.string.tools_calculate);

        assertEquals(a.getString(R.string.message_profile_editor_incorrect_data), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }
}
