package net.obdemex.sg;

/**
 * Runtime exception for internal problems with data or code.
 */
@SuppressWarnings("serial")
public class SGRuntimeException extends RuntimeException {
	
	/**
	 * Unchecked, so methods can throw it without declaring it.
	 */
	public SGRuntimeException(String message) {
		super(message);
	}
	
	public SGRuntimeException(Throwable throwable) {
		super(throwable);
	}
	
	public SGRuntimeException(String message, Throwable throwable) {
		super(message, throwable);
	}
}
