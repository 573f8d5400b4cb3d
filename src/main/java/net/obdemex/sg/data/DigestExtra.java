/*
 * Contract for extra data attached to a localized container. An implementation reports whether
 * data exists, supplies it directly or through a loadData that may throw SGException, and builds a
 * fragment or view for it.
 */
package net.obdemex.sg.data;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;

import net.obdemex.sg.SGException;

public interface DigestExtra {

	public boolean hasData(LocalizedContainer lc);
	
	public boolean isEmpty();
	
	public Fragment createFragment(LocalizedContainer lc, Context context);
	
	public View createView(LocalizedContainer lc, Context context);
	
	public Object getData(LocalizedContainer lc);
	
	public boolean isLazyLoading();
	
	public Object loadData(LocalizedContainer lc) throws SGException;
}
