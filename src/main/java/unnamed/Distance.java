/*
 * Wraps a length in millimetres for sorting and display. Comparison and equality both use the
 * exact float value, so 25.4f and 25.400001f differ.
 */
package unnamed;

import java.util.Locale;

public final class Distance
    implements Comparable
{
    public float length = 0f;

    Distance(float length)
    {
        this.length = length;
    }

    @Override
    public final boolean equals(Object obj)
    {
        boolean result = false;

        if (obj != null && obj.getClass() == getClass())
        {
            Distance sa = (Distance) obj;
            result = (this.length == sa.length);
        }

        return result;
    }

    @Override
    public final int compareTo(Object arg0)
    {
        Distance sa = (Distance) arg0;
        if (this.length == sa.length)
        {
            return 0;
        }

        return (this.length > sa.length) ? 1 : -1;
    }

    @Override
    public final String toString()
    {
        // A zero length prints as an empty string, so an unset distance shows blank.
        if (this.length == 0f)
        {
            return "";
        }

        // A length of 25.4 gives 1 inch. The string shows the inch value first, then a tab, then
        // the millimetre value in parentheses.
        double inches = this.length / 25.4f;
        double millimeters = this.length;
        return String.format(Locale.ENGLISH, "%s\t  (%s mm)", Units.paddedFormat.format(inches), Units.flexFormat.format(millimeters));
    }
}
