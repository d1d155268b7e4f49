/*
 * Pairs a name with a rank, sorting by rank ascending and breaking ties by name, while toString
 * shows only the name.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class NameRankPair implements Comparable {
    public String name;
    public int rank;

    /////////////////////////////////////////////////////////

    public NameRankPair() {
        this.name = "";
        this.rank = -1;
    }

    /////////////////////////////////////////////////////////

    public NameRankPair( final String n, final int r ) {
        this.name = n;
        this.rank = r;
    }

    /////////////////////////////////////////////////////////

    @Override
    public final int compareTo( final Object o ) {
        // The raw Comparable takes Object, so a non-NameRankPair argument throws
        // ClassCastException. For example, rank 2 sorts before rank 5, and two rank-3 entries sort
        // "a" before "b".
        final NameRankPair other = (NameRankPair) o;
        return this.rank == other.rank ? this.name.compareTo( other.name ) : this.rank > other.rank ? 1 : -1;
    }

    /////////////////////////////////////////////////////////

    @Override
    public final String toString() {
        return this.name;
    }

}

/////////////////////////////////////////////////////////////
