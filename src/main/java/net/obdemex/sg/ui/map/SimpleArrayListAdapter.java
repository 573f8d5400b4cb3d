/*
 * Lets a ViewPager show views built in advance. Each page is the list's own view, added to the
 * pager when shown and removed from it, but kept in the list, when the pager drops it.
 */
package net.obdemex.sg.ui.map;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/** A pager adapter over a list of prebuilt views. */
public class SimpleArrayListAdapter extends PagerAdapter {

	protected List<View> viewList = new ArrayList<View>();

	public List<View> getItems() {
		// Returns the live list, so changes made through it need notifyDataSetChanged, which
		// addItem calls itself.
		return viewList;
	}

	public View getItem(int position) {
		return viewList.get(position);
	}

	public void addItem(View view) {
		viewList.add(view);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return viewList.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		final View view = viewList.get(position);
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Identity works here because instantiateItem returns the view itself as the page key.
		return view == object;
	}
}
