package unnamed;

import android.view.View;

import java.util.ArrayList;

public final class ViewUtils
{
    /**
     * Simply sets the visibility parameter to every view in the collection
     */
    public static void setVisibility(ArrayList<View> views, int visibility)
    {
    	// Every element must be non-null, or the call throws mid-loop.
    	for (View view : views) 
    	{
    		view.setVisibility(visibility);
        }
    }
}
