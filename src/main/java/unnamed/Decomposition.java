package unnamed;

import org.apache.commons.math3.linear.DecompositionSolver;
import org.apache.commons.math3.linear.SingularValueDecomposition;

/**
 * Apache Commons Math's singular value decomposition of the symmetric matrices that SensorCompass
 * hands in (for them it is the eigen-decomposition).
 */
public final class Decomposition {
    private final DecompositionSolver solver;

    Decomposition(Matrix matrix) {
        solver = new SingularValueDecomposition(matrix).getSolver();
    }

    /**
     * The inverse. While the fit has fewer samples than unknowns the matrix is singular, and this
     * gives the pseudo-inverse, the least-squares answer.
     */
    public Matrix inverse() {
        return new Matrix(solver.getInverse());
    }
}
