/*
 * Holds public mutable defaults keyed u1 through u19 by SettingKey: four color ints, floats for
 * sizes and spacing, int style indexes, toggles and a name string.
 */
package unnamed;

public class UdrlMarkSettings {
    /**
     * Each color literal has 0xFF in its top byte, so it is fully opaque in Android's ARGB
     * packing.
     */
    @SettingKey(key = "u1")
    public int outlineColor = 0xFF000000;
    @SettingKey(key = "u2")
    public int shadowColor = 0xFF444444;
    @SettingKey(key = "u3")
    public int centerColor = 0xFF000000;
    @SettingKey(key = "u4")
    public int markColor = 0xFFFF0000;

    /**
     * strokeWidth has no initializer and so starts at 0.0f.
     */
    @SettingKey(key = "u5")
    public float strokeWidth;
    @SettingKey(key = "u6")
    public float textSize = 20f;
    @SettingKey(key = "u7")
    public int fontStyle = 0;
    @SettingKey(key = "u8")
    public boolean showLabels = false;
    @SettingKey(key = "u9")
    public boolean showGrid = false;
    @SettingKey(key = "u10")
    public boolean showNumbers = false;

    /**
     * alignment, markStyle and spacingMode are ints starting at 0, 1 and 0.
     */
    @SettingKey(key = "u11")
    public int alignment = 0;
    @SettingKey(key = "u12")
    public int markStyle = 1;
    @SettingKey(key = "u13")
    public String markName = "UDRL mark 1";

    @SettingKey(key = "u14")
    public boolean showTop = true;
    @SettingKey(key = "u15")
    public boolean showBottom = true;
    @SettingKey(key = "u16")
    public int spacingMode = 0;
    @SettingKey(key = "u17")
    public float markSpacing = 10f;
    @SettingKey(key = "u18")
    public float markScale = 1.0f;
    @SettingKey(key = "u19")
    public float markOffset = 20f;
}
