/*
 * Hosts the home screen: a two-tab pager of an app grid page and a timeline page, with a custom
 * toolbar holding a search button and a menu for favorites, offline, settings and a night-mode
 * toggle. The starting tab comes from preferences when a session is saved, and each page change
 * writes it back. Between onCreate and onDestroy the fragment listens to ThemeManager and recolors
 * tab icons and backgrounds through applyTheme. The page fragments live in a static array shared
 * by every instance, and pageStale flags let the adapter swap the stored page back into the pager.
 */
package com.elnerel.blogapp.fragment;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.elnerel.blogapp.R;
import com.elnerel.blogapp.RippleApplication;
import com.elnerel.blogapp.activity.ExploreAppsActivity;
import com.elnerel.blogapp.activity.FavorActivity;
import com.elnerel.blogapp.activity.OfflineActivity;
import com.elnerel.blogapp.activity.SettingsActivity;
import com.elnerel.blogapp.config.PrefsState;
import com.elnerel.blogapp.framework.BaseFragment;
import com.elnerel.blogapp.prefs.CommonPrefs;
import com.elnerel.blogapp.view.ThemeManager;

public class HomeAppsFragment extends BaseFragment implements
        ViewPager.OnPageChangeListener, Toolbar.OnMenuItemClickListener,
        View.OnClickListener, ThemeManager.ThemeListener {

    private CommonPrefs commonPref;
    private ViewPager viewPager;
    private HomePagerAdapter pagerAdapter;
    private View searchButton;
    private View toolbarView;
    private View toolbarDecor;
    private TabLayout tabLayout;
    /**
     * Static, so it is shared by all instances; onBackPressed reads it to know whether the grid
     * tab is showing.
     */
    private static int selectedIndex;
    /**
     * Runs the delayed exit from edit mode after a switch to the timeline.
     */
    private static Handler handler = new Handler();

    /**
     * Indexed by tab position, so it needs one entry per page; applyTheme and refreshPages read
     * entry i for tab i.
     */
    private static int[] dayIcons = new int[]{
            R.drawable.selector_ic_apps_home,
            R.drawable.selector_ic_timeline
    };

    private static int[] nightIcons = new int[]{
            R.drawable.CT_Night_selector_ic_apps_home,
            R.drawable.CT_Night_selector_ic_timeline
    };

    //used in viewPager
    public static Fragment[] pages = new Fragment[]{
            HomeGridFragment.newInstance(),
            HomeFragment.newInstance()
    };

    //if page displayed ,indexed as below,
    //need to be refreshed because of state changing
    /**
     * 注意处理index溢出的异常
     *
     */
    static boolean[] pageStale = new boolean[]{
            false, false
    };

    /**
     * Night-mode check item; it is found in onViewCreated and must be set before applyTheme
     * changes its checked state.
     */
    private MenuItem themeItem;

    public static HomeAppsFragment newInstance() {
        HomeAppsFragment f = new HomeAppsFragment();
        Bundle b = new Bundle();
        b.putString("type", "ripple://apps/home");
        f.setArguments(b);
        return f;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with removeListener in onDestroy.
        ThemeManager.addListener(this);
        setHasOptionsMenu(true);
        pagerAdapter = new HomePagerAdapter(getChildFragmentManager());
        commonPref = RippleApplication.getInstance().getCommonPref();
        // commonPref must be assigned on the line above, because loadInitialPage reads the saved
        // home type from it.
        selectedIndex = loadInitialPage();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View home = inflater.inflate(R.layout.fragment_apps_home, container,
                false);
        return home;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Zero insets let the inflated custom view use the toolbar's full width.
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbarView = getActivity().getLayoutInflater().inflate(R.layout.rip_toolbar_apps_home, null);
        toolbar.addView(toolbarView);
        toolbar.setNavigationIcon(null);
        toolbar.inflateMenu(R.menu.rip_apps_home);
        // The menu must be inflated before this lookup, and the item must be found before
        // applyTheme runs at the end of this method.
        themeItem = toolbar.getMenu().findItem(R.id.theme_mode_night);
        if(ThemeManager.isDayMode()){
            themeItem.setChecked(false);
        } else {
            themeItem.setChecked(true);
        }
        toolbarDecor = view.findViewById(R.id.toolbar_deco);
        toolbar.setOnMenuItemClickListener(this);

        searchButton = toolbarView.findViewById(R.id.home_search_btn);
        searchButton.setOnClickListener(this);
        tabLayout = (TabLayout) view.findViewById(R.id.tab);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        viewPager.setAdapter(pagerAdapter);
        // Restores the saved tab; setupWithViewPager then builds tabs from the adapter and selects
        // the pager's current item.
        viewPager.setCurrentItem(selectedIndex);
        viewPager.setOnPageChangeListener(this);
        tabLayout.setupWithViewPager(viewPager);
        // Runs after setupWithViewPager, because the tab loops in applyTheme see no tabs until
        // they are created from the adapter.
        applyTheme();
    }

    private void applyTheme(){
        if(ThemeManager.isDayMode()) {
            for (int i = 0;i < tabLayout.getTabCount();i++) {
                tabLayout.getTabAt(i).setIcon(dayIcons[i]);
            }
            themeItem.setChecked(false);
        } else {
            for(int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setIcon(nightIcons[i]);
            }
            themeItem.setChecked(true);
        }
        // getResources needs the fragment attached, so background colors are set only while it is
        // added; icons and the check state are set either way.
        if(isAdded()) {
            toolbarDecor.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.divider))));
            tabLayout.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
            viewPager.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
            if(toolbar != null) {
                toolbar.setBackground(new ColorDrawable(getResources().getColor(ThemeManager.resolveNightResource(getActivity(), R.color.bg_default))));
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Both the static index and, for signed-in users, the stored home type follow every
        // selection.
        selectedIndex = position;
        savePageIndex(position);
        // Moving to the timeline makes the grid page leave edit mode 300 ms later, through the
        // static page instance.
        if (position == 1) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((HomeGridFragment) pages[0]).exitEditMode();
                }
            }, 300);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.favor:
                startActivity(new Intent(getContext(), FavorActivity.class));
                break;
            case R.id.offline_only:
                startActivity(new Intent(getContext(), OfflineActivity.class));
                break;
            case R.id.settings:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                break;
            case R.id.theme_mode_night:
                // Only flips the mode in ThemeManager; this fragment recolors when onThemeChanged
                // is called.
                ThemeManager.setDayMode(!ThemeManager.isDayMode());
                break;
        }
        // false is returned for every item, handled or not.
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home_search_btn:
                startActivity(new Intent(getActivity(), ExploreAppsActivity.class));
                break;
        }
    }

    @Override
    public void onThemeChanged() {
        applyTheme();
    }

    @Override
    public void onDestroy() {
        ThemeManager.removeListener(this);
        super.onDestroy();
    }

    /**
     * 处理后退键处理事件
     *
     */
    @Override
    public boolean onBackPressed() {
        // Back is consumed only when the grid tab is selected and in edit mode; otherwise false
        // leaves it to the caller.
        boolean handled = false;
        if(selectedIndex == 0 && ((HomeGridFragment)pages[0]).isEditMode()){
            ((HomeGridFragment)pages[0]).exitEditMode();
            handled = true;
        }
        return handled;
    }

    /**
     *
     * 用户如果退出应用之前是有过登录的，那么便启动时显示全部动态的内容
     * 否则显示应用广场的内容
     *
     */
    private int loadInitialPage() {
        int index = 0;
        if (PrefsState.hasSavedState()) {
            String initialType = commonPref.getHomeType();
            //默认index为0，默认值也保证了不是全部动态的用户启动时看到的是Apps广场的内容
            if (initialType == null || "ripple://me/following".equals(initialType)) {
                index = 1;
            }
        }
        return index;
    }

    /**
     *
     * 只有当用户登录时才保存用户选择的类型
     *
     */
    private void savePageIndex(int index) {
        if (PrefsState.hasSavedState()) {
            // Index 1 stores the following type and any other index stores the box type, the
            // values loadInitialPage maps back to 1 and 0.
            switch (index) {
                case 1:
                    commonPref.setHomeType("ripple://me/following");
                    break;
                default:
                    commonPref.setHomeType("ripple://box");
                    break;
            }
        }
    }

    /**
     * Recreates every page and sets the tab icons again, the night set in night mode.
     */
    public void refreshPages(){
        // Does nothing until onCreate has built the adapter.
        if(pagerAdapter != null) {
            // Because getItemPosition returns POSITION_NONE, this makes the pager drop and
            // re-instantiate every page.
            pagerAdapter.notifyDataSetChanged();
            for (int i = 0; i < tabLayout.getTabCount(); i++) {
                tabLayout.getTabAt(i).setIcon(ThemeManager.isDayMode() ? dayIcons[i] : nightIcons[i]);
            }
        }
    }

    /**
     * Serves the static pages array by position; pageStale is checked each time a page is
     * instantiated.
     */
    static protected class HomePagerAdapter extends FragmentPagerAdapter {

        FragmentManager fragmentManager;

        public HomePagerAdapter(FragmentManager fm) {
            super(fm);
            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return pages[position];
        }

        @Override
        public int getCount() {
            return pages.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return null;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every item as gone forces a full rebuild on notifyDataSetChanged, which
            // sends every page back through instantiateItem.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super returns the fragment already in the manager under the pager's tag for this
            // position, or adds the one from getItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            String tag = fragment.getTag();

            // For a stale page, the found fragment is replaced by the static instance under the
            // same tag, so later lookups by that tag find the new one. The flag is then cleared so
            // the swap happens once per staleness.
            if (pageStale[position]) {
                final FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.remove(fragment);
                fragment = pages[position];
                ft.add(container.getId(), fragment, tag);
                ft.attach(fragment);
                ft.commit();
                pageStale[position] = false;
            }
            return fragment;
        }
    };
}
