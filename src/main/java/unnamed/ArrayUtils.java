package unnamed;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Array helpers.
 */
public final class ArrayUtils {

    /**
     * Interpolates a float value from a key-value lookup table using linear
     * interpolation. Assumes keys are sorted in ascending order.
     * @param keys sorted array of key values
     * @param values corresponding array of associated values
     * @param target the key value to interpolate for
     * @return interpolated value between the two nearest keys
     */
    public static float interpolate(float[] keys, float[] values, float target) {
        float weight;
        int index;
        // Stops at the last index at the latest, so targets outside the key range extrapolate from
        // the end segment. At least two keys are needed.
        for (index = 1; index < keys.length - 1 && keys[index] < target; index++);
        // With keys {0,10,20} and values {0,100,200}, a target of 15 gives 150, 25 gives 250 and
        // -5 gives -50. Equal adjacent keys divide by zero.
        weight = (target - keys[index - 1]) / (keys[index] - keys[index - 1]);
        return values[index - 1] * (1 - weight) + values[index] * weight;
    }

    /**
     * Removes duplicate elements from an ArrayList while preserving the original order.
     * @param input list that may contain duplicate entries
     * @return new ArrayList with duplicates removed
     */
    public static <T> ArrayList<T> removeDuplicates(ArrayList<T> input) {
        ArrayList<T> unique = new ArrayList<>();
        HashSet<T> seen = new HashSet<>();
        for (T elem : input) {
            // Keeps the first occurrence, using equals and hashCode. The input list is not
            // changed.
            if (!seen.contains(elem)) {
                unique.add(elem);
                seen.add(elem);
            }
        }
        return unique;
    }

    /**
     * Index of the first element equal to value, or -1 when there is none.
     */
    public static int indexOf(Object[] array, Object value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Sorts two parallel float arrays by the keys array in ascending order (bubble sort).
     * Both arrays are reordered in-place so that the i-th elements of both arrays
     * remain correctly paired after sorting.
     * @param keys array to sort in ascending order
     * @param values parallel array to reorder alongside keys
     */
    public static void sortByKey(float[] keys, float[] values) {
        int n = keys.length;
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n - 1 - i; j++) {
                // A strict comparison keeps equal keys in their original order. values must be at
                // least as long as keys.
                if (keys[j] > keys[j + 1]) {
                    float tmp = keys[j];
                    keys[j] = keys[j + 1];
                    keys[j + 1] = tmp;
                    tmp = values[j];
                    values[j] = values[j + 1];
                    values[j + 1] = tmp;
                }
            }
        }
    }

    /**
     * Converts a float array to a double array.
     * @param input float array to convert
     * @return equivalent double array with the same values
     */
    public static double[] toDoubleArray(float[] input) {
        double[] result = new double[input.length];
        for (int i = 0; i < input.length; i++) {
            result[i] = input[i];
        }
        return result;
    }

    /**
     * Converts a double array to a float array.
     * @param input double array to convert
     * @return equivalent float array with the same values
     */
    public static float[] toFloatArray(double[] input) {
        float[] result = new float[input.length];
        for (int i = 0; i < input.length; i++) {
            // Rounds to the nearest float. Magnitudes beyond the float range become infinity.
            result[i] = (float) input[i];
        }
        return result;
    }
}
