package unnamed;

public class RangeSettings {
    @SettingKey(key = "t1")
    public float primaryStep = 10f;


    @SettingKey(key = "t2")
    public float primaryLimit = 150f;
    @SettingKey(key = "t3")
    public float primaryMinor = 5f;
    /**
     * The int literal 15 widens to 15.0f, the same value as the 15f used by the other groups.
     */
    @SettingKey(key = "t4")
    public float primaryMajor = 15;
    @SettingKey(key = "t5")
    public float secondaryStep = 10f;
    @SettingKey(key = "t6")
    public float secondaryLimit = 150f;
    @SettingKey(key = "t7")
    public float secondaryMinor = 5f;
    @SettingKey(key = "t8")
    public float secondaryMajor = 15f;
    @SettingKey(key = "t9")
    public float tertiaryStep = 10f;
    @SettingKey(key = "t10")
    public float tertiaryLimit = 150f;
    @SettingKey(key = "t11")
    public float tertiaryMinor = 5f;
    @SettingKey(key = "t12")
    public float tertiaryMajor = 15f;

    @SettingKey(key = "t13")
    public boolean showPrimary = true;
    @SettingKey(key = "t14")
    public boolean showSecondary = false;
    @SettingKey(key = "t15")
    public boolean showTertiary = false;
    @SettingKey(key = "t16")
    public boolean showLabels = false;
    @SettingKey(key = "t17")
    public boolean showTicks = false;
    @SettingKey(key = "t18")
    public boolean showGrid = true;
    @SettingKey(key = "t19")
    public boolean showAxis = true;
    @SettingKey(key = "t20")
    public boolean showTitle = false;
    @SettingKey(key = "t21")
    public boolean showLegend = false;
    @SettingKey(key = "t22")
    public boolean showValues = false;
    @SettingKey(key = "t23")
    public boolean showUnits = false;
    @SettingKey(key = "t24")
    public boolean showHeader = true;
    @SettingKey(key = "t25")
    public boolean showFooter = false;
    @SettingKey(key = "t26")
    public boolean showBorder = true;
    @SettingKey(key = "t27")
    public boolean showCaption = true;
}
