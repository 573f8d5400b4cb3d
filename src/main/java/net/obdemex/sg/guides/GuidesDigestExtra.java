/*
 * Supplies the guides section of a digest for each area container. The constructor creates one
 * provider for each distinct provider name found among the areas of a language. Providers with
 * their own IDs map each area id to them. loadData fetches DIGEST_GUIDE_ITEMS_NUM guides per
 * container through its provider and caches the result by LID. hasData, getData, createFragment
 * and createView all read that cache.
 */
package net.obdemex.sg.guides;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obdemex.sg.R;
import net.obdemex.sg.SGException;
import net.obdemex.sg.data.DataProvider;
import net.obdemex.sg.data.Digest;
import net.obdemex.sg.data.DigestExtra;
import net.obdemex.sg.data.LID;
import net.obdemex.sg.data.LocalizedContainer;
import net.obdemex.sg.log.SGLog;
import net.obdemex.sg.ui.Actions;
import net.obdemex.sg.ui.ImagesSizeHelper;

public class GuidesDigestExtra implements DigestExtra {
	
	
	private final static int DIGEST_GUIDE_ITEMS_NUM = 4;
	
	/**
	 * Keyed by provider name; a name whose provider can't be found maps to null.
	 */
	private final Map<String, GuidesProvider> guidesProviders = new HashMap<String, GuidesProvider>();
	/**
	 * Keyed by container LID; a value is null when the load found no provider or no unlocode, or
	 * when the provider returned null.
	 */
	private final Map<LID, SparseArray<GuideItem>> guidesData = new HashMap<LID, SparseArray<GuideItem>>();
	private final Digest digest;
	
	public GuidesDigestExtra(String lang, Digest digest, DataProvider dataProvider) {
		if (digest == null || dataProvider == null) {
			throw new NullPointerException();
		}
		
		this.digest = digest;
		
		Set<String> gproviderNames = new HashSet<String>();
		List<Integer> pids = digest.getAreasForLang(lang);
		for (Integer id : pids) {
			// A failure for one area is logged, and the loop moves on to the next area.
			try {
				String v = this.digest.getGuideProvider(id, lang);
				
				// Only the first area naming a provider creates it and maps IDs, and later areas
				// with that name are skipped. A failed lookup is not added to the set, so later
				// areas try it again.
				if (v != null && v.length() != 0 && !gproviderNames.contains(v)) {
					GuidesProvider p = GuidesProvider.getProvider(v, dataProvider);
					guidesProviders.put(v, p);
					
					if (p != null) {
						if (p.hasCustomID()) {
							p.mapIDs(id, this.digest.getStringField(id, p.getCustomIDName()));
						}
						
						gproviderNames.add(v);
						
					} else {
						SGLog.error("Can't find provider: " + v, null);
					}
				}
			} catch (Exception e) {
				SGLog.error("", e);
			}
		}
	}

	@Override
	public boolean isEmpty() {
		// True when nothing was loaded or every load stored null; one non-null list makes it
		// false.
		if (guidesData.isEmpty()) {
			return true;
		}
		
		for (SparseArray<GuideItem> gl : guidesData.values()) {
			if (gl != null) {
				return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean isLazyLoading() {
		return false;
	}

	@Override
	public boolean hasData(LocalizedContainer c) {
		// A key stored with null still counts, so a container whose load found nothing still
		// reports data.
		return guidesData.containsKey(c.getLid());
	}

	@Override
	public Object getData(LocalizedContainer c) {
		return guidesData.get(c.getLid());
	}

	@Override
	public Object loadData(LocalizedContainer c) throws SGException {
		SparseArray<GuideItem> result = null;
		
		GuidesProvider provider = guidesProviders.get(this.digest.getGuideProvider(c.getId(), c.getLang()));
		if (provider != null && c.getUnlocode() != null) {
			result = provider.getGuides(c.getLang(), c.getUnlocode(), DIGEST_GUIDE_ITEMS_NUM);
		}

		// The null result is stored as well, and that is what hasData and isEmpty see.
		guidesData.put(c.getLid(), result);
		
		return result;
	}

	@Override
	public Fragment createFragment(LocalizedContainer c, Context context) {
		GuidesListFragment f = null;
		
		// instanceof is false for null, so a container with no guides gets no fragment.
		if (guidesData.get(c.getLid()) instanceof SparseArray<?>) {
			f = new GuidesListFragment();
			f.setData(guidesData.get(c.getLid()), context);
		}
		
		return f;
	}

	@Override
	public View createView(final LocalizedContainer c, final Context context) {
		View result = null;
		
		if (guidesData.containsKey(c.getLid())) {
			final Point sz = ImagesSizeHelper.getBigImageSize(context);
			final GuidesProvider provider = guidesProviders.get(this.digest.getGuideProvider(c.getId(), c.getLang()));
			SparseArray<GuideItem> gl = guidesData.get(c.getLid());
			
			GuidesListAdapter adapter = new GuidesListAdapter(context, gl, provider);
		
			View.OnClickListener onClickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						String imgURL = provider.getImageURL((GuideItem)view.getTag(), sz.x, sz.y);
						GuideItem gdi = (GuideItem)view.getTag();
						
						Actions.showGuideScreen(gdi, imgURL, view.getContext());
						
						SGLog.log(SGLog.LogGroup.USER, "VIEW_GUIDE", "id=%d;provider=%s", 
								gdi.getId(), gdi.getProviderName());
		
					} catch (Exception e) {
						SGLog.error("GDE.createView: ", e);
					}
				}						
			};
			
			result = View.inflate(context, R.layout.guides_digest_list, null);
		
			ViewGroup vg = (ViewGroup) result.findViewById(R.id.guides_digest_list_body);
			
			// Each row carries its item as its tag, which the shared listener reads on click; with
			// four guides the body gets four rows plus the more row.
			for (int i = 0; i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, null);
				
				v.setTag(adapter.getItem(i));
				v.setOnClickListener(onClickListener);
				
				vg.addView(v);
			}
			
			// The last row opens the full guide list for this container's unlocode, language, area
			// and provider.
			View v = View.inflate(context, R.layout.guide_list_more, null);
			
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Actions.showGuidesList(c.getUnlocode(), c.getLang(), 
							c.getId(), provider.getName(), context);
					
					SGLog.log(SGLog.LogGroup.UI, "CLICK", "digest_show_more_guides");
				}
			});
			
			vg.addView(v);
		} 
		
		return result;
	}

}
