/*
 * Vertical container that pairs a ViewPager with a TitlePageIndicator from the custompager layout.
 * Page events pass through one internal listener handed to the indicator and are fanned out to
 * every listener added with addOnPageChangeListener. Page turns use a fixed-duration scroller
 * swapped in by reflection. previewPage animates a short eased nudge toward a page with a handler
 * loop.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.viewpagerindicator.TitlePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.obdemex.sg.R;

public class MyPager2 extends LinearLayout {

    private TitlePageIndicator titleIndicator;
    private ViewPager bodyViewPager;
    private LayoutInflater inflater = null;
    
    private Handler mHandler = new Handler();
    
    /**
     * Receives page events in the order listeners were added; there is no way to remove one.
     */
    private List<ViewPager.OnPageChangeListener> onPageChangeListeners = new ArrayList<ViewPager.OnPageChangeListener>(); 

    public MyPager2(Context context) {
        super(context);
        initialize(context);
    }

    public MyPager2(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    /**
     * Skipped when the pager has no adapter; otherwise the indicator is refreshed after the
     * adapter so its titles follow the new page set.
     */
    public void notifyDataSetChanged()
    {
    	PagerAdapter bodyAdapter = bodyViewPager.getAdapter();
        if (bodyAdapter != null)
        {
        	bodyAdapter.notifyDataSetChanged();
        	titleIndicator.notifyDataSetChanged();
        }
    }
    public void setAdapter(PagerAdapter pagerAdapter)
    {
    	bodyViewPager.setAdapter(pagerAdapter);
        // The indicator reads its titles from the pager's adapter, so it is refreshed after the
        // swap.
        titleIndicator.notifyDataSetChanged();
    }
    
    public void addOnPageChangeListener(ViewPager.OnPageChangeListener listener)
    {
    	onPageChangeListeners.add(listener);
    }
    
    public PagerAdapter getAdapter()
    {
    	return bodyViewPager.getAdapter();
    }
    
    public int getPosition()
    {
    	return bodyViewPager.getCurrentItem();
    }
    /**
     * smooth selects the animated move, which lasts the fixed scroller duration when the scroller
     * swap succeeded.
     */
    public void setPosition(int n, boolean smooth)
    {
    	if (smooth)
    	{
    		setPosition(n);
    	}
    	else
    	{
    		bodyViewPager.setCurrentItem(n, false);
    	}
    }
    public void setPosition(int n)
    {
    	bodyViewPager.setCurrentItem(n, true);
    }
    
    public ViewPager getPager()
    {
    	return bodyViewPager;
    }
    
    private void initialize(Context context) {
        setOrientation(LinearLayout.VERTICAL);

        inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custompager, this, true);

        
        
        bodyViewPager = (ViewPager) findViewById(R.id.bodyViewPager);

        // 40 dip of space between pages; at a density of 2.0 that is 80 pixels.
        bodyViewPager.setPageMargin(convertDip2Pixels(context, 40));

        // replace the pager's scroller with one of fixed duration
        try {
        	// Swaps ViewPager's private mScroller for FixedSpeedScroller so each animated page
        	// change lasts 500 ms; if the field is missing or cannot be set, the exception is
        	// ignored and the default scroller stays.
        	Field mScroller;
        	mScroller = ViewPager.class.getDeclaredField("mScroller");
        	mScroller.setAccessible(true);
        	FixedSpeedScroller scroller = new FixedSpeedScroller(bodyViewPager.getContext());
        	mScroller.set(bodyViewPager, scroller);
        } catch (NoSuchFieldException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        }

        // An empty placeholder adapter is set before setViewPager, which needs the pager to
        // already have an adapter; setAdapter replaces it later.
        bodyViewPager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return false;
			}
			
			@Override
			public int getCount() {
				return 0;
			}
		});
        titleIndicator = (TitlePageIndicator) findViewById(R.id.tabPageIndicator);
        titleIndicator.setViewPager(bodyViewPager);
        
        // Forwards each of the three page events to every registered listener; it is handed to the
        // indicator, which setViewPager has bound to the pager, rather than set on the pager
        // itself.
        ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
            	for (ViewPager.OnPageChangeListener lst: onPageChangeListeners)
            	{
            		lst.onPageSelected(position);
            	}
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            	for (ViewPager.OnPageChangeListener lst: onPageChangeListeners)
            	{
            		lst.onPageScrolled(position, positionOffset, positionOffsetPixels);
            	}
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            	for (ViewPager.OnPageChangeListener lst: onPageChangeListeners)
            	{
            		lst.onPageScrollStateChanged(state);
            	}
            }
        };

        titleIndicator.setOnPageChangeListener(pageChangeListener);
    }
    
 // ************************** preview feature *******************************

    long startTime = 0;
    /**
     * Preview length in milliseconds and total preview scroll in pixels; previewPage recomputes
     * offset before each run.
     */
    long duration = 1000;
    int offset = 100;

    private Interpolator interpolator = new AccelerateDecelerateInterpolator();

    /**
     * Each tick maps elapsed time to an eased fraction, clamped to 1 past the end, and scrolls
     * only the difference from what was already applied, so the ticks add up to offset. E.g.
     * offset 72 and eased value 0.5 give a target of 36; with 20 already applied the tick scrolls
     * 16.
     */
    private Runnable previewPageRunable = new Runnable() {
    	// Pixels of the current preview already scrolled.
    	int already = 0;
		 @Override
		 public void run() {
			float value;
			float input = ((float)AnimationUtils.currentAnimationTimeMillis()-startTime)/duration;
			
			if (input > 1)
				value = 1; 
			else
				value = interpolator.getInterpolation(input);
			bodyViewPager.scrollBy((int) (offset*value)-already,0);
			already = (int) (offset*value);
			 
			if (input <= 1)
			{
				// Removing before posting keeps a single pending tick, repeated every 20 ms until
				// elapsed time passes duration.
				mHandler.removeCallbacks(this);
				mHandler.postDelayed(this, 20);
			}
			else
			{
				// The next preview starts from nothing applied.
				already = 0;
			}
		 }
	};
    /**
     * For a page after the first, the pager moves to the page before it, animated, unless it is
     * already there, then scrolls a tenth of the target page's width toward it; page 0 or below is
     * simply selected. E.g. a pager 720 px wide with page width fraction 1.0 gives an offset of 72
     * px.
     */
    public void previewPage(int page)
    {
    	if (page > 0)
    	{
    		if (getPosition() != (page-1))
    			setPosition(page-1, true);
    		// Cancels a running preview and restarts the clock so the new one begins at zero
    		// elapsed time.
    		mHandler.removeCallbacks(previewPageRunable);
    		startTime = AnimationUtils.currentAnimationTimeMillis();
    		offset = (int) (bodyViewPager.getAdapter().getPageWidth(page) * bodyViewPager.getWidth() / 10);
    		mHandler.post(previewPageRunable);
    	}
    	else
    	{
    		setPosition(page, true);
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
    	return super.onTouchEvent(ev);
    }
    
	public static int convertDip2Pixels(Context context, int dip) {
		// applyDimension scales by screen density, and the cast truncates any fraction.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, context.getResources().getDisplayMetrics());
	}

	
	/**
	 * Both startScroll forms run for mDuration milliseconds, so every scroll ViewPager starts
	 * through this scroller takes the same time.
	 */
	private class FixedSpeedScroller extends Scroller {

		private int mDuration = 500; 

		public FixedSpeedScroller(Context context) {
			super(context);
		}

		public FixedSpeedScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy,
				int duration) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
		@Override
		public void startScroll(int startX, int startY, int dx, int dy) {
			// Ignore received duration, use fixed one instead
			super.startScroll(startX, startY, dx, dy, mDuration);
		}
	}

    
}
