/*
 * Pairs a label with an integer rank. Instances sort by rank first with the label breaking ties,
 * and print as the label.
 */
package unnamed;

public final class RankedName
    implements Comparable
{
    public String label = "";
    /**
     * The default rank of -1 sorts before any non-negative rank.
     */
    public int rank = -1;

    public RankedName() {
    }

    public RankedName(String label, int rank)
    {
        this.label = label;
        this.rank = rank;
    }

    @Override
    public final boolean equals(Object paramObject)
    {
        boolean result = false;
        if (paramObject != null && paramObject.getClass() == getClass())
        {
            RankedName name = (RankedName) paramObject;
            result = (label.equals(name.label)) && (rank == name.rank);
        }

        return result;
    }

    @Override
    public final int compareTo(Object another)
    {
        RankedName name = (RankedName)another;
        // Example: ("b",1) sorts before ("a",2), and ("a",1) sorts before ("b",1). An identical
        // rank and label returns 0, which agrees with equals.
        if (this.rank == name.rank)
        {
            return this.label.compareTo(name.label);
        }

        return (this.rank > name.rank) ? 1 : -1;
    }

    @Override
    public final String toString() {
        return this.label;
    }
}
