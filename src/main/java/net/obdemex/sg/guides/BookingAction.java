/*
 * Declares a serializable booking step that runs with an Android context.
 */
package net.obdemex.sg.guides;

import android.content.Context;

import java.io.Serializable;

public interface BookingAction extends Serializable {

	void book(Context context);
}
