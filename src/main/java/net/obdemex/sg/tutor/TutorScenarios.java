/*
 * Defines two fixed tutorial scenarios as static arrays of steps, filled in by static initializer
 * blocks when the class loads. Each step is an anonymous TutorItem subclass whose instance
 * initializer sets the package-private fields. A step with highlightViewId -1 shows only the main
 * message and the action button. A step with a view id points a bubble at that view and hides the
 * main message.
 */
package net.obdemex.sg.tutor;

import android.view.Gravity;

import net.obdemex.sg.R;
import net.obdemex.sg.ui.CurrentPOIView;
import net.obdemex.sg.ui.POIListPage;

public class TutorScenarios {
	/**
	 * The length 4 must match the number of steps assigned below, because the wizard reads every
	 * slot up to the array length.
	 */
	public static TutorItem[] digestContainerView = new TutorItem[4];
	static{
		// The double braces create a subclass whose instance initializer overwrites the defaults
		// declared in TutorItem.
		digestContainerView[0] = new TutorItem(){{
			highlightViewId = -1;
			highlightMessageResId = -1;
			highlightMessageGravity = Gravity.BOTTOM;
			actionTextResId = R.string.tutor_digest_1_action;
			mainMessageResId = R.string.tutor_digest_1_start;
		}};
		digestContainerView[1] = new TutorItem(){{
			highlightViewId = R.id.startButtonOnline;
			highlightMessageResId = R.string.tutor_digest_2_highlight_message;
			// TOP places the bubble above highlight_twin, with its pointer aimed at the horizontal
			// centre of the target.
			highlightMessageGravity = Gravity.TOP;
			actionTextResId = R.string.tutor_digest_2_action;
			mainMessageResId = -1;
		}};
		digestContainerView[2] = new TutorItem(){{
			highlightViewId = R.id.downloadButton;
			highlightMessageResId = R.string.tutor_digest_3_highlight_message;
			highlightMessageGravity = Gravity.TOP;
			actionTextResId = R.string.tutor_digest_3_action;
			mainMessageResId = -1;
		}};
		digestContainerView[3] = new TutorItem(){{
			highlightViewId = -1;
			highlightMessageResId = -1;
			highlightMessageGravity = Gravity.BOTTOM;
			actionTextResId = R.string.tutor_digest_1_1_action;
			mainMessageResId = R.string.tutor_digest_1_1_start;}};
	}
	
	
	/**
	 * Every step here sets actionGravity to TOP, so the wizard aligns the action button to the top
	 * of the overlay, not the default bottom.
	 */
	public static TutorItem[] mapView = new TutorItem[6];
	static{
		mapView[0] = new TutorItem(){{
			highlightViewId = -1;
			highlightMessageResId = -1;
			highlightMessageGravity = Gravity.BOTTOM;
			actionTextResId = R.string.tutor_map_0_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = R.string.tutor_map_0_start;}};
		mapView[1] = new TutorItem(){{
			highlightViewId = R.id.bigonoffbutton;
			highlightMessageResId = R.string.tutor_map_1_highlight_message;
			highlightMessageGravity = Gravity.TOP;
			actionTextResId = R.string.tutor_map_1_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = -1;}};
		mapView[2] = new TutorItem(){{
			// Non-R ids are looked up with activity.findViewById like any other id. If the view is
			// missing, hidden or off-screen, the wizard skips the step.
			highlightViewId = CurrentPOIView.current_poi_view_default_id;
			highlightMessageResId = R.string.tutor_map_2_highlight_message;
			highlightMessageGravity = Gravity.TOP;
			actionTextResId = R.string.tutor_map_2_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = -1;}};
		mapView[3] = new TutorItem(){{
			highlightViewId = R.id.findme;
			highlightMessageResId = R.string.tutor_map_3_highlight_message;
			highlightMessageGravity = Gravity.BOTTOM;
			actionTextResId = R.string.tutor_map_3_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = -1;}};
		mapView[4] = new TutorItem(){{
			highlightViewId = R.id.routesButton;
			highlightMessageResId = R.string.tutor_map_4_highlight_message;
			highlightMessageGravity = Gravity.TOP;
			actionTextResId = R.string.tutor_map_4_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = -1;}};
		mapView[5] = new TutorItem(){{
			highlightViewId = POIListPage.pageId;
			highlightMessageResId = R.string.tutor_map_6_highlight_message;
			highlightMessageGravity = Gravity.BOTTOM;
			actionTextResId = R.string.tutor_map_6_action;
			actionGravity = Gravity.TOP;
			mainMessageResId = -1;}};
	}
}
