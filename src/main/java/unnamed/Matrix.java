package unnamed;

import org.apache.commons.math3.linear.Array2DRowRealMatrix;
import org.apache.commons.math3.linear.RealMatrix;

/**
 * A real matrix of the magnetometer calibration (SensorCompass). The work is Apache Commons
 * Math's dense matrix; this class only gives it the names that SensorCompass and BallisticModel
 * call.
 */
public class Matrix extends Array2DRowRealMatrix {

    Matrix(int rows, int columns) {
        super(rows, columns);
    }

    Matrix(RealMatrix source) {
        super(source.getData(), false);
    }

    public double get(int row, int column) {
        return getEntry(row, column);
    }

    public Matrix multiply(Matrix other) {
        return new Matrix(super.multiply(other));
    }

    public Vector multiply(Vector vector) {
        return new DenseVector(operate(vector.toArray()));
    }

    public double[] multiply(double[] vector) {
        return operate(vector);
    }

    @Override
    public Matrix transpose() {
        return new Matrix(super.transpose());
    }

    public Matrix scale(double factor) {
        return new Matrix(scalarMultiply(factor));
    }

    /**
     * The block left when the last row and column are struck out: for the 4x4 quadric that
     * SensorCompass has moved to the ellipsoid centre, its 3x3 shape part.
     */
    public Matrix adjugate() {
        return new Matrix(getSubMatrix(0, getRowDimension() - 2, 0, getColumnDimension() - 2));
    }

    /**
     * Copies values into this matrix with their first entry at (row, column).
     */
    public void load(double[][] values, int row, int column) {
        setSubMatrix(values, row, column);
    }

    public double[][] toArray() {
        return getData();
    }
}
