/*
 * Holds global, static conversion state: factors, unit labels and English-symbol number formats.
 * useMetricUnits and useImperialUnits reset the length, temperature and mass factors and reload
 * labels from resources through appContext, while setPressureUnit and setWindSpeedUnit do the same
 * for pressure and wind. Parse methods turn typed text into internal values by multiplying or
 * dividing by these factors, and the matching format methods apply the inverse, so both sides only
 * agree while they read the same factor values. A second group of methods takes an int code and
 * converts with fixed literal constants that no setter changes.
 */
package unnamed;

import android.content.Context;

import com.mivatec.shootassist.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public final class Units {
    /**
     * Every use* and set* method reads resources through appContext, so it must be assigned before
     * any of them runs or getResources() throws NullPointerException.
     */
    public static Context appContext;
    /**
     * The numeric defaults equal what useImperialUnits assigns, and speedFactor and pressureFactor
     * equal what setWindMph and setPressureInchHg assign.
     */
    public static double feetPerMeter = 3.2808399;
    public static double speedFactor = 2.236936292054402;
    public static double pressureFactor = 25.4;
    public static double celsiusScale = 1.8;
    public static double celsiusOffset = 32.0;
    public static double cmPerInch = 2.54;
    public static double metersPerYard = 0.9144;
    public static double gramsPerGrain = 0.06479891;
    public static double heightFactor = 25.4;
    public static double zeroRangeFactor = 25.4;
    public static String velocityUnit = "m/s";
    public static String sightHeightUnit = "cm";
    public static String zeroRangeUnit = "m";
    public static String massUnit = "gr";
    public static String temperatureUnit = "\u00b0C";
    public static String pressureUnit = "mm Hg";
    public static String altitudeUnit = "m";
    public static String windSpeedUnit = "m/s";
    public static String distanceUnit = "m";
    public static String energyUnit = "J";
    /**
     * Both use* methods overwrite this array in place; slot 4 is the only entry that differs
     * between them.
     */
    public static String[] clickUnits = new String[]{"Markers", "MOA", "MRAD", "Clicks", "cm(inch)"};
    /**
     * English symbols keep the decimal separator a dot on any device locale; 0.0# prints 3.14159
     * as 3.14 and 3 as 3.0.
     */
    public static DecimalFormat flexFormat = new DecimalFormat("0.0#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static DecimalFormat wholeFormat = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static DecimalFormat twoPlaceFormat = new DecimalFormat("0.00#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static DecimalFormat threePlaceFormat = new DecimalFormat("0.0##", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static DecimalFormat onePlaceFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static DecimalFormat fiveDigitFormat = new DecimalFormat("0.00###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    // without leading 0
    public static DecimalFormat paddedFormat = new DecimalFormat("#.00#", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    public static int pressureUnitIndex = 0;
    public static int windUnitIndex = 0;

    public Units() {
    }

    /**
     * Under imperial 328.08399 becomes 100; after useMetricUnits the factor is 1.0 and the value
     * passes through. Double.parseDouble throws NumberFormatException on non-numeric text.
     */
    public static double parseFeetToMeters(String text) {
        return Double.parseDouble(text) / feetPerMeter;
    }

    /**
     * Code 0 takes grams as typed, code 1 converts grains with a fixed literal rather than
     * gramsPerGrain, so useMetricUnits does not affect it; any other code returns 0.0 without
     * parsing.
     */
    public static double parseMassUnit(String string, int mass) {
        return switch (mass) {
            case 0 -> Double.parseDouble(string);
            case 1 -> Double.parseDouble(string) * 0.06479891;
            default -> 0.0;
        };
    }

    /**
     * Returns MOA: code 0 as typed, code 1 from mrad, codes 2 and 3 from a linear size at the
     * given distance in metres. Example for code 2: 5.8178 cm at 200 m gives 5.8178 / 2.9089 * 100
     * / 200 = 1. A distance of zero yields Infinity or NaN for codes 2 and 3.
     */
    public static double parseAngularDistance(String string, int angular, double distance) {
        return switch (angular) {
            case 0 -> Double.parseDouble(string);
            // 1 mrad = 3.4377 MOA
            case 1 -> Double.parseDouble(string) * (3.4377);
            // 1 MOA = 2.9089 cm at 100 m
            case 2 -> Double.parseDouble(string) / 2.9089 * 100.0 / distance;
            // 1 MOA = 1.047 in at 100 yd
            case 3 -> Double.parseDouble(string) / 1.047 * 100 * 0.9144 / distance;
            default -> 0.0;
        };
    }

    /**
     * Inverse of parseFeetToMeters: under imperial 100 prints 328.1.
     */
    public static String formatFeet(double value) {
        return wholeFormat.format(value * feetPerMeter);
    }

    /**
     * Inverse of parseMassUnit; unknown codes give empty text rather than a number.
     */
    public static String formatMassUnit(double value, int type) {
        return switch (type) {
            case 0 -> threePlaceFormat.format(value);
            case 1 -> threePlaceFormat.format(value / 0.06479891);
            default -> "";
        };
    }

    /**
     * Inverse of parseAngularDistance: 1 MOA with code 2 at 200 m prints 5.818.
     */
    public static String formatAngularDistance(double value, int angular, double distance) {
        return switch (angular) {
            case 0 ->
                threePlaceFormat.format(value);
            case 1 ->
                threePlaceFormat.format(value / 3.4377);
            case 2 ->
                threePlaceFormat.format(value * 2.9089 / 100.0 * distance);
            case 3 ->
                threePlaceFormat.format(value * 1.047 / 100.0 / 0.9144 * distance);
            default -> "";
        };
    }

    /**
     * NaN prints a fixed dash placeholder and never reaches the pattern, which must take exactly
     * one numeric argument.
     */
    public static String formatWithPattern(double order, String pattern) {
        if (Double.isNaN(order)) {
            return String.format("---");
        }
        return String.format(Locale.ENGLISH, pattern, order);
    }

    /**
     * Picks the pattern by sign and passes the magnitude, so the sign text belongs in the patterns
     * themselves; -2.5 with negative pattern L%.1f gives L2.5. Zero, including -0.0, takes the
     * positive pattern.
     */
    public static String formatSignedWithPatterns(double value, final String negativePattern, final String positivePattern) {
        if (Double.isNaN(value)) {
            return String.format("---");
        }
        if (value >= 0.0) {
            return String.format(Locale.ENGLISH, positivePattern, value);
        } else {
            return String.format(Locale.ENGLISH, negativePattern, -value);
        }
    }

    /**
     * Any code other than 1 falls back to the gram label, unlike formatMassUnit, which returns
     * empty text.
     */
    public static String massUnitName(Context context, int type) {
        return switch (type) {
            case 0 ->
                context.getString(R.string.mass_dim_gramm_short);
            case 1 ->
                context.getString(R.string.mass_dim_grain_short);
            default ->
                context.getString(R.string.mass_dim_gramm_short);
        };
    }

    /**
     * Restores the imperial factors and labels but leaves pressure and wind as the last
     * setPressureUnit and setWindSpeedUnit calls chose.
     */
    public static void useImperialUnits() {
        feetPerMeter = 3.2808399;
        celsiusScale = 1.8;
        celsiusOffset = 32;
        cmPerInch = 2.54;
        metersPerYard = 0.9144;
        gramsPerGrain = 0.06479891;
        heightFactor = 25.4;
        zeroRangeFactor = 25.4;

        Units.velocityUnit = appContext.getResources().getString(R.string.velocity_dim_imperial);
        Units.sightHeightUnit = appContext.getResources().getString(R.string.sightHeight_dim_imperial);
        Units.zeroRangeUnit = appContext.getResources().getString(R.string.zeroRange_dim_imperial);
        Units.massUnit = appContext.getResources().getString(R.string.mass_dim_imperial);
        Units.temperatureUnit = appContext.getResources().getString(R.string.temperature_dim_imperial);
        Units.altitudeUnit = appContext.getResources().getString(R.string.altitude_dim_imperial);
        Units.distanceUnit = appContext.getResources().getString(R.string.distance_dim_imperial);
        Units.energyUnit = appContext.getResources().getString(R.string.energy_dim_imperial);

        Units.clickUnits[0] = appContext.getResources().getString(R.string.udrl_units_markers);
        Units.clickUnits[1] = appContext.getResources().getString(R.string.udrl_units_moa);
        Units.clickUnits[2] = appContext.getResources().getString(R.string.udrl_units_mrad);
        Units.clickUnits[3] = appContext.getResources().getString(R.string.udrl_units_clicks);
        Units.clickUnits[4] = appContext.getResources().getString(R.string.udrl_units_poi_imperial);
    }

    /**
     * Indexes 0 to 3 select the four pressure setters; any other value leaves pressure state
     * unchanged.
     */
    public static void setPressureUnit(int unit) {
        if (unit == 0) {
            Units.setPressureMetric();
        } else if (unit == 1) {
            Units.setPressureInchHg();
        } else if (unit == 2) {
            Units.setPressureHpa();
        } else if (unit == 3) {
            Units.setPressurePsi();
        }
    }

    /**
     * Under imperial 10 becomes 25.4; under metric the value passes through.
     */
    public static double parseInchesToCm(String text) {
        return Double.parseDouble(text) * cmPerInch;
    }

    /**
     * Code 1 divides by the fixed 25.4, so 254 becomes 10; code 0 passes through and other codes
     * return 0.0.
     */
    public static double parseLengthUnit(String string, int unit) {
        return switch (unit) {
            case 0 -> Double.parseDouble(string);
            case 1 -> Double.parseDouble(string) / 25.4;
            default -> 0.0;
        };
    }

    /**
     * Under imperial 25.4 prints 10.0.
     */
    public static String formatCmAsInches(double value) {
        return flexFormat.format(value / cmPerInch);
    }

    public static String formatLengthUnit(double value, int unit) {
        return switch (unit) {
            case 0 ->
                threePlaceFormat.format(value);
            case 1 ->
                threePlaceFormat.format(value * 25.4);
            default -> "";
        };
    }

    /**
     * Sets every length, temperature and mass factor to 1.0 and the temperature offset to zero, so
     * the matching parse and format methods pass values through unchanged.
     */
    public static void useMetricUnits() {
        feetPerMeter = 1.0;
        celsiusScale = 1.0;
        celsiusOffset = 0.0;
        cmPerInch = 1.0;
        metersPerYard = 1.0;
        gramsPerGrain = 1.0;
        heightFactor = 1.0;
        zeroRangeFactor = 1.0;
        Units.velocityUnit = appContext.getResources().getString(R.string.velocity_dim_metric);
        Units.sightHeightUnit = appContext.getResources().getString(R.string.sightHeight_dim_metric);
        Units.zeroRangeUnit = appContext.getResources().getString(R.string.zeroRange_dim_metric);
        Units.massUnit = appContext.getResources().getString(R.string.mass_dim_metric);
        Units.temperatureUnit = appContext.getResources().getString(R.string.temperature_dim_metric);
        Units.altitudeUnit = appContext.getResources().getString(R.string.altitude_dim_metric);
        Units.distanceUnit = appContext.getResources().getString(R.string.distance_dim_metric);
        Units.energyUnit = appContext.getResources().getString(R.string.energy_dim_metric);
        Units.clickUnits[0] = appContext.getResources().getString(R.string.udrl_units_markers);
        Units.clickUnits[1] = appContext.getResources().getString(R.string.udrl_units_moa);
        Units.clickUnits[2] = appContext.getResources().getString(R.string.udrl_units_mrad);
        Units.clickUnits[3] = appContext.getResources().getString(R.string.udrl_units_clicks);
        Units.clickUnits[4] = appContext.getResources().getString(R.string.udrl_units_poi_metric);
    }

    /**
     * Indexes 0 to 3 select setWindMetric, setWindKmph, setWindFps and setWindMph; other values
     * are ignored.
     */
    public static void setWindSpeedUnit(int unit) {
        if (unit == 0) {
            Units.setWindMetric();
        } else if (unit == 1) {
            Units.setWindKmph();
        } else if (unit == 2) {
            Units.setWindFps();
        } else if (unit == 3) {
            Units.setWindMph();
        }
    }

    /**
     * Under imperial 100 becomes 91.44.
     */
    public static double parseYardsToMeters(String text) {
        return Double.parseDouble(text) * metersPerYard;
    }

    /**
     * Uses the constants of parseAngularDistance without any distance term: code 1 multiplies by
     * 3.4377, codes 2 and 3 divide by 2.9089 and 1.047, other codes return 0.0.
     */
    public static double parseSpeedUnit(String text, int unit) {
        return switch (unit) {
            case 0 -> Double.parseDouble(text);
            case 1 -> Double.parseDouble(text) * 3.4377;
            case 2 -> Double.parseDouble(text) / 2.9089;
            case 3 -> Double.parseDouble(text) / 1.047;
            default -> 0.0;
        };
    }

    /**
     * Inverse of parseYardsToMeters: under imperial 100 prints 109.4.
     */
    public static String formatMetersToYards(double value) {
        return wholeFormat.format(value / metersPerYard);
    }

    /**
     * Inverse of parseSpeedUnit; unknown codes give empty text.
     */
    public static String formatSpeedUnit(double value, int unit) {
        return switch (unit) {
            case 0 ->
                threePlaceFormat.format(value);
            case 1 ->
                threePlaceFormat.format(value / 3.4377);
            case 2 ->
                threePlaceFormat.format(value * 2.9089);
            case 3 ->
                threePlaceFormat.format(value * 1.047);
            default -> "";
        };
    }

    /**
     * Each pressure setter writes factor, label and index together, keeping pressureUnitIndex
     * equal to the value setPressureUnit received.
     */
    public static void setPressureMetric() {
        pressureFactor = 1.0;
        Units.pressureUnit = appContext.getResources().getString(R.string.pressure_dim_metric);
        Units.pressureUnitIndex = 0;
    }

    /**
     * Under imperial 100 becomes 6.479891.
     */
    public static double parseGrainsToGrams(String text) {
        return Double.parseDouble(text) * gramsPerGrain;
    }

    /**
     * Always prints one decimal: under imperial 91.44 prints 100.0.
     */
    public static String formatYardsOneDecimal(double value) {
        return onePlaceFormat.format(value / metersPerYard);
    }

    /**
     * Typed values are scaled by 25.4, so 29.92 becomes 759.968.
     */
    public static void setPressureInchHg() {
        pressureFactor = 25.4;
        Units.pressureUnit = appContext.getResources().getString(R.string.pressure_dim_imperial);
        Units.pressureUnitIndex = 1;
    }

    /**
     * Undoes scale and offset: under imperial 212 becomes (212 - 32) / 1.8 = 100.
     */
    public static double parseTemperatureToCelsius(String text) {
        return (Double.parseDouble(text) - celsiusOffset) / celsiusScale;
    }

    /**
     * Under imperial 1 prints 15.432.
     */
    public static String formatGramsToGrains(double value) {
        return twoPlaceFormat.format(value / gramsPerGrain);
    }

    /**
     * A typed 1013.25 becomes about 760.0.
     */
    public static void setPressureHpa() {
        pressureFactor = 0.7500637554192106;
        Units.pressureUnit = appContext.getResources().getString(R.string.pressure_dim_hpa);
        Units.pressureUnitIndex = 2;
    }

    /**
     * Reads only pressureFactor, so the result depends on the last pressure setter called.
     */
    public static double parsePressureUnit(String string) {
        return Double.parseDouble(string) * pressureFactor;
    }

    /**
     * Under imperial 100 prints 212.
     */
    public static String formatCelsiusToFahrenheit(double value) {
        return wholeFormat.format(value * celsiusScale + celsiusOffset);
    }

    /**
     * A typed 14.7 becomes about 760.2.
     */
    public static void setPressurePsi() {
        pressureFactor = 51.715;
        Units.pressureUnit = appContext.getResources().getString(R.string.pressure_dim_psi);
        Units.pressureUnitIndex = 3;
    }

    /**
     * Same computation as parseFeetToMeters, sharing feetPerMeter.
     */
    public static double parseAltitudeToMeters(String text) {
        return Double.parseDouble(text) / feetPerMeter;
    }

    /**
     * Inverts parsePressureUnit: under inch Hg 760 prints 29.9.
     */
    public static String formatPressureFactor(double pressure) {
        return wholeFormat.format(pressure / Units.pressureFactor);
    }

    /**
     * The wind setters mirror the pressure ones: factor, label and windUnitIndex change together.
     */
    public static void setWindMetric() {
        speedFactor = 1.0;
        Units.windSpeedUnit = appContext.getResources().getString(R.string.wind_speed_dim_metric);
        Units.windUnitIndex = 0;
    }

    /**
     * Under setWindKmph 36 becomes 10.
     */
    public static double parseWindSpeedToMps(String text) {
        return Double.parseDouble(text) / speedFactor;
    }

    /**
     * Same computation and format as formatFeet.
     */
    public static String formatDistanceFeet(double distance) {
        return wholeFormat.format(distance * feetPerMeter);
    }

    public static void setWindKmph() {
        speedFactor = 3.6;
        Units.windSpeedUnit = appContext.getResources().getString(R.string.wind_speed_dim_kmph);
        Units.windUnitIndex = 1;
    }

    /**
     * Under imperial 1.5 becomes 38.1; formatHeight divides back.
     */
    public static double parseHeight(String text) {
        return Double.parseDouble(text) * heightFactor;
    }

    /**
     * Applies no factor, only the up-to-one-decimal format.
     */
    public static String formatPlain(double value) {
        return wholeFormat.format(value);
    }

    public static void setWindFps() {
        speedFactor = 3.2808399;
        Units.windSpeedUnit = appContext.getResources().getString(R.string.wind_speed_dim_fps);
        Units.windUnitIndex = 2;
    }

    /**
     * Both use* methods set zeroRangeFactor equal to heightFactor, 25.4 or 1.0.
     */
    public static double parseZeroRangeToMeters(String text) {
        return Double.parseDouble(text) * zeroRangeFactor;
    }

    /**
     * Under setWindMph 10 prints 22.37.
     */
    public static String formatWindSpeed(double value) {
        return flexFormat.format(value * speedFactor);
    }

    public static void setWindMph() {
        speedFactor = 2.236936292054402;
        Units.windSpeedUnit = appContext.getResources().getString(R.string.wind_speed_dim_imperial);
        Units.windUnitIndex = 3;
    }

    /**
     * Under imperial 38.1 prints 1.50.
     */
    public static String formatHeight(double cm) {
        return twoPlaceFormat.format(cm / heightFactor);
    }

    /**
     * Shares the two-to-three-decimal format with formatHeight.
     */
    public static String formatZeroRange(double meters) {
        return twoPlaceFormat.format(meters / zeroRangeFactor);
    }
}
