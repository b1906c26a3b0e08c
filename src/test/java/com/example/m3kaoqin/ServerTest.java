package com.example.m3kaoqin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Login, auto-login, sync, upload and update against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {

	@BeforeClass
	public static void server() throws Exception {
		Kiosk.startServer();
	}

	private static void login(MainActivity a, String user, String pwd) {
		a.findViewById(R.id.cl).performClick();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.findViewById(R.id.txt_username) != null) {
				((EditText) d.findViewById(R.id.txt_username)).setText(user);
				((EditText) d.findViewById(R.id.txt_password)).setText(pwd);
				((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			}
		}
	}

	private static long users(String where) {
		return DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "user", where);
	}

	@Test
	public void loginShowsSchoolAndSyncsRoster() throws Exception {
		MainActivity a = Kiosk.start();
		login(a, "fuxiao", "fx123456");
		Kiosk.waitFor("login", () -> ShadowToast.showedToast("登录成功"));
		assertEquals("甲校区小学", ((TextView) a.findViewById(R.id.school_name)).getText().toString());
		assertEquals("今日值日：一年级一班", ((TextView) a.findViewById(R.id.school_news_body)).getText().toString());
		assertEquals("甲校区小学创办于1998年", ((TextView) a.findViewById(R.id.school_about)).getText().toString());
		assertEquals("1001", Kiosk.prefs().getString("Member_Uid", null));
		Kiosk.waitFor("sync", () -> ShadowToast.showedToast("同步完成"));
		assertEquals(3, users(null));
	}

	@Test
	public void wrongPasswordIsToastedAndClearsSavedLogin() throws Exception {
		Kiosk.prefs().edit().putString("UserName", "old").putString("Member_Uid", "1").commit();
		MainActivity a = Kiosk.start();
		login(a, "fuxiao", "wrong");
		Kiosk.waitFor("status", () -> ShadowToast.showedToast("密码错误"));
		assertNull(Kiosk.prefs().getString("UserName", null));
		assertNull(Kiosk.prefs().getString("Member_Uid", null));
	}

	@Test
	public void savedLoginLogsInAtStartOnTheChosenServer() throws Exception {
		Kiosk.prefs().edit().putString("url", MainActivity.Url_qingniao).putString("UserName", "qingniao")
				.putString("Password", "qn123456").commit();
		MainActivity a = Kiosk.start();
		Kiosk.waitFor("auto-login", () -> ShadowToast.showedToast("登录成功"));
		assertEquals("乙校区小学", ((TextView) a.findViewById(R.id.school_name)).getText().toString());
		Kiosk.waitFor("sync", () -> users("Name = '陈小红' and Usertype = 2") == 1);
	}

	@Test
	public void syncNeedsLoginThenFillsRoster() throws Exception {
		MainActivity a = Kiosk.start();
		assertTrue(ShadowToast.showedToast("请先登录"));
		Kiosk.prefs().edit().putString("Member_Uid", "1001").commit();
		a.findViewById(R.id.tb).performClick();
		Kiosk.waitFor("sync", () -> ShadowToast.showedToast("同步完成"));
		assertEquals(1, users("Name = '王老师' and Card = '8800501' and Class = '一年级一班' and Uid = '501' and Usertype = 1"));
		assertEquals(1, users("Name = 'test student' and Card = '7468354' and Uid = '733' and Usertype = 2"));
	}

	private static File savedSwipe(String card, String uid, int type, String time) throws Exception {
		File photo = new File(Environment.getExternalStorageDirectory(), time + ".jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 10, out);
		}
		ContentValues cv = new ContentValues();
		cv.put("icNumber", card);
		cv.put("icDateTime", time);
		cv.put("memberUid", uid);
		cv.put("picData", photo.getPath());
		cv.put("Usertype", type);
		MainActivity.dbh.getWritableDatabase().insert("notup", null, cv);
		return photo;
	}

	@Test
	public void uploadPostsSavedSwipesAndKeepsRejectedOne() throws Exception {
		Kiosk.start();
		String t = String.valueOf(System.nanoTime());
		File pupil = savedSwipe("7468354", "733", 2, t + "a");
		File teacher = savedSwipe("8800501", "501", 1, t + "b");
		File stranger = savedSwipe("1234567", "999", 2, t + "c");
		Kiosk.waitFor("upload", () -> !pupil.exists() && !teacher.exists());
		Kiosk.waitFor("toast", () -> ShadowToast.showedToast("上传完成 id:7468354, UID:733"));
		String held = new String(Files.readAllBytes(Paths.get("target/uploads/uploads.txt")), "UTF-8");
		assertTrue(held.contains("campus-a.example,7468354," + t + "a,733,2,"));
		assertTrue(held.contains("campus-a.example,8800501," + t + "b,501,1,"));
		assertFalse(held.contains(t + "c"));
		assertTrue(stranger.exists());
		assertEquals(1, DatabaseUtils.queryNumEntries(MainActivity.dbh.getReadableDatabase(), "notup"));
	}

	@Test
	public void uploadRefusedByServerIsTriedAgain() throws Exception {
		Kiosk.prefs().edit().putString("url", "updates.example").commit();
		Kiosk.start();
		savedSwipe("1234567", "999", 2, String.valueOf(System.nanoTime()));
		Kiosk.waitFor("refusal", () -> ShadowToast.showedToast("刷卡失败"));
		ShadowToast.reset();
		Kiosk.waitFor("another try", () -> ShadowToast.showedToast("刷卡失败"));
	}

	@Test
	public void updateDownloadsPackageAndOpensInstaller() throws Exception {
		MainActivity a = Kiosk.start();
		Kiosk.waitFor("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本是否更新?", shadowOf(dialog).getTitle().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent[] installer = new Intent[1];
		Kiosk.waitFor("installer", () -> (installer[0] = shadowOf(a).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, installer[0].getAction());
		assertEquals("application/vnd.android.package-archive", installer[0].getType());
		File apk = new File(installer[0].getData().getPath());
		assertEquals(Environment.getExternalStorageDirectory() + "/newM3.apk", apk.getPath());
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/newM3.apk")), Files.readAllBytes(apk.toPath()));
	}
}
