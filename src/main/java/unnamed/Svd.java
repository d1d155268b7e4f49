package unnamed;

import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Singular value decomposition of a calibration matrix, by Apache Commons Math. vectors holds the
 * left singular vectors, vectors[i] for singular value i; SensorCompass builds and caches the
 * matrices of them in cachedU and cachedV.
 */
public final class Svd {
    private final SingularValueDecomposition svd;
    public final double[][] vectors;
    public Matrix cachedU;
    public Matrix cachedV;

    public Svd(Matrix matrix) {
        svd = new SingularValueDecomposition(matrix);
        vectors = svd.getUT().getData();
    }

    /**
     * The singular values on the diagonal, largest first.
     */
    public Matrix getSigma() {
        return new Matrix(svd.getS());
    }

    public double[] getSingularValues() {
        return svd.getSingularValues();
    }
}
