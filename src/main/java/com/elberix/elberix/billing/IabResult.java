/*
 * Wraps a billing call's outcome; isSuccess and isFailure both test only whether the response code
 * is zero, so any nonzero code counts as failure.
 */
package com.elberix.elberix.billing;

/**
 * Outcome of a billing call: the store's response code (0 is success) and a message.
 */
public final class IabResult {
	final int response;
	public String message;

	IabResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public boolean isFailure() {
		return response != 0;
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response " + response + ")";
	}
}
