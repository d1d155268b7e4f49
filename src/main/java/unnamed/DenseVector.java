package unnamed;

/**
 * A dense Vector, zero-filled or holding a copy of the given values.
 */
public class DenseVector extends Vector {

    public DenseVector(int size) {
        super(size);
    }

    public DenseVector(double[] values) {
        super(values);
    }
}
