/*
 * Pairs a name with an index, using both fields for equality and hashing while toString shows only
 * the name.
 */
package unnamed;

/////////////////////////////////////////////////////////////

public final class NameIndexPair {
    public String name;
    public int index;

    /////////////////////////////////////////////////////////

    public NameIndexPair() {
        this.name = "";
        this.index = -1;
    }

    /////////////////////////////////////////////////////////

    public NameIndexPair( final String n, final int i ) {
        this.name = n;
        this.index = i;
    }

    /////////////////////////////////////////////////////////

    @Override
    public final boolean equals( final Object object ) {
        boolean result = false;
        // The exact-class check keeps equals symmetric. name.equals is called on this side, so
        // this object's name must not be null.
        if ( object != null &&
             object.getClass() == this.getClass() ) {
            final NameIndexPair p2 = (NameIndexPair) object;
            result = this.name.equals( p2.name ) &&
                     this.index == p2.index;
        }
        return result;
    }

    /////////////////////////////////////////////////////////

    @Override
    public final int hashCode() {
        // Objects.hash combines the same two fields that equals compares, so equal pairs hash
        // alike, and it accepts a null name.
        return java.util.Objects.hash( this.name, this.index );
    }

    /////////////////////////////////////////////////////////

    @Override
    public final String toString() {
        return this.name;
    }

}

/////////////////////////////////////////////////////////////
