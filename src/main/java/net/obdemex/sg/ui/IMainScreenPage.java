/*
 * Contract for one page of the main screen: lifecycle and visibility callbacks, memory cleanup,
 * back and search handling, plus audio, location and main-logic-thread events through the listener
 * interfaces it extends.
 */
package net.obdemex.sg.ui;

import net.obdemex.sg.MainLogicThread;
import net.obdemex.sg.audio.SGAudioPlayerListener;
import net.obdemex.sg.positioning2.SGLocationListener;

public interface IMainScreenPage extends SGAudioPlayerListener, SGLocationListener, MainLogicThread.MLTListener{
	
	public void onResume();
	public void onPause();
	public void onDestroy();
	public int getPageIcon();
	public void freeBottomSpace(int space);
	public void onHide();

	public void cleanUpMemory();
	public void reset();
	public int getPageId();
	public boolean onSearch();
	public void onStartHiding();
	public boolean onBack();
	public void onShow();
}
