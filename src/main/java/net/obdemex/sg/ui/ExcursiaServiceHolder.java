/*
 * Gives access to the shared ExcursiaService instance.
 */
package net.obdemex.sg.ui;

import net.obdemex.sg.ExcursiaService;

public interface ExcursiaServiceHolder {
	public ExcursiaService getExcursiaService();
}
