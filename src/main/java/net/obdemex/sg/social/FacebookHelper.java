/*
 * Holds the name of a publish permission and a static access token shared across the program,
 * which starts out null.
 */
package net.obdemex.sg.social;

public class FacebookHelper {

	private static final String PUBLISH_PERMISSIONS = "publish_actions";
	public static String accessToken = null;
}
