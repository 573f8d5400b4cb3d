/*
 * Contract for the main screen that hosts a set of pages addressed by tag and switched with a
 * direction flag, plus a set of control views that can be added, shown, minimized or hidden.
 * Through ExcursiaServiceHolder it also hands the bound service to pages and controls.
 */
package net.obdemex.sg.ui;

import android.content.Context;
import android.view.View;

import java.util.List;

import net.obdemex.sg.ui.map.IMainScreenControlView;

public interface IMainScreen extends  ExcursiaServiceHolder {
	public List<IMainScreenPage> getPages();
	public Object getCurrentPageTag();
	public IMainScreenPage getCurrentPage();
	public Context getContext();
	public boolean isHideAllControls() ;
	public void setHideAllControls(boolean hideAllControls);
	public void setCurrentPage(Object pageTag, boolean isForward);
	public IMainScreenPage getPageByTag(Object pageTag);
	public boolean isCurrentPage(Object tag);
	public void onControlSizeChanged(IMainScreenControlView componentRootView);
	public void addControl(IMainScreenControlView control);
	public void showControl(IMainScreenControlView subtitlesPanel);
	public void minimizeControls();
	public boolean isPrimaryControl(View source);
	public void hideSecondaryControl();
}
