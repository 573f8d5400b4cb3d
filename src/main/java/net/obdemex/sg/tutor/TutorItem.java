/*
 * Describes one tutorial step; -1 in a resource or view id field means that element is absent.
 */
package net.obdemex.sg.tutor;

import android.view.Gravity;

public class TutorItem{
	int highlightViewId = -1;
	int highlightMessageResId = -1;
	int highlightMessageGravity = Gravity.BOTTOM;
	int actionGravity = Gravity.BOTTOM;
	int actionTextResId = -1;
	int mainMessageResId = -1;
}
