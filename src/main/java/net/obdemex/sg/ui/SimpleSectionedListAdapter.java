/*
 * Maps a SparseArray of SimpleSection objects onto the section and row callbacks of
 * BaseSectionedListAdapter. Most methods take a section index and turn it into a key with keyAt,
 * so sections are addressed by their order, not their key. setSectionContent is the exception: it
 * looks its argument up as a key. Each section carries its own loading flag, which the methods
 * here only store and report; subclasses use it when drawing headers.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import net.obdemex.sg.R;

/**
 * Simple sectioned list adapter.
 * 
 * Sections are represented as instances of {@link SimpleSection} class.
 * Sections are passed to the constructor as the {@link SparseArray}.
 * This array is <b>stored by a reference</b> and can be used to manipulate 
 * sections content in the external classes.
 * 
 * Headers are inflated with layout R.layout.poilistheader
 * and setting values to the views with id R.id.poilistheadertitle
 * and R.id.poilistheaderdescription
 * 
 * Items in the list are considered [row's] toString() result
 * while inflating layout android.R.layout.simple_list_item_1
 * 
 */
public class SimpleSectionedListAdapter extends BaseSectionedListAdapter {
	protected final SparseArray<SimpleSection> sections;

	//
	// init & properties
	//

	public SimpleSectionedListAdapter(Context context, SparseArray<SimpleSection> sections) {
		super(context);
		this.sections = sections;
	}

	/**
	 * Converts the index to its key with keyAt and then looks that key up. A valid index therefore
	 * returns the stored section, even when keys are sparse, such as 5 and 100.
	 */
	protected SimpleSection getSection(int position) {
		final int key = sections.keyAt(position);
		return sections.get(key);
	}
	
	/**
	 * Counts one header row plus all data rows for each earlier section. With sections of 3 and 2
	 * rows, section 2 starts at (3 + 1) + (2 + 1) = 7.
	 */
	public int getSectionListPosition(int section) {
		int position = 0;
		for (int i = 0; i < section; i++) {
			position += getRowsCountInSection(i) + 1;
		}
		return position;
	}
	
	/**
	 * Here position is passed to get as a key, not an index. A key with no section leaves section
	 * null, so the key must already exist.
	 */
	public void setSectionContent(int position, List<?> content) {
		SimpleSection section = sections.get(position);
		section.setData(content);
	}
	//
	// super

	@Override
	protected int getSectionsCount() {
		return sections.size();
	}

	@Override
	protected int getRowsCountInSection(int section) {
		return getSection(section).getData().size();
	}

	@Override
	protected View getHeaderView(int section, View convertView, ViewGroup parent, LayoutInflater inflater) {
		View headerView;
		if (convertView != null && convertView.getId() == R.id.poilistheaderlayout) {
			// use old one
			headerView = convertView;
		} 
		else {
			// inflate new one
			headerView = inflater.inflate(R.layout.poilistheader, parent, false);
		}

		TextView title = (TextView) headerView.findViewById(R.id.poilistheadertitle);
		title.setText(getSection(section).getTitle());
		TextView description = (TextView) headerView.findViewById(R.id.poilistheaderdescription);
		description.setText(getSection(section).getDescription());
		// The description appears only for an empty section, where it stands in for the missing
		// rows.
		if (getRowsCountInSection(section) == 0) {
			description.setVisibility(View.VISIBLE);
		} else {
			description.setVisibility(View.GONE);
		}

		return headerView;
	}

	
	/**
	 * Any exception, such as a row out of range or null data, produces null instead of an error.
	 * Callers must therefore handle a null item.
	 */
	protected Object getItemInSection(int section, int row) {
		Object result = null;

		try {
			result = getSection(section).getData().get(row);
		} catch (Exception ignored) {
		}

		return result;
	}

	@Override
	protected View getItemView(int section, int row, View convertView, ViewGroup parent, LayoutInflater inflater) {
		Object item = getItemInSection(section, row);

		// Any non-null convertView is reused and cast to TextView, so rows recycled here must come
		// from the simple_list_item_1 layout.
		if (convertView == null) {
			convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
		}

		TextView text = (TextView) convertView;
		text.setText(item.toString());

		return convertView;
	}

	//
	// main stuff
	
	public void setAllSectionsLoading(boolean state) {
		// Passes indices from 0 to size - 1, which matches the index argument that
		// setSectionLoading expects.
		for (int i = 0; i < sections.size(); i++) {
			setSectionLoading(state, i);
		}
	}
	
	public void setSectionLoading(boolean state, int position) {
		final SimpleSection section = getSection(position);
		// Guards against a null value stored under an existing key.
		if (section != null) {
			section.setLoading(state);
		}
	}
	
	public boolean isSectionLoading(int position) {
		final SimpleSection section = getSection(position);
		return (section != null) ? section.isLoading() : false;
	}
	
	/**
	 * Title, description and progress message are fixed once the section is built. The data list
	 * and the loading flag can change afterwards. getData returns the stored list reference, so
	 * changes made to that list show up in the adapter.
	 */
	public static final class SimpleSection {
		private final String title;
		private final String description;
		private final String progressMessage;
		private List<?> data;
		private boolean isLoading = false;

		public SimpleSection(String title, String description, String progressMessage, List<?> data) {
			this.title = title;
			this.description = description;
			this.progressMessage = progressMessage;
			this.data = data;
		}

		public String getTitle() {
			return title;
		}
		
		public String getDescription() {
			return description;
		}
		
		public String getProgressMessage() {
			return progressMessage;
		}

		public List<?> getData() {
			return data;
		}
		
		public boolean isLoading() {
			return isLoading;
		}
		
		public void setLoading(boolean isLoading) {
			this.isLoading = isLoading;
		}
		
		public void setData(List<?> data) {
			this.data = data;
		}
	}
}
