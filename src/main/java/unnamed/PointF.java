/*
 * Immutable pair of float coordinates set once by the constructor, so a moved point needs a new
 * instance.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class PointF {
    public final float xValue;
    public final float yValue;

    public PointF(final float x, final float y) {
        xValue = x;
        yValue = y;
    }
}

/////////////////////////////////////////////////////////////
