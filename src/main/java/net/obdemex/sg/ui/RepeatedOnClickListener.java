/*
 * Fires onRepeatedNClick after targetClickCount clicks with no gap over one second; for example,
 * with 7, the seventh quick click fires and restarts the count.
 */
package net.obdemex.sg.ui;

import android.view.View;

abstract public class RepeatedOnClickListener implements View.OnClickListener {

	long lastClickTime = 0;
	long clickCount = 0;
	int targetClickCount = 7;

	public RepeatedOnClickListener(int targetClickCount) {
		super();
		this.targetClickCount = targetClickCount;
	}

	@Override
	public void onClick(View view) {
		if(lastClickTime > 0 && System.currentTimeMillis() - lastClickTime > 1000) clickCount = 0;
		lastClickTime = System.currentTimeMillis();
		clickCount++;
		if(clickCount >= targetClickCount) {
			clickCount = 0;
			onRepeatedNClick(view);
		}
	}
	
	abstract public void onRepeatedNClick(View view);

}
