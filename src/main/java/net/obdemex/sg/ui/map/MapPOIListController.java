/*
 * Shows a slide-in list of map POIs below the map and loads their small images. showPOIList makes
 * the layout visible, binds the given items through MapPOIListAdapter, plays the slide-in
 * animation and asks the image helper to cache each item's picture. hidePOIList hides the layout
 * and clears the helper. The click listener passed in is attached to every newly inflated row.
 */
package net.obdemex.sg.ui.map;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.ImagesSizeHelper;
import net.obdemex.sg.ui.ListImagesHelper;
import net.obdemex.sg.ui.POIListItem;

public class MapPOIListController<Item extends POIOverlayItem> {
	private ViewGroup parentLayout = null;
	private View.OnClickListener onPOIClickListener = null;
	private ViewGroup rootLayout = null;
	private ListView list = null;
	private final LayoutInflater inflater;
	private ListImagesHelper imageHelper = null;
	private Point imageSize = null;

	public MapPOIListController(ViewGroup parentLayout, View.OnClickListener onPOIClickListener, DataProvider dataProvider, LocalizedContainer currentContainer) {
		this.parentLayout = parentLayout;
		this.onPOIClickListener = onPOIClickListener;
		this.inflater = (LayoutInflater)parentLayout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageSize = ImagesSizeHelper.getSmallImageSize(parentLayout.getContext());
		// Images are sized to the small image size and loaded for the current container's id and
		// language.
		imageHelper = new ListImagesHelper(parentLayout.getContext(), dataProvider, currentContainer.getId(), currentContainer.getLang(), imageSize.x, imageSize.y, null);			
		list = (ListView)parentLayout.findViewById(R.id.mappoilist);
		
		rootLayout = parentLayout;
		// The list starts hidden until showPOIList is called.
		rootLayout.setVisibility(View.GONE);
		
		try {    	
   		 // Over-scroll mode is set through reflection; if the field or method is missing, the
   		 // exception is swallowed and the default mode stays.
   		 int OVER_SCROLL_IF_CONTENT_SCROLLS = list.getClass().getField("OVER_SCROLL_IF_CONTENT_SCROLLS").getInt(list);
   		 Method setOverScrollMode = list.getClass().getMethod("setOverScrollMode", int.class);
	   	 setOverScrollMode.invoke(list, OVER_SCROLL_IF_CONTENT_SCROLLS); 	
		} catch (Exception e) {
			//ignore
		}
	}
	
	protected void showPOIList(List<Item> focusedItems) {		
		try {
			imageHelper.clear();
			rootLayout.setVisibility(View.VISIBLE);
			list.setAdapter(new MapPOIListAdapter(list.getContext(), R.layout.poilistitem, focusedItems));			
			Animation slideIn = AnimationUtils.loadAnimation(rootLayout.getContext(), R.anim.mappoilist_in);
			rootLayout.startAnimation(slideIn);
			
			// Picture ids follow the item order, so id i belongs to row i.
			List<Integer> pictureIds = new ArrayList<Integer>(focusedItems.size());
			for (int i = 0; i < focusedItems.size(); i++) {
				pictureIds.add(Integer.valueOf(focusedItems.get(i).getPictureId()));
			}
			
			imageHelper.cacheImages((BaseAdapter)list.getAdapter(), pictureIds);
		}
		catch (Exception e) {
			// An exception here is only logged, so the layout may already be visible with the list
			// partly set up.
			SGLog.e("POI listView", "Error during building POI list", e);
		}
	}
	
	public void hidePOIList() {
		rootLayout.setVisibility(View.GONE);
		imageHelper.clear();
	}
	
	private class MapPOIListAdapter extends ArrayAdapter<Item> {

		public MapPOIListAdapter(Context context, int id, List<Item> focusedItems) {
			super(context, id, focusedItems);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {			
			POIListItem holder = null;

			// A new row is inflated only when there is no view to reuse; the click listener is
			// attached just once, at that point.
			if ((holder = (POIListItem)convertView) == null) {
				SGLog.d("MapPOIListController", "create new view, pos = " + position);
				holder = (POIListItem)inflater.inflate(R.layout.poilistitem, null);
				holder.setOnClickListener(onPOIClickListener);
			}
			else if (convertView.getTag() != null && convertView.getTag().equals(getItem(position).getPictureId())) {
				((POIListItem)convertView).setOdd((position & 1) > 0);
				return convertView;
			}

			POIOverlayItem poi = getItem(position);
			holder.setContent(poi.getTitle(), poi.getSnippet(), null);
			imageHelper.setImageToView(holder.getImageView(), poi.getPictureId());						
			holder.setTag(poi);
			holder.setOdd((position & 1) > 0);
			convertView = holder;
			
			return convertView;
		}
		
		@Override
		public void notifyDataSetInvalidated() {
			super.notifyDataSetInvalidated();
			// Setting the adapter again makes the list rebuild its rows before it is redrawn.
			list.setAdapter(this);			
			list.invalidate();
		}
	}
}
