package unnamed;

import androidx.appcompat.app.AppCompatActivity;

/**
 * An AppCompat activity whose fragments, such as the pages of a PagerFragmentAdapter, are kept by
 * the support fragment manager.
 */
public class CompatActivity extends AppCompatActivity {

    public FragmentController getFragmentController() {
        return new FragmentController(getSupportFragmentManager());
    }
}
