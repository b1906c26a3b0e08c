/* Stand-in for the iFlytek speech SDK class of this name (not available here); see README. */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	/** The real SDK signs in with the app's parameters (appid=…); the device's engine needs none. */
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
