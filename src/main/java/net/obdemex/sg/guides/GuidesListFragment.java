/*
 * Shows the titles of guides in a plain one-line ListView. setData replaces the stored titles and
 * treats a null array as empty. The adapter wraps the titles list itself rather than a copy, so it
 * reads what setData last stored.
 */
package net.obdemex.sg.guides;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/** A list of guides' titles. */
public class GuidesListFragment extends Fragment {

	private final List<String> titles = new ArrayList<String>();

	public void setData(SparseArray<GuideItem> guides, Context context) {
		titles.clear();
		for (int i = 0; guides != null && i < guides.size(); i++) {
			titles.add(guides.valueAt(i).getTitle());
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final ListView list = new ListView(getActivity());
		list.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, titles));
		return list;
	}
}
