/*
 * Callbacks a main-screen control view exposes for sizing, button overriding, page binding and
 * show/hide transitions.
 */
package net.obdemex.sg.ui.map;

import net.obdemex.sg.ui.Action;

public interface IMainScreenControlView {
	void maximize();
	void minimize();
	boolean isMinimized();	
	boolean shouldHideButtons();
	Action[] overrideActions();
	Object getBindedPageTag();
	void onStartShowing(int bottom);
	void onFinishedShowing();
	void onStartHiding();
	void onFinishedHiding();
	int getRecommendedPageBottom();
	void onPageShown(Object tag);
}
