/*
 * Computes 16:9 image sizes from the default display's width, full width for big images and one
 * fifth for small ones, and caches each in a static on first call. Later calls return the cached
 * size and ignore the context, so a rotation does not change it.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

public class ImagesSizeHelper {
	private static Point bigImageSize=null;
	public static Point getBigImageSize(Context ctx) {
		if(bigImageSize==null){
			WindowManager wm=(WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width=display.getWidth();
			// E.g. width 1080 gives height round(607.5) = 608.
			int height=Math.round(width*9.f/16.f);
			bigImageSize=new Point(width, height);
		}
		return bigImageSize;
	}
	private static Point smallImageSize=null;
	public static Point getSmallImageSize(Context ctx) {
		if(smallImageSize==null){
			WindowManager wm=(WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			int width=display.getWidth();
			// Integer division; 1080 gives 216, and the height below becomes round(121.5) = 122.
			width=width/5;
			int height=Math.round(width*9.f/16.f);
			smallImageSize=new Point(width, height);
		}
		return smallImageSize;
	}
}
