/*
 * Shows a tutorial as a full-screen translucent dialog that steps through an array of TutorItem
 * entries. startIfActual runs a named scenario once. When the config flag is on, it tracks this
 * per process in a static set; otherwise it stores a boolean in shared preferences. Each step
 * copies a snapshot of the target view into the highlight view at the same window position, sets
 * the texts and the action button's position, and aims the bubble at the target. Clicks on the
 * overlay, the highlight or the action button call continueTutor. It skips steps whose target is
 * missing, hidden or off-screen, and dismisses the dialog after the last step.
 */
package net.obdemex.sg.tutor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashSet;
import java.util.Set;

import net.obdemex.sg.R;
import net.obdemex.sg.SGConstants;
import net.obdemex.sg.log.SGLog;

public class TutorWizard {
	private static final String PREF_NAME_TUTOR_WIZARD = "TUTOR_WIZARD_PREFS";
	private static final String TAG = TutorWizard.class.getName();
	
	/**
	 * Unconditionally run tutor scenario multiple times
	 */
	private static boolean showTutorUnconditionally = SGConstants.APP_CONFIG.isShowTutorUnconditionally();

	/**
	 * Names started in this process while the unconditional flag is on. The set is static, so it
	 * outlives each wizard instance.
	 */
	private static Set<String> shownScenarious = new HashSet<String>();

	private Activity activity = null;
	private View popupContent = null;
	private View highlight = null;
	private Button actionButton = null;
	private TextView mainText = null;
	private BubbleTextView highlightText = null;
	private int currentItem = 0;
	private TutorItem[] scenario = null;
	private Dialog dialog = null;
	private Rect screenRect = new Rect();

	public static boolean isActual(Activity activity, String scenarioName, TutorItem[] scenario) {
		return false;// TODO: implement this
	}

	public static void startIfActual(Activity activity, String scenarioName, TutorItem[] scenario) {
		if (showTutorUnconditionally) {
			if (!TextUtils.isEmpty(scenarioName)) {
				if (!shownScenarious.contains(scenarioName)) {
					shownScenarious.add(scenarioName);
					start(activity, scenario);
				}
			}
		}else{		
		SharedPreferences prefs = activity.getSharedPreferences(PREF_NAME_TUTOR_WIZARD,
				Context.MODE_PRIVATE);
		// A null or empty name starts nothing in either branch. The flag is committed before the
		// dialog opens, so a scenario counts as seen as soon as it begins.
		if (!TextUtils.isEmpty(scenarioName)) {
			if (!prefs.getBoolean(scenarioName, false)) {
				prefs.edit().putBoolean(scenarioName, true).commit();
				start(activity, scenario);
			}
		}
		}
	}

	private static void start(Activity activity, TutorItem[] scenario) {
		// Each run gets its own wizard and dialog.
		new TutorWizard(activity).start(scenario);
	}
	

	private TutorWizard(Activity activity) {
		this.activity = activity;

		init();
	}

