package unnamed;

import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pages of a ViewPager, one BaseFragment each, added to the activity's FragmentController.
 */
public abstract class PagerFragmentAdapter extends FragmentPagerAdapter {

    public PagerFragmentAdapter(FragmentController controller) {
        super(controller.fragmentManager);
    }

    @Override
    public abstract BaseFragment getItem(int position);
}
