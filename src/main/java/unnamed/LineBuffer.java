/*
 * Pairs a title with a fixed array of 10000 strings and an int size set to zero at construction.
 */
package unnamed;

public final class LineBuffer {
    private static final int BUFFER_SIZE = 10000;
    public static long timestamp;
    public String title;
    public String[] lines;
    public int size;

    public LineBuffer(String logTitle) {
        size = 0;
        title = "";
        title = logTitle;
        lines = new String[BUFFER_SIZE];
    }
}
