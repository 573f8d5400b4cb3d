package net.obdemex.sg;

import android.content.Context;

/**
 * Exception that may carry a string resource id of a user readable message.
 */
public class SGException extends Exception {
	/**
	 * -1 means no resource id; the String constructors leave it at that value.
	 */
	private int message_id = -1;
	
	/**
	 * @param message_id string resource id of the user readable message
	 */ 
	public SGException(int message_id){
		super();
		this.message_id = message_id;		
	}
	
	/**
	 * @param message_id string resource id of the user readable message
	 * @param innerException the cause
	 */
	public SGException(int message_id, Throwable innerException){
		super(innerException);
		this.message_id = message_id;
	}
	
	public SGException(String message){
		super(message);		
	}
	
	public SGException(String message, Throwable throwable){
		super(message, throwable);
	}

	public int getMessageId() {
		return message_id;
	}
	
	/**
	 * Retrieves the users readable message. If no message id is provided, the exception
	 * message is used.
	 * 
	 * @param context The application context 
	 * @return The user readable exception descrition
	 */
	public String getMessage(Context context) {
		// Only a positive id is looked up in resources. With 0 or -1 the plain exception message
		// is used, and that is null after SGException(int).
		return (message_id > 0 ? context.getResources().getString(message_id) : super.getMessage());		
	}
	
}
