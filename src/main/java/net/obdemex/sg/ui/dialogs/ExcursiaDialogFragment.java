/*
 * A dialog fragment that reports cancel and dismiss to at most one registered listener as plain
 * action strings. Setting, removing and notifying are synchronized on the fragment, so they never
 * interleave.
 */
package net.obdemex.sg.ui.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

public class ExcursiaDialogFragment extends DialogFragment {
	public static final String ACTION_CANCEL = "cancel";
	public static final String ACTION_DISMISS = "dismiss";
	private DialogActionListener listener = null;
	
	public static interface DialogActionListener {
		void onAction(String action);
	}

	public synchronized void setDialogActionListener(DialogActionListener listener) {
		this.listener = listener;
	}
	
	/**
	 * The listener is cleared only when it is the same instance that was set, so an old owner
	 * cannot remove a newer listener.
	 */
	public synchronized void removeDialogActionListener(DialogActionListener listener) {
		if(this.listener == listener) {
			this.listener = null;
		}
	}
	
	/**
	 * The callback runs while the fragment's lock is held.
	 */
	private synchronized void notifyDialogAction(String action) {
		if(listener != null) {
			listener.onAction(action);
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		// A platform cancel also dismisses the dialog, so a cancelled dialog reports "cancel" and
		// then "dismiss".
		notifyDialogAction(ACTION_CANCEL);
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		notifyDialogAction(ACTION_DISMISS);
	}
}
