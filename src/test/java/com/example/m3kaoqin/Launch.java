package com.example.m3kaoqin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Not a test: starts the app as Android would (the application and the manifest's launcher activity)
 * and prints its main screen. Run: mvn -B test -Dtest=Launch [-Dlogin=NAME -Dpassword=PWD]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		Kiosk.startServer();
		if (System.getProperty("login") != null) {
			Kiosk.prefs().edit().putString("UserName", System.getProperty("login"))
					.putString("Password", System.getProperty("password", "")).commit();
		}
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Activity a = Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName())
				.asSubclass(Activity.class), launcher).setup().get();
		System.out.println("started " + a.getClass().getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
		}
		for (int id : new int[] { R.id.riqi, R.id.tiaomu, R.id.school_name, R.id.school_news_body, R.id.school_about }) {
			System.out.println(a.getResources().getResourceEntryName(id) + ": " + ((TextView) a.findViewById(id)).getText());
		}
		System.out.println("banner: " + shadowOf((WebView) a.findViewById(R.id.banner)).getLastLoadedUrl());
	}
}
