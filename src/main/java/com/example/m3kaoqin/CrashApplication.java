/*
 * At process start, initializes the speech library with an app id, then registers the shared crash
 * handler using the application context.
 */
package com.example.m3kaoqin;

import android.app.Application;

import com.iflytek.cloud.SpeechUtility;

public class CrashApplication extends Application {

	@Override
	public void onCreate() {
		SpeechUtility.createUtility( CrashApplication.this, "appid=YOUR_APP_ID");  
		super.onCreate();
		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());
	}
}
