package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * The fragment manager of a CompatActivity, handed to the adapters that add its fragments.
 */
public final class FragmentController {

    final FragmentManager fragmentManager;

    FragmentController(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }
}
