/* Stand-in for the iFlytek speech SDK class of this name (not available here); see README. */
package com.iflytek.cloud;

public interface InitListener {
	/** code 0: ready. */
	void onInit(int code);
}
