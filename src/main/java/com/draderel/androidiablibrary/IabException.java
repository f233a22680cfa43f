package com.draderel.androidiablibrary;

/**
 * Thrown by the helper's synchronous calls; carries the failure's IabResult.
 */
public class IabException extends Exception {

	private IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}

}
