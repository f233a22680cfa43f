package com.draderel.androidiablibrary;

/**
 * The outcome of a billing operation: a response code (the Play service's, or one of IabHelper's
 * own negative codes) and a message.
 */
public class IabResult {

	public int mResponse;
	private String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public String getMessage() {
		return mMessage;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	@Override
	public String toString() {
		return "IabResult: " + mMessage + " (" + IabHelper.getResponseDesc(mResponse) + ")";
	}

}
