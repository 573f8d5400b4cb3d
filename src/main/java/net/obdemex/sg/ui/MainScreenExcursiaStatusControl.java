/*
 * Shows one of two inflated panels depending on whether the main logic thread is started, and
 * switches them when MLTStateChanged reports a new state. Most screen-control callbacks are empty,
 * and the control reports its own height as the recommended page bottom.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.R;
import net.obdemex.sg.ui.map.IMainScreenControlView;

public class MainScreenExcursiaStatusControl extends RelativeLayout implements IMainScreenControlView, MainLogicThread.MLTListener {
	
	private ViewGroup onSection = null; 
	private ViewGroup offSection = null;

	public MainScreenExcursiaStatusControl(Context context) {
		super(context);
		init(context);
	}

	public MainScreenExcursiaStatusControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public MainScreenExcursiaStatusControl(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	private void init(Context context)
	{
		// Inflating with this as the attached root makes the layout's views children of this
		// control, so the two lookups below find them; every constructor runs this before any
		// status update can arrive.
		LayoutInflater.from(context).inflate(R.layout.main_screen_status_control, this, true);
		
		onSection = (ViewGroup)findViewById(R.id.excursiaOnSection);
		offSection = (ViewGroup)findViewById(R.id.excursiaOffSection);
	}
	
	/**
	 * post queues the change on this view's UI thread, so callers on other threads can use it. Any
	 * state other than started shows the off section.
	 */
	public void updateStatus(final int mltState)
	{
		post(new Runnable() {
			
			@Override
			public void run() {
				if (mltState == MainLogicThread.STATE_STARTED)
				{
					onSection.setVisibility(VISIBLE);
					offSection.setVisibility(GONE);
				}
				else
				{
					offSection.setVisibility(VISIBLE);
					onSection.setVisibility(GONE);
				}
			}
		});
		
	}

	@Override
	public Action[] overrideActions() {
		// No actions are overridden, no page tag is bound, and the control never reports itself
		// minimized.
		return null;
	}

	@Override
	public void onStartShowing(int pagePosition) {
		
	}

	@Override
	public void onFinishedShowing() {
		
	}

	@Override
	public void onStartHiding() {
		
		
	}

	@Override
	public void onFinishedHiding() {
		
		
	}

	@Override
	public void onPageShown(Object pageTag) {
		
	}

	@Override
	public Object getBindedPageTag() {
		return null;
	}
	
	@Override
	public void minimize() {
		
	}

	@Override
	public void maximize() {
		
	}

	@Override
	public boolean isMinimized() {
		return false;
	}

	@Override
	public void MLTStateChanged(int oldState, int newState) {
		// Only the new state decides which panel shows; the old state is ignored.
		updateStatus(newState);
	}

	@Override
	public boolean shouldHideButtons() {
		return false;
	}

	@Override
	public int getRecommendedPageBottom() {
		// The page is asked to end at this control's current height, which is zero before the
		// first layout.
		return getHeight();
	}
}
