// Stand-in for the Facebook SDK 3's FacebookOperationCanceledException: the user cancelled.
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException {
	public FacebookOperationCanceledException() {
		// The message is "cancelled" here, while the SDK's no-argument constructor leaves it null.
		super("cancelled");
	}
}
