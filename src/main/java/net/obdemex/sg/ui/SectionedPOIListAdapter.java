/*
 * Renders point-of-interest rows, each with a title, a description and a thumbnail, on top of the
 * simple sectioned adapter. Each header shows either a progress message with a spinner or the
 * section description, depending on the section's loading flag. The reserved section key 100 holds
 * a single Integer that acts as a spacer height. Both its header and its row are drawn as
 * transparent views instead of content. updatePOICache keeps a map from id to POI in step with the
 * latest data set and drops thumbnails for POIs that have left it. Subclasses can adjust rendered
 * headers and rows through two empty hook methods.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedPOI;

public class SectionedPOIListAdapter extends SimpleSectionedListAdapter {

	/**
	 * Reserved key for the spacer section. SparseArray keeps its keys sorted, so this section
	 * comes after any section whose key is below 100.
	 */
	private static final int SECTION_EMPTY = 100;

	protected DataProvider dataProvider;
	protected SparseArray<LocalizedPOI> poiCache = new SparseArray<LocalizedPOI>();

	private Point imageSize = null;
	private ListImagesHelper imageHelper;

	/**
	 * The sections array starts empty and is filled later through the inherited reference.
	 * imageSize must be computed before the helper is built, because the helper takes its width
	 * and height. container and lang are used only by the image helper.
	 */
	public SectionedPOIListAdapter(Integer container, String lang, DataProvider dataProvider, Context context) {
		super(context, new SparseArray<SimpleSectionedListAdapter.SimpleSection>());
		imageSize = ImagesSizeHelper.getSmallImageSize(context);
		imageHelper = new ListImagesHelper(context, dataProvider, container, lang, imageSize.x, imageSize.y, this);
		this.dataProvider = dataProvider;
	}

	public void clearCache() {
		imageHelper.clear();
	}

	/**
	 * Always returns position 0. The method is public and not final, so a subclass can report a
	 * different position.
	 */
	public int getFocusedSectionListPosition() {
		return 0;
	}

	/**
	 * Compares by intValue rather than by Integer identity, so equal ids held in different boxed
	 * objects still match. Null POIs in the section are skipped, but poiId itself must be
	 * non-null.
	 */
	protected boolean containsPOIId(Collection<LocalizedPOI> section, Integer poiId) {
		for (LocalizedPOI poi : section) {
			if (poi != null && poi.getId().intValue() == poiId.intValue()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Every element of actualPois must be non-null, because the second loop calls getId on each
	 * one. Putting a POI whose id is already cached replaces the stored entry.
	 */
	protected void updatePOICache(Collection<LocalizedPOI> actualPois) {
		// iterate backwards so that removing entries does not skip the following ones
		for (int i = poiCache.size() - 1; i >= 0; i--) {
			Integer cachedPOIId = poiCache.keyAt(i);

			if (!containsPOIId(actualPois, cachedPOIId)) {
				poiCache.remove(cachedPOIId);
				imageHelper.removeImage(cachedPOIId);
			}
		}

		for (LocalizedPOI poi : actualPois) {
			poiCache.put(poi.getId(), poi);
		}
	}

	private View createEmptyView(int size, Context context) {
		View view = new View(context);
		view.setBackgroundColor(Color.TRANSPARENT);
		view.setMinimumHeight(size);
		return view;
	}

	@Override
	protected View getHeaderView(int section, View convertView, ViewGroup parent, LayoutInflater inflater) {
		// section is an index, so it is mapped to its key first. The spacer gets a zero-height
		// header so that only its row takes up space.
		if (sections.keyAt(section) == SECTION_EMPTY) {
			return createEmptyView(0, parent.getContext());
		}

		View headerView;

		// The view is reused only when its root id is the header layout. A recycled POI row or
		// spacer fails this test and a fresh header is inflated.
		if (convertView != null && convertView.getId() == R.id.poilistheaderlayout) {
			headerView = convertView;
		} else {
			headerView = inflater.inflate(R.layout.poilistheader, parent, false);
		}

		TextView title = (TextView) headerView.findViewById(R.id.poilistheadertitle);
		title.setText(getSection(section).getTitle());
		title.setBackgroundResource(R.drawable.bar_gray);
		int padding = (int) title.getResources().getDimension(R.dimen.poilist_headersection_padding);
		title.setPadding(padding, padding, padding, padding);

		View descriptionPane = headerView.findViewById(R.id.poilistheaderdescriptionpane);

		TextView description = (TextView) headerView.findViewById(R.id.poilistheaderdescription);
		if (isSectionLoading(section)) {
			description.setText(getSection(section).getProgressMessage());
			headerView.findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
		} else {
			description.setText(getSection(section).getDescription());
			headerView.findViewById(R.id.progressBar).setVisibility(View.GONE);
		}

		// The description pane, which carries either the progress text or the description, appears
		// only when the section has no rows.
		if (getRowsCountInSection(section) == 0) {
			descriptionPane.setVisibility(View.VISIBLE);
		} else {
			descriptionPane.setVisibility(View.GONE);
		}

		applySectionSpecificUIForHeader(headerView, section);
		return headerView;
	}

	@Override
	protected View getItemView(int section, int row, View convertView, ViewGroup parent, LayoutInflater inflater) {
		View itemView;
		Object itemContent = getItemInSection(section, row);

		if (itemContent instanceof LocalizedPOI) {
			LocalizedPOI poi = (LocalizedPOI) itemContent;

			POIListItem poiListItem;
			// Spacer views made by createEmptyView fail this check, so a real row is inflated in
			// their place.
			if (convertView instanceof POIListItem) {
				poiListItem = (POIListItem) convertView;
			} else {
				poiListItem = (POIListItem) inflater.inflate(R.layout.poilistitem, parent, false);
			}

			poiListItem.setTag(poi);
			// The lowest bit marks odd rows. For example, row 3 gives 3 & 1 = 1 and sets odd to
			// true, while row 4 gives 0 and sets it to false.
			poiListItem.setOdd((row & 1) > 0);

			((TextView) poiListItem.findViewById(R.id.poilistitemname)).setText(poi.getTitle());
			((TextView) poiListItem.findViewById(R.id.poilistitemdescription)).setText(poi.getDescription());
			ImageView imageView = (ImageView) poiListItem.findViewById(R.id.poilistitemimage);

			imageHelper.setImageToView(imageView, poi.getPictureId());

			applySectionSpecificUIForItem(poiListItem, section, row);
			itemView = poiListItem;
		} else if (itemContent instanceof Integer) {
			// The Integer is the spacer height set by addEmptyElement. A value of 120 gives a
			// transparent view at least 120 pixels tall.
			itemView = createEmptyView((Integer) itemContent, parent.getContext());
		} else {
			// getItemInSection returns null for an out-of-range row, and that case lands here as a
			// zero-height view.
			itemView = createEmptyView(0, parent.getContext());
		}

		return itemView;
	}

	protected void applySectionSpecificUIForHeader(View view, int section) {

	}

	protected void applySectionSpecificUIForItem(View view, int section, int row) {

	}

	public void updateList() {
	}

	@SuppressWarnings("unchecked")
	public void addEmptyElement(int size) {
		if (sections.get(SECTION_EMPTY) == null) {
			ArrayList<Object> emptySectionContent = new ArrayList<Object>();
			emptySectionContent.add(size);
			sections.append(SECTION_EMPTY, new SimpleSection(null, null, null, emptySectionContent));
		}

		((List<Object>) sections.get(SECTION_EMPTY).getData()).set(0, size);
	}

	@SuppressWarnings("unchecked")
	public void removeEmptyElement() {
		if (sections.get(SECTION_EMPTY) != null) {
			((List<Object>) sections.get(SECTION_EMPTY).getData()).set(0, 0);
		}
	}
}
