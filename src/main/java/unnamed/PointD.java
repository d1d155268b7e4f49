/*
 * Immutable pair of double coordinates fixed at construction, so a changed point needs a new
 * object.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class PointD {
    public final double xValue;
    public final double yValue;

    /////////////////////////////////////////////////////////

    public PointD(final double x, final double y) {
        xValue = x;
        yValue = y;
    }
}

/////////////////////////////////////////////////////////////
