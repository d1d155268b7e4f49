package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A support fragment that builds its view from the inflater and container alone.
 */
public abstract class BaseFragment extends Fragment {

    public abstract View onCreateView(LayoutInflater inflater, ViewGroup container);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return onCreateView(inflater, container);
    }

    // The activity that hosts the fragment.
    public final Context getHostContext() {
        return getContext();
    }
}
