package unnamed;

import org.apache.commons.math3.linear.ArrayRealVector;

/**
 * A real vector of the magnetometer calibration (SensorCompass): Apache Commons Math's array
 * vector under the names SensorCompass calls.
 */
public class Vector extends ArrayRealVector {

    Vector(int size) {
        super(size);
    }

    Vector(double[] values) {
        super(values);
    }

    public double get(int index) {
        return getEntry(index);
    }
}
