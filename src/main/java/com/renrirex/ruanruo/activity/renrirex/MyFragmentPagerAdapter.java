/*
 * Serves the fragments of the given list to a ViewPager by index, with one page per list element.
 */
package com.renrirex.ruanruo.activity.renrirex;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * Pager adapter over a fixed list of fragments.
 */
public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Kept as given; changes to it are not reported to the pager.
	 */
	private ArrayList<Fragment> list;

	public MyFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> list) {
		super(fm);
		this.list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return list.get(position);
	}

	@Override
	public int getCount() {
		return list.size();
	}
}
