/*
 * Holds public mutable defaults of several kinds (ARGB color ints from android Color, floats,
 * booleans, ints, one double and one name string), each tagged with a SettingKey whose keys start
 * at s1; six fields also carry SettingFlag.
 */
package unnamed;

import android.graphics.Color;

public class ReticleSettings {
    /**
     * Color constants are already packed ARGB ints; accentColor instead calls Color.parseColor
     * each time an instance is built.
     */
    @SettingKey(key = "s1")
    public int lineColor = Color.WHITE;
    @SettingKey(key = "s2")
    public int accentColor = Color.parseColor("#FFcc6566");
    @SettingKey(key = "s3")
    public int shadowColor = Color.BLACK;
    @SettingKey(key = "s4")
    public int highlightColor = Color.GREEN;
    /**
     * scale, offsetX and offsetY are the floats marked SettingFlag; scale starts at 1.0 and both
     * offsets at zero.
     */
    @SettingKey(key = "s5")
    @SettingFlag
    public float scale = 1.0f;
    @SettingKey(key = "s6")
    @SettingFlag
    public float offsetX = 0f;
    @SettingKey(key = "s7")
    @SettingFlag
    public float offsetY = 0f;
    @SettingKey(key = "s8")
    public float rotation = 0f;

    @SettingKey(key = "s9")
    public float skew = 0f;
    @SettingKey(key = "s10")
    public float opacity = 0.5f;

    @SettingKey(key = "s11")
    public boolean showGrid = false;
    @SettingKey(key = "s12")
    public boolean showLabels = false;
    @SettingKey(key = "s13")
    public boolean showCenter = false;

    /**
     * animated, locked and hidden are the only booleans marked SettingFlag, and all three start
     * false.
     */
    @SettingKey(key = "s14")
    @SettingFlag
    public boolean animated = false;
    @SettingKey(key = "s15")
    @SettingFlag
    public boolean locked = false;
    @SettingKey(key = "s16")
    @SettingFlag
    public boolean hidden = false;
    @SettingKey(key = "s17")
    public boolean invert = false;
    @SettingKey(key = "s18")
    public int mode = 0;
    @SettingKey(key = "s19")
    public float range = 10f;
    @SettingKey(key = "s20")
    public float zoom = 1.0f;
    @SettingKey(key = "s21")
    public boolean showHints = false;
    @SettingKey(key = "s22")
    public boolean showBorder = false;
    @SettingKey(key = "s23")
    public boolean showScale = false;
    @SettingKey(key = "s24")
    public boolean showDots = false;
    @SettingKey(key = "s25")
    public boolean showMarks = false;
    @SettingKey(key = "s26")
    public boolean snapToGrid = true;
    @SettingKey(key = "s27")
    public boolean smooth = false;
    /**
     * thickness, segments, density and precision all start at zero, while lineWidth below starts
     * at 2.
     */
    @SettingKey(key = "s28")
    public int thickness = 0;
    @SettingKey(key = "s29")
    public int segments = 0;
    @SettingKey(key = "s30")
    public int density = 0;
    @SettingKey(key = "s31")
    public int precision = 0;

    @SettingKey(key = "s33")
    public float magnification = 1.0f;
    @SettingKey(key = "s34")
    public String reticleName = "MilDot Classic";
    @SettingKey(key = "s35")
    public int lineWidth = 2;

    @SettingKey(key = "s36")
    public boolean visible = true;
    /**
     * distance is the only double field; it and the float range both default to ten.
     */
    @SettingKey(key = "s37")
    public double distance = 10.0;
    @SettingKey(key = "s38")
    public boolean flipX = false;
    @SettingKey(key = "s39")
    public boolean showMarkers = false;
    @SettingKey(key = "s40")
    public boolean dimmed = false;
    @SettingKey(key = "s41")
    public boolean highlighted = false;
}
