package unnamed;

/**
 * Decimal rounding for values the menus step and show.
 */
public final class MathUtils {

    /**
     * Rounds half up to the given number of decimals, so 0.1234567f with 5 gives 0.12346f.
     */
    public static float round(float value, int decimals) {
        double scale = Math.pow(10.0, decimals);
        return (float) (Math.round(value * scale) / scale);
    }

    /**
     * Rounds to one decimal, the 0.1 step of the distance buttons, so the residue of repeated
     * float steps such as 10.000000000000002 reads as 10.0.
     */
    public static double roundDouble(double value) {
        return Math.round(value * 10.0) / 10.0;
    }
}
