/*
 * Builds zero-filled dense matrices, either of the given size or square with the given values down
 * the diagonal.
 */
package unnamed;

/**
 * Makes the matrices of the magnetometer calibration.
 */
public final class MatrixFactory {

    private MatrixFactory() {
    }

    public static Matrix create(int rows, int columns) {
        return new DenseMatrix(rows, columns);
    }

    /**
     * Values {2, 3} give the 2x2 matrix [[2, 0], [0, 3]].
     */
    public static Matrix diagonal(double[] values) {
        Matrix matrix = new DenseMatrix(values.length, values.length);
        for (int i = 0; i < values.length; i++) {
            matrix.setEntry(i, i, values[i]);
        }
        return matrix;
    }
}
