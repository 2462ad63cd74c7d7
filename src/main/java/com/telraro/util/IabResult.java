/*
 * Pairs a numeric billing response code with a readable message; success means a code of exactly
 * 0.
 */
package com.telraro.util;

public class IabResult {
    int mResponse;
    String mMessage;
	
	public IabResult(int response, String message) {
	    mResponse = response;
	    // A null or blank message is replaced by the code's description; otherwise the description
	    // is appended.
	    if (message == null || message.trim().length() == 0) {
	        mMessage = IabHelper.getResponseDesc(response);
	    } else {
	        mMessage = message + " (response: " + IabHelper.getResponseDesc(response) + ")";
	    }
	}
	public int getResponse() { return mResponse; }
	public String getMessage() { return mMessage; }
	public boolean isSuccess() { return mResponse == 0; }
	public boolean isFailure() { return !isSuccess(); }
	@Override
	public String toString() { return "IabResult: " + getMessage(); }
	
	
}
