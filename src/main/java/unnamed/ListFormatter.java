/*
 * Turns a raw ArrayList of items into a single display string.
 */
package unnamed;

import java.util.ArrayList;

public interface ListFormatter
{
    String formatList(ArrayList list);
}
