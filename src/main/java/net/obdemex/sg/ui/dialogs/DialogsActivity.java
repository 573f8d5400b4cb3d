/*
 * Handles intents delivered to an already running activity: processIntent reads the action, clears
 * the stored intent, and logs any exception instead of letting it escape.
 */
package net.obdemex.sg.ui.dialogs;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import net.obdemex.sg.SGConstants;
import net.obdemex.sg.log.SGLog;

public class DialogsActivity extends FragmentActivity {
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		processIntent(intent);
	}
	
	protected synchronized void processIntent(Intent intent) {
		try {
			if (intent != null) {
				final String action = intent.getAction();
				if (SGConstants.SHARE_WALK_ACTION.equals(action)) {
					
				}
			}
			// Clears the activity's intent so a later getIntent() returns null and the same intent
			// is not handled twice.
			setIntent(null);
		} catch (Exception e) {
			SGLog.error(this.getClass().getName(), e);          
		}
	}	
}
