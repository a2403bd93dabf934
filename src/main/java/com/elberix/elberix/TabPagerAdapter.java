/*
 * Backs a ViewPager with fragments that are listed as action bar tabs. The constructor makes
 * itself the pager's adapter and page-change listener. addTab registers each tab with a TabInfo
 * tag in order, and getItem creates the fragment for a position from that TabInfo. Selecting a tab
 * also sends an analytics screen view once MainActivity has started.
 */
package com.elberix.elberix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v4.view.ViewPager;

import com.elberix.elberix.home.HomeFragment;
import com.elberix.elberix.home.ServerListFragment;
import com.elberix.elberix.home.SettingsFragment;

import java.util.ArrayList;

/**
 * Keeps action bar tabs and pager pages in step: tab selection moves the pager, and onPageSelected
 * moves the tab selection.
 */
public final class TabPagerAdapter extends android.support.v13.app.FragmentPagerAdapter implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	final Context context;
    private final ActionBar actionBar;
    final ViewPager viewPager;
    /**
     * List index matches the action bar tab index because addTab appends to both; onTabSelected
     * and onPageSelected rely on that match.
     */
    private final ArrayList<TabInfo> tabs = new ArrayList<TabInfo>();

    public TabPagerAdapter(final Activity activity, final ViewPager pager) {
        super(activity.getFragmentManager());
        this.context = activity;
        actionBar = activity.getActionBar();
        viewPager = pager;
        viewPager.setAdapter(this);
        viewPager.setOnPageChangeListener(this);
    }

    public final void addTab(final ActionBar.Tab tab, final Class<?> clss) {
        final TabInfo info = new TabInfo(clss);
        tab.setTag(info);
        tab.setTabListener(this);
        tabs.add(info);
        actionBar.addTab(tab);
        // Tells the pager its count grew, so the new page becomes available.
        notifyDataSetChanged();
    }

    @Override
    public final int getCount() {
        return tabs.size();
    }

    @Override
    public final Fragment getItem(final int position) {
        final TabInfo info = tabs.get(position);
        // Builds the fragment from its class name; args from TabInfo is always null, so the
        // fragment receives no arguments.
        return Fragment.instantiate(context, info.fragmentClass.getName(), info.args);
    }

    @Override
	public final void onPageSelected(final int position) {
        actionBar.setSelectedNavigationItem(position);
    }

	@Override
	public final void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {
		// Do nothing
	}

	@Override
	public final void onPageScrollStateChanged(final int state) {
		// Do nothing
	}

    @Override
    public final void onTabSelected(final ActionBar.Tab tab, final FragmentTransaction ft) {
        final Object tag = tab.getTag();
        for (int i = 0; i < tabs.size(); i++) {
            // Matches tags by identity against the TabInfo objects set in addTab; each addTab
            // creates a new one, so at most one index matches.
            if (tabs.get(i) == tag) {
            	// Analytics is skipped while MainActivity.started is false, but the pager still
            	// moves below.
            	if (MainActivity.started) {
                    final String fragmentName = tabs.get(i).fragmentClass.getName();
            		
            		// Each known fragment class maps to a screen name that is set in &cd before an
            		// app view is sent; any other class sends nothing.
            		if (fragmentName.equals(HomeFragment.class.getName())) {
            			MainActivity.tracker.set("&cd", "HomeFragment");
            	        MainActivity.tracker.send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());

            		}
            		else if (fragmentName.equals(ServerListFragment.class.getName())) {
            			MainActivity.tracker.set("&cd", "VPNProfileList");
            	        MainActivity.tracker.send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());            		}
            		else if (fragmentName.equals(SettingsFragment.class.getName())) {
            			MainActivity.tracker.set("&cd", "GeneralSettings");
            	        MainActivity.tracker.send(com.google.analytics.tracking.android.MapBuilder.createAppView().build());            		}
            	}
                viewPager.setCurrentItem(i);
            }
        }
    }
    
	// Tag of the first page's fragment inside the pager with the given view id
	static String getFragmentTag(final int viewId) {
		// For view id 42, this returns android:switcher:42:0, with the page index fixed at 0.
		return "android:switcher:" + viewId + ":0";
	}

	@Override
	public final void onTabUnselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// Do nothing
	}

	@Override
	public final void onTabReselected(final ActionBar.Tab tab, final FragmentTransaction ft) {
		// Do nothing
	}
}
