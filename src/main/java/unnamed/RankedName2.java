/*
 * Orders names by rank first and by String order within equal ranks, and treats two entries as
 * equal only when both name and rank match.
 */
package unnamed;

public final class RankedName2 implements Comparable {
    public String name;
    public int rank;

    public RankedName2() {
        name = "";
        rank = -1;
    }

    /**
     * A named entry starts at rank 1, sorting after the default entry's -1.
     */
    public RankedName2(String nam) {
        name = nam;
        rank = 1;
    }

    /**
     * The raw Comparable forces a cast, so comparing with any other type throws
     * ClassCastException.
     */
    @Override
    public final int compareTo(Object obj) {
        RankedName2 rn = (RankedName2) obj;
        if (rank == rn.rank) {
            return name.compareTo(rn.name);
        } else if (rank > rn.rank) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result = false;
        if ((obj != null) && (obj.getClass() == this.getClass())) {
            RankedName2 other = (RankedName2) obj;
            result = name.equals(other.name) && rank == other.rank;
        }
        return result;
    }

    @Override
    public final String toString() {
        return name;
    }
}
