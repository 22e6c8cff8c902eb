/*
 * Supplies the fragments of a view pager. The static tabClasses list is filled before
 * construction, and the constructor copies and empties it. getItem then creates a new instance of
 * the class at the asked position. So the adapter must be built after all its tabs are added, and
 * a second adapter built without new addTab calls finds the list empty and shows only
 * placeholders.
 */
package com.dalrivio.callcontrol;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

/**
 * The tab bar's pages: one fragment per tab, of the class callcontrolTabBar.addTab was given, in
 * the order the tabs were added. A position without a tab gets a PlaceholderFragment.
 */
public class PagerAdapter extends FragmentPagerAdapter {

	/** The classes addTab hands on; the next adapter takes them over. */
	static final ArrayList<Class<?>> tabClasses = new ArrayList<Class<?>>();

	private final ArrayList<Class<?>> pages;
	/**
	 * Page count given by the caller, independent of pages.size(): positions past the classes get
	 * placeholders, and classes past count are never shown.
	 */
	private final int count;

	public PagerAdapter(FragmentManager fm, int count) {
		super(fm);
		this.count = count;
		// Copying before clearing keeps this adapter's pages while leaving the shared list empty
		// for the next set of tabs.
		pages = new ArrayList<Class<?>>(tabClasses);
		tabClasses.clear();
	}

	@Override
	public Fragment getItem(int position) {
		if (position < pages.size()) {
			try {
				// The class needs an accessible no-argument constructor; otherwise newInstance
				// fails and the error is rethrown as IllegalStateException.
				return (Fragment) pages.get(position).newInstance();
			} catch (InstantiationException | IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		return new PlaceholderFragment(null);
	}

	@Override
	public int getCount() {
		return count;
	}
}
