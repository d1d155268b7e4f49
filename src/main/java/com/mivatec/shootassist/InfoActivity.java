/*
 * Builds an information screen with two swipeable tabs, About and Acknowledgment, using a
 * ViewPager linked to a TabLayout. The activity's context is wrapped by LocaleHelper before it
 * attaches. onCreate fills a TabPagerAdapter with each fragment and its title, then attaches the
 * adapter to the pager and the pager to the tabs. The About page shows a fixed version string and
 * the absolute path of BallisticModel's workDir.
 */
package com.mivatec.shootassist;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import unnamed.BallisticModel;
import unnamed.BaseFragment;
import unnamed.CompatActivity;
import unnamed.FragmentController;
import unnamed.LocaleHelper;
import unnamed.PagerFragmentAdapter;

public class InfoActivity extends CompatActivity
{

    public static final class AboutFragment extends BaseFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
            // attachToRoot is false because the host adds the returned view to the container, not
            // inflate.
            final View view = inflater.inflate(R.layout.layout_about, container, false);

            final TextView view_app_version_tv = (TextView) view.findViewById(R.id.appVersionTextView);
            getHostContext().getString(R.string.about_version);
            // With about_build set to Build, the format below yields "2.1.4  (Build 280)", with
            // two spaces before the parenthesis.
            final String build = getHostContext().getString(R.string.about_build);
            // Version name and build number are fixed at build time
            view_app_version_tv.setText(String.format(Locale.ENGLISH, "%s  (%s %d)", "2.1.4", build, Integer.valueOf(280)));

            final TextView view_work_dir_tv = (TextView) view.findViewById(R.id.workDirTextView);
            // The model comes from getInstance with a null argument; its workDir must be non-null
            // here, or getAbsolutePath throws a NullPointerException.
            BallisticModel ai_model = BallisticModel.getInstance(null);
            view_work_dir_tv.setText(String.format(Locale.ENGLISH, "%s", ai_model.workDir.getAbsolutePath()));

            return view;
        }
    }

    public static final class AcknowledgmentFragment extends BaseFragment {
        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container) {
            final View view = inflater.inflate(R.layout.layout_acknowledgment, container, false);

            return view;
        }
    }


    /**
     * Keeps two parallel lists in which fragments index i pairs with titles index i; getCount uses
     * the fragments size, so getPageTitle relies on both lists growing together.
     */
    static final class TabPagerAdapter extends PagerFragmentAdapter
    {
        private List<BaseFragment> fragments = new ArrayList<>();
        private List<String> titles = new ArrayList<String>();

        public TabPagerAdapter(FragmentController fm) {
            super(fm);
        }

        @Override
        public final BaseFragment getItem(int i) {
            return fragments.get(i);
        }

        @Override
        public final int getCount() {
            return fragments.size();
        }

        @Override
        public final CharSequence getPageTitle(int position) {
            return titles.get(position);
        }

        /**
         * Appends the fragment and its title at the same index, so the order of calls sets the tab
         * order.
         */
        public final void addFragment(BaseFragment fragment, String title)
        {
            fragments.add(fragment);
            titles.add(title);
        }
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.wrapContext(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it is in place when the window and content
        // view are built.
        setTheme(R.style.Theme_AppCompat_NoActionBar);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        ViewPager pager = (ViewPager) findViewById(R.id.viewPager);

        final TabPagerAdapter adapter = new TabPagerAdapter(getFragmentController());

        // About is added first, so it becomes tab 0 and the page shown on open.
        adapter.addFragment(new AboutFragment(), getResources().getString(R.string.info_activity_tab_about));
        adapter.addFragment(new AcknowledgmentFragment(), getResources().getString(R.string.info_activity_tab_acknowledgment));

        // Set up the ViewPager with the sections adapter.
        pager.setAdapter(adapter);
        // Called after setAdapter so the tabs are created from the adapter's page titles.
        tabLayout.setupWithViewPager(pager);
    }


    @Override
    public void onResume() {
        super.onResume();
    }


}
