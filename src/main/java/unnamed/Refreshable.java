/*
 * Optional reset hook whose onReset does nothing by default, so implementers override it only when
 * they need to.
 */
package unnamed;

public interface Refreshable
{
    default void onReset()
    {

    }
}