	private void init() {
		// 0x7F000000 is black at about half alpha, which dims the activity behind the overlay.
		dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation; 
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0x7F000000));
		popupContent = dialog.getLayoutInflater().inflate(R.layout.help_overlay_layout, null);
		// actionButtonListener is already set here: instance field initializers run before the
		// constructor body calls init().
		popupContent.setOnClickListener(actionButtonListener);
		highlight = popupContent.findViewById(R.id.highlight);
		highlight.setOnClickListener(actionButtonListener);
		actionButton = (Button) popupContent.findViewById(R.id.action_button);
		actionButton.setOnClickListener(actionButtonListener);
		mainText = (TextView) popupContent.findViewById(R.id.main_text);

		highlightText = (BubbleTextView) popupContent.findViewById(R.id.highlight_text);

		dialog.setContentView(popupContent);
		// The screen rectangle is captured once, at construction, and every step's target is
		// checked against it.
		activity.getWindow().getDecorView().getDrawingRect(screenRect);
	}
	
	private final View.OnClickListener actionButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			continueTutor();
			SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: action button");
		}
	};

	private final View.OnClickListener highlightClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Toast.makeText(view.getContext(), R.string.dont_touch_highlight, 700).show();
			SGLog.debug(SGLog.LogGroup.UI, TAG, "Click on: highlight");
		}
	};

	private void setTutorItem(TutorItem ti) {
		View target = null;
		Rect targetRect = null;
		if (ti.highlightViewId != -1) {
			target = activity.findViewById(ti.highlightViewId);
		}
		// The step is skipped when its id finds no view. Since continueTutor calls back into this
		// method, a run of unusable steps advances recursively.
		if ((ti.highlightViewId != -1 && target == null)){
			continueTutor();
		}else {
			if (target != null) {
				if(!target.isShown()){
					continueTutor();
					return;
				}
				targetRect = highlightView(target);
				// intersect shrinks targetRect in place to its on-screen part, so the anchor below
				// uses the clipped bounds. With no overlap it returns false and the step is
				// skipped.
				if (!targetRect.intersect(screenRect)) {
					continueTutor();
					return;
				}
				highlight.setVisibility(View.VISIBLE);
			} else {
				highlight.setVisibility(View.GONE);
			}
			
			// -1 falls back to the shared default action text.
			if (ti.actionTextResId != -1){
				actionButton.setText(ti.actionTextResId);
			} else {
				actionButton.setText(R.string.tutor_default_action);
			}
			if (ti.mainMessageResId != -1){
				mainText.setText(ti.mainMessageResId);
				mainText.setVisibility(View.VISIBLE);
			} else {
				mainText.setVisibility(View.GONE);
			}
			if (ti.highlightMessageResId != -1){
				highlightText.setText(ti.highlightMessageResId);
				highlightText.setVisibility(View.VISIBLE);
				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) highlightText.getLayoutParams();
				Point p = null;
				if(ti.highlightMessageGravity == Gravity.BOTTOM) {
					if(targetRect != null){
						// For BOTTOM the bubble sits below highlight_twin, and its pointer rises
						// toward the top centre of the target.
						p = new Point(targetRect.centerX(), targetRect.top);
					}
					lp.addRule(RelativeLayout.ABOVE, -1);
					lp.addRule(RelativeLayout.BELOW, R.id.highlight_twin);
					highlightText.setLayoutParams(lp);
				}else if(ti.highlightMessageGravity == Gravity.TOP) {
					if(targetRect != null){
						p = new Point(targetRect.centerX(), targetRect.bottom);
					}
					lp.addRule(RelativeLayout.BELOW, -1);
					lp.addRule(RelativeLayout.ABOVE, R.id.highlight_twin);
					highlightText.setLayoutParams(lp);
				} 
				highlightText.setBubbleGravity(ti.highlightMessageGravity);
				// p stays null when there is no target, so the bubble draws a flat segment instead
				// of a pointer.
				highlightText.setAnchor(p); 
			} else {
				highlightText.setVisibility(View.GONE);
			}
			
			RelativeLayout.LayoutParams actionLP = (RelativeLayout.LayoutParams) actionButton.getLayoutParams();
			// Any gravity other than BOTTOM counts as top. A value of 0 clears the opposite rule
			// so both alignments are never active together.
			if (ti.actionGravity == Gravity.BOTTOM){
				actionLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				actionLP.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
			} else {
				actionLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				actionLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
			}
			actionButton.setLayoutParams(actionLP);
			
			// The layout is requested again so the new layout params on the highlight, the bubble
			// and the button take effect.
			popupContent.requestLayout();
		}
	}

	private void continueTutor() {
		// The counter is incremented before the check. For example, with 4 steps, a click on step
		// 3 makes it 4, which is not less than 4, so the dialog is dismissed.
		currentItem ++;
		if (currentItem < scenario.length){
			setTutorItem(scenario[currentItem]);
		} else {
			dialog.dismiss();
		}
	}
	
	public void start(TutorItem[] scenario){
		this.scenario = scenario;
		// An empty scenario still shows the overlay as inflated. The first click then raises
		// currentItem to 1, and the dialog is dismissed.
		if(scenario.length > 0){
			currentItem = 0;
			setTutorItem(scenario[currentItem]);
		}
		dialog.show();
		SGLog.log(SGLog.LogGroup.UI, TAG, "Tutor show");
	}

	/**
	 * The target's window coordinates become the highlight's margins, so the copy lines up only
	 * while the overlay's origin is the window's top-left corner.
	 */
	private Rect highlightView(View target) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) highlight.getLayoutParams();

		Rect targetRect = getViewRect(target);
		lp.width = targetRect.width();
		lp.height = targetRect.height();
		lp.leftMargin = targetRect.left;
		lp.topMargin = targetRect.top;
		highlight.setLayoutParams(lp);

		// The cache flag is switched on only for the capture and restored before returning.
		boolean oldDrawinCacheState = target.isDrawingCacheEnabled();
		target.setDrawingCacheEnabled(true);
		Bitmap bm = target.getDrawingCache();
		
		// no drawing cache available: render the view into a bitmap manually
		if (bm == null && !targetRect.isEmpty())
		{
		    bm = Bitmap.createBitmap(targetRect.width(), targetRect.height(), Bitmap.Config.ARGB_8888);
		    Canvas canvas = new Canvas(bm);
		    target.draw(canvas);
		}
		
		if (bm != null){
			// The background wraps a bitmap created from bm, not the view's drawing cache itself.
			highlight.setBackgroundDrawable(new BitmapDrawable(Bitmap.createBitmap(bm)));
		} else {
			// With no bitmap, for example when the target is zero-sized, any earlier snapshot is
			// removed.
			highlight.setBackgroundResource(0);
		}
		target.setDrawingCacheEnabled(oldDrawinCacheState);
		return targetRect;
	}

	/**
	 * Builds the view's bounds in window coordinates. For example, a 100x40 view at window
	 * position (20, 300) gives Rect(20, 300, 120, 340).
	 */
	private Rect getViewRect(View view) {
		
		int width = view.getWidth();
		int height = view.getHeight();
		int[] xy = new int[2];
		view.getLocationInWindow(xy); 
		int left = xy[0];
		int top = xy[1];
		
		return new Rect(left, top, left + width, top + height);
	}
}
