/*
 * Keeps lists, arrays and flags on a Fragment whose instance is retained, so they outlive a
 * recreated activity. None of the fields has an initializer, so they all start as null or false.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/////////////////////////////////////////////////////////////

public final class DataFragment extends Fragment {
    public boolean loaded;
    public boolean visible;
    public List<TrajectoryData> items;
    public List<String> labels;
    public List<Integer> selectedIndices;
    public ArrayList<Double> xValues;
    public ArrayList<Double> yValues;
    public boolean dirty;
    public boolean retained;
    public float[] startX;
    public float[] startY;
    public float[] widths;
    public float[] heights;
    public ArrayList<NameIndexPair> namedPoints;
    public ArrayList<NameIndexPair> selectedPoints;

    /////////////////////////////////////////////////////////

    @Override
    public final void onCreate( final Bundle savedInstanceState ) {
       super.onCreate( savedInstanceState );
       // Without retention these fields would be rebuilt empty after each recreation.
       setRetainInstance( true );
    }
}

/////////////////////////////////////////////////////////////
