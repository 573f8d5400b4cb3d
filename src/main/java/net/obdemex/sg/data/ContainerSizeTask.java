/*
 * Android AsyncTask with no input parameters and a Long result type.
 */
package net.obdemex.sg.data;

import android.os.AsyncTask;

public  class ContainerSizeTask extends AsyncTask<Void, Object, Long> {

	@Override
	protected Long doInBackground(Void... params) {
		return null;
	}
	
}
