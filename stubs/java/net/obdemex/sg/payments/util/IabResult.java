package net.obdemex.sg.payments.util;

/**
 * Part of the billing stand-in (IabHelper). The outcome of a billing call: a response code, 0 for
 * success, and a message.
 */
public class IabResult {

	private final int mResponse;
	private final String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mResponse + " " + mMessage;
	}
}
