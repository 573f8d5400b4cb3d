/*
 * Hands out a single hard-coded Base64 string through one static method that keeps no state, so
 * every call returns an equal value.
 */
package net.obdemex.sg.payments.util;

/*
 * Base64 encoded public key used for in-app billing signature validation.
 */
public final class KeyGenerator{
	
	/**
	 * Takes no input and cannot fail; callers get the literal below unchanged.
	 */
	public static String generatePublicKey(){
		
		String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAlMpke0jU6JRQTdxBFNCTePSycDFwvgCTiKVrsXEoPZi9JU7uaho0mUbPsUBibnKQ9EAKhruCRX0Fl2RXR5SjBB28Rd10Q4lmsTcugVztqJ94PniVLg8uYEFUe9F84WO3P3kWGMTFxjOl5uleExm6C7QIusctgYKEWB7e55+bneNw4tv17Z+0evh/bPhqR0TiY8EFBz9KbK2QeE2mLDufzA2UuKVD5pCTk2ZCrXfqXR4PfLBc0nBmTCKoyJov20p0vfF3IjOFojSgvBn1sMxZCctvWoPCqGkUkqKCK0KZqCsdv8oW2m6Kng1QH1MswEsp3XTUyPLEPpH4Xxq9sgpulQIDAQAB";

		return base64EncodedPublicKey;
	}
}
