/*
 * Holds public mutable defaults as twelve floats and fifteen booleans, each tagged with a
 * SettingKey whose key runs from t1 to t27 in field order.
 */
package unnamed;

public class RangeSettings {
    /**
     * With these defaults the span from distanceStart to distanceEnd is 140, which is 28 steps of
     * distanceStep.
     */
    @SettingKey(key = "t1")
    public float distanceStart = 10f;


    @SettingKey(key = "t2")
    public float distanceEnd = 150f;
    @SettingKey(key = "t3")
    public float distanceStep = 5f;
    /**
     * The int literal 15 is widened to 15.0f.
     */
    @SettingKey(key = "t4")
    public float textSize = 15;
    /**
     * The secondary and tertiary groups start from identical values: step 10, limit 150, minor 5,
     * major 15.
     */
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

    /**
     * Of the booleans, only showMoa, showYDash, showWmoa, showXDash, showEnergy and showTime
     * default to true.
     */
    @SettingKey(key = "t13")
    public boolean showMoa = true;
    @SettingKey(key = "t14")
    public boolean showMrad = false;
    @SettingKey(key = "t15")
    public boolean showPoi = false;
    @SettingKey(key = "t16")
    public boolean showClicks = false;
    @SettingKey(key = "t17")
    public boolean showRelativeClicks = false;
    @SettingKey(key = "t18")
    public boolean showYDash = true;
    @SettingKey(key = "t19")
    public boolean showWmoa = true;
    @SettingKey(key = "t20")
    public boolean showWmrad = false;
    @SettingKey(key = "t21")
    public boolean showWpoi = false;
    @SettingKey(key = "t22")
    public boolean showWclicks = false;
    @SettingKey(key = "t23")
    public boolean showRelativeWclicks = false;
    @SettingKey(key = "t24")
    public boolean showXDash = true;
    @SettingKey(key = "t25")
    public boolean showVelocity = false;
    @SettingKey(key = "t26")
    public boolean showEnergy = true;
    @SettingKey(key = "t27")
    public boolean showTime = true;
}
