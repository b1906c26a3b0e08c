/* Stand-in for the iFlytek speech SDK class of this name (not available here); see README. */
package com.iflytek.cloud;

public class SpeechError extends Exception {

	/**
	 * The code survives only in the message; the SDK's class also returns it from getErrorCode.
	 */
	public SpeechError(int errorCode) {
		super("speech error " + errorCode);
	}
}
