/*
 * Groups two checked exception subclasses of SGException, one for network errors and one for
 * storage errors, each forwarding four constructors that take a string resource id or a message
 * text, with or without a cause.
 */
package net.obdemex.sg;

public class SGExceptions {
	/**
	 * Network related error.
	 */ 
	public static class SGNetworkException extends SGException {
		private static final long serialVersionUID = -1641259360679405190L;

		/**
		 * Id-based constructors let SGException.getMessage(Context) resolve a resource string;
		 * string-based ones fall back to the plain message.
		 */
		public SGNetworkException(int message_id, Throwable e){
			super(message_id, e);
		}
		
		public SGNetworkException(String message, Throwable e){
			super(message, e);
		}
		
		public SGNetworkException(int message_id){
			super(message_id);
		}
		
		public SGNetworkException(String message){
			super(message);
		}
	}
	
	/**
	 * Storage related error.
	 */ 
	public static class SGStorageException extends SGException {
		private static final long serialVersionUID = -1641259360679405190L;

		public SGStorageException(int message_id, Throwable e){
			super(message_id, e);
		}
		
		public SGStorageException(String message, Throwable e){
			super(message, e);
		}
		
		public SGStorageException(int message_id){
			super(message_id);
		}
		
		public SGStorageException(String message){
			super(message);
		}
	}
}
