/*
 * Hosts the home screen's eight tabs in a ViewPager under a sliding tab bar, with each page a
 * fragment built once and titled from tabTitles. The pager adapter serves pages from tabFragments
 * by position. When a tab is selected in the bar, its listener calls initData on that page so the
 * page loads its data. The position of each fragment in tabFragments must match both its title in
 * tabTitles and the cast used for that position in the select switch.
 */
package cn.garrolix.sunny.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.garrolix.sunny.R;

import com.flyco.tablayout.SlidingTabLayout;
import com.flyco.tablayout.listener.OnTabSelectListener;

import java.util.ArrayList;

public class HomeFragment extends BaseFragment {

    private static final String TAG = "HomeFragment";
    private ArrayList<Fragment> tabFragments = new ArrayList<Fragment>();
    /**
     * Titles by tab position. getPageTitle indexes this array while getCount reads tabFragments,
     * so the two must stay the same length and in the same order.
     */
    private final String[] tabTitles = { "推荐", "社会", "帮办", "专栏", "拍客", "换客", "爆料", "问吧" };

    public static HomeFragment getInstance(String title) {
        HomeFragment f = new HomeFragment();
        f.mTitle = title;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_home, null);
        getActivity().setTitle(mTitle);

        // fragments, made once: a view created again keeps the eight pages it had
        if (tabFragments.isEmpty()) {
            // The order of these adds sets each page's position, which the pager, the titles and
            // the casts in onTabSelect all depend on.
            tabFragments.add(HomeRecommFragment.getInstance(tabTitles[0]));
            tabFragments.add(HomeSocialFragment.getInstance(tabTitles[1]));
            tabFragments.add(HomeHelpFragment.getInstance(tabTitles[2]));
            tabFragments.add(HomeSpecialFragment.getInstance(tabTitles[3]));
            tabFragments.add(HomeMovieFragment.getInstance(tabTitles[4]));
            tabFragments.add(HomeExchangeFragment.getInstance(tabTitles[5]));
            tabFragments.add(HomeDiscloseFragment.getInstance(tabTitles[6]));
            tabFragments.add(HomeSubjectFragment.getInstance(tabTitles[7]));
        }

        // content view pager
        ViewPager tabPage = (ViewPager) view.findViewById(R.id.tab_page);
        // Uses the child fragment manager, so the tab pages are nested inside this fragment.
        TabPagerAdapter tabAdapter = new TabPagerAdapter(getChildFragmentManager());
        tabPage.setAdapter(tabAdapter);

        // tab bar
        SlidingTabLayout tabBar = (SlidingTabLayout) view.findViewById(R.id.tab_bar);
        tabBar.setViewPager(tabPage);
        tabBar.setOnTabSelectListener(new OnTabSelectListener() {
            @Override
            public void onTabSelect(int position) {
                // Position 0 triggers nothing. Positions 1 to 7 cast the page to its own class and
                // call initData. For example, selecting index 5 loads the exchange page, whose
                // initData fetches the first time and only redraws after that.
                switch (position) {
                    case 0:
                        break;
                    case 1: {
                        HomeSocialFragment socialFragment = (HomeSocialFragment) tabFragments.get(position);
                        socialFragment.initData();
                    } break;
                    case 2: {
                        HomeHelpFragment helpFragment = (HomeHelpFragment) tabFragments.get(position);
                        helpFragment.initData();
                    } break;
                    case 3: {
                        HomeSpecialFragment specialFragment = (HomeSpecialFragment) tabFragments.get(position);
                        specialFragment.initData();
                    } break;
                    case 4: {
                        HomeMovieFragment movieFragment = (HomeMovieFragment) tabFragments.get(position);
                        movieFragment.initData();
                    } break;
                    case 5: {
                        HomeExchangeFragment exchangeFragment = (HomeExchangeFragment) tabFragments.get(position);
                        exchangeFragment.initData();
                    } break;
                    case 6: {
                        HomeDiscloseFragment discloseFragment = (HomeDiscloseFragment) tabFragments.get(position);
                        discloseFragment.initData();
                    } break;
                    case 7: {
                        HomeSubjectFragment subjectFragment = (HomeSubjectFragment) tabFragments.get(position);
                        subjectFragment.initData();
                    } break;
                }
            }

            @Override
            public void onTabReselect(int position) {

            }
        });

        return view;
    }

    /**
     * Pages come straight from tabFragments, so getCount returns 8, and each title is the
     * tabTitles entry at the same index.
     */
    private class TabPagerAdapter extends FragmentPagerAdapter {

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            return tabFragments.get(position);
        }
    }
}
