/*
 * Pairs two ints; the constructor stores its x argument as width and its y argument as height.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class IntPoint {
    public int width;
    public int height;

    /////////////////////////////////////////////////////////

    public IntPoint(final int x, final int y) {
        this.width = x;
        this.height = y;
    }
}

/////////////////////////////////////////////////////////////
