/*
 * Adapts a SparseArray of guides for a list view. The constructor copies the values, in key order,
 * into allGuides, which never changes afterwards. shownGuides starts as that same list and is
 * replaced by each filter result, after which the view redraws. getView recycles rows and fills
 * the title, price, rating and an image at the small image size.
 */
package net.obdemex.sg.guides;

import android.content.Context;
import android.graphics.Point;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.obdemex.sg.R;
import net.obdemex.sg.ui.ImagesSizeHelper;
import net.obdemex.sg.ui.ListImagesHelper;

/** Rows of guides (layout guides_list_item); the filter keeps those whose title has the text. */
public class GuidesListAdapter extends BaseAdapter implements Filterable {

	private final Context context;
	private final List<GuideItem> allGuides = new ArrayList<GuideItem>();
	private List<GuideItem> shownGuides;
	private final GuidesProvider provider;
	private final ListImagesHelper imagesHelper;
	private final Point imageSize;

	public GuidesListAdapter(Context context, SparseArray<GuideItem> guides, GuidesProvider provider) {
		this.context = context;
		this.provider = provider;
		for (int i = 0; i < guides.size(); i++) {
			allGuides.add(guides.valueAt(i));
		}
		shownGuides = allGuides;
		imageSize = ImagesSizeHelper.getSmallImageSize(context);
		imagesHelper = new ListImagesHelper(context, provider.dataProvider, imageSize.x, imageSize.y, this);
	}

	@Override
	public int getCount() {
		return shownGuides.size();
	}

	@Override
	public GuideItem getItem(int position) {
		return shownGuides.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Uses the guide's own id, so a row keeps the same id when filtering moves its position.
		return getItem(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View row = convertView != null ? convertView
				: LayoutInflater.from(context).inflate(R.layout.guides_list_item, parent, false);
		// Price shows as "%.2f %s" in Locale.US, so 12.5 with the symbol € gives "12.50 €". A null
		// currency leaves a trailing space, a null price an empty text, and a null rating zero
		// stars.
		final GuideItem guide = getItem(position);
		((TextView) row.findViewById(R.id.guide_item_title)).setText(guide.getTitle());
		((TextView) row.findViewById(R.id.guide_item_price)).setText(guide.getPrice() == null ? ""
				: String.format(Locale.US, "%.2f %s", guide.getPrice(), guide.getCurrency() == null ? "" : guide.getCurrency().getSymbol()));
		((RatingBar) row.findViewById(R.id.guide_item_rating)).setRating(guide.getRating() == null ? 0 : guide.getRating());
		final String imageURL = provider.getImageURL(guide, imageSize.x, imageSize.y);
		final ImageView image = (ImageView) row.findViewById(R.id.guide_item_image);
		// A recycled row's ImageView keeps whatever tag it had for the guide it showed before, so
		// the tag is cleared before the helper sets the new image.
		image.setTag(null);
		imagesHelper.setImageToView(image, imageURL);
		return row;
	}

	@Override
	public Filter getFilter() {
		return new Filter() {
			@Override
			protected FilterResults performFiltering(CharSequence text) {
				final List<GuideItem> found = new ArrayList<GuideItem>();
				// performFiltering runs on the Filter's worker thread, and publishResults on the
				// UI thread. A null or empty query matches every guide with a title; guides
				// without a title never match, so they disappear after the first filtering.
				final String query = text == null ? "" : text.toString().toLowerCase(Locale.getDefault());
				for (GuideItem guide : allGuides) {
					if (guide.getTitle() != null && guide.getTitle().toLowerCase(Locale.getDefault()).contains(query)) {
						found.add(guide);
					}
				}
				final FilterResults results = new FilterResults();
				results.values = found;
				results.count = found.size();
				return results;
			}

			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence text, FilterResults results) {
				shownGuides = (List<GuideItem>) results.values;
				notifyDataSetChanged();
			}
		};
	}
}
