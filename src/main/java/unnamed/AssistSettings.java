/*
 * Holds display and capture options as public mutable fields with default values, each tagged with
 * its own SettingKey string. The keys run from d1 to d34 but are not in field order, so any new
 * key has to be checked against the whole list to stay unique.
 */
package unnamed;

import android.graphics.Color;

/////////////////////////////////////////////////////////////

public class AssistSettings {
    @SettingKey(value = "d1") public int textColor = Color.BLACK;
    @SettingKey(value = "d2") public int strokeColor = Color.BLACK;
    @SettingKey(value = "d3") public int gridColor = Color.RED;
    @SettingKey(value = "d4") public int lineColor = Color.DKGRAY;
    @SettingKey(value = "d5") public float textSize = 20f;
    /**
     * scale has no initializer, so it starts at 0f, unlike the other numeric fields, which all
     * have explicit defaults.
     */
    @SettingKey(value = "d6") public float scale;
    @SettingKey(value = "d7") public int offsetX = 0;
    @SettingKey(value = "d8") public int offsetY = 0;
    @SettingKey(value = "d9") public int gravity = 0;
    @SettingKey(value = "d10") public boolean showGrid = true;
    @SettingKey(value = "d11") public boolean showLabels = false;
    @SettingKey(value = "d12") public boolean showCenter = false;
    @SettingKey(value = "d13") public boolean showHints = false;
    @SettingKey(value = "d14") public boolean autoCapture = false;
    @SettingKey(value = "d15") public boolean flipHorizontal = false;
    @SettingKey(value = "d16") public boolean showFrame = true;
    @SettingKey(value = "d17") public boolean showTimestamp = true;
    @SettingKey(value = "d18") public boolean showDebug = false;

    /**
     * Each of the six step arrays below starts with five entries, so their lengths agree until one
     * of them is replaced.
     */
    @SettingKey(value = "d19") public float[] zoomSteps = { 30f, 50f, 70f, 100f, 120f };
    @SettingKey(value = "d20") public boolean[] enabledSteps = { true, true, true, true, true };
    @SettingKey(value = "d21") public int[] stepOffsets = { 0, 0, 0, 0, 0 };
    @SettingKey(value = "d22") public float[] stepWidths = { 10f, 10f, 10f, 10f, 10f };
    @SettingKey(value = "d23") public float[] stepScales = { 1f, 1f, 1f, 1f, 1f };
    /**
     * stepHeights carries key d33, out of sequence with its neighbours; d24 continues on the next
     * field.
     */
    @SettingKey(value = "d33") public float[] stepHeights = { 20f, 20f, 20f, 20f, 20f };

    @SettingKey(value = "d24") public boolean invertColors = false;
    @SettingKey(value = "d25") public boolean mirrored = true;

    @SettingKey(value = "d26") public int mode = 0;

    @SettingKey(value = "d27") public float radius = 10.0f;
    @SettingKey(value = "d28") public float density = 1.0f;
    /**
     * marginSize uses d34, the highest key in the class.
     */
    @SettingKey(value = "d34") public float marginSize = 20.0f;

    @SettingKey(value = "d29") public float dotSize = 12.8f;
    @SettingKey(value = "d30") public float dashLength = 12.8f;
    @SettingKey(value = "d31") public int repeatCount = 1;

    @SettingKey(value = "d32") public boolean enabled = true;

}

/////////////////////////////////////////////////////////////
