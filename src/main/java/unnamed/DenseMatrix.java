package unnamed;

/**
 * A zero-filled dense Matrix (Apache Commons Math storage).
 */
public class DenseMatrix extends Matrix {

    public DenseMatrix(int rows, int columns) {
        super(rows, columns);
    }
}
