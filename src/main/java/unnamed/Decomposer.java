package unnamed;

/**
 * Decomposes a matrix of the magnetometer calibration, which solves the fit's normal equations
 * and finds the ellipsoid centre through it.
 */
public final class Decomposer {
    private final Matrix matrix;

    public Decomposer(Matrix matrix) {
        this.matrix = matrix;
    }

    public Decomposition decompose() {
        return new Decomposition(matrix);
    }
}
