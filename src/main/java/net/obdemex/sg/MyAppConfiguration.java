package net.obdemex.sg;

/**
 * Sets the release digest type and no content label on the inherited configuration.
 */
public class MyAppConfiguration extends AppConfiguration {
	
	public MyAppConfiguration() {
		digestType = "release";
		contentLabel = null;
	}
}
