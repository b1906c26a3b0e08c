package com.example.m3kaoqin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@BeforeClass
	public static void server() throws Exception {
		Kiosk.startServer();
	}

	@Test
	public void startOnline() throws Exception {
		Kiosk.prefs().edit().putString("Member_Uid", "1001").putString("Company_Name", "甲校区小学").commit();
		MainActivity a = Kiosk.start();
		TextView tiaomu = a.findViewById(R.id.tiaomu);
		Kiosk.waitFor("clock", () -> tiaomu.getText().length() > 0);
		assertEquals("还有0条尚未上传", tiaomu.getText().toString());
		assertEquals("甲校区小学", ((TextView) a.findViewById(R.id.school_name)).getText().toString());
		assertEquals("http://campus-a.example/admin/adv/advplay/?cid=1001",
				shadowOf((WebView) a.findViewById(R.id.banner)).getLastLoadedUrl());
		assertEquals(View.GONE, a.findViewById(R.id.tanchukuang).getVisibility());
		Kiosk.waitFor("update check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		Kiosk.waitFor("sync", () -> ShadowToast.showedToast("同步完成"));
	}

	@Test
	public void startOffline() throws Exception {
		Kiosk.offline();
		MainActivity a = Kiosk.start();
		assertEquals(View.VISIBLE, a.findViewById(R.id.tanchukuang).getVisibility());
		assertEquals("网络未连接", ((TextView) a.findViewById(R.id.tanchukuangTv)).getText().toString());
		assertEquals("file:///android_asset/movie.htm", shadowOf((WebView) a.findViewById(R.id.banner)).getLastLoadedUrl());
		Kiosk.waitFor("popup hides", () -> a.findViewById(R.id.tanchukuang).getVisibility() == View.GONE);
	}
}
