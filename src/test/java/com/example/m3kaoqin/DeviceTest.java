package com.example.m3kaoqin;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Environment;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

/** Card reader, swipe, photo, voice and the screen's other controls. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** A card that is on the kiosk's roster only, so that no server takes its swipes away. */
	private static void localPupil() {
		ContentValues cv = new ContentValues();
		cv.put("Name", "张三");
		cv.put("Card", "5550001");
		cv.put("Class", "三年级一班");
		cv.put("Uid", "9001");
		cv.put("Usertype", 2);
		MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
	}

	private static String text(MainActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Object field(Object o, String name) throws Exception {
		Field f = MainActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void offline() {
		Kiosk.offline();
		ShadowMediaPlayer.setMediaInfoProvider((DataSource ds) -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** The saved swipe rows, "card,uid,photo's folder;". */
	private static String savedSwipes() {
		StringBuilder sb = new StringBuilder();
		Cursor cs = MainActivity.dbh.getReadableDatabase().query("notup", null, null, null, null, null, "id");
		while (cs.moveToNext()) {
			sb.append(cs.getString(cs.getColumnIndex("icNumber"))).append(',')
					.append(cs.getString(cs.getColumnIndex("memberUid"))).append(',')
					.append(new File(cs.getString(cs.getColumnIndex("picData"))).getParent()).append(';');
		}
		cs.close();
		return sb.toString();
	}

	private static String photos() {
		return Environment.getExternalStorageDirectory() + "/SignInPhoto";
	}

	@Test
	public void swipeFromSerialReaderShowsPersonTakesPhotoAndSpeaks() throws Exception {
		File reader = new File(tmp.getRoot(), "ttyS1");
		assertEquals(0, new ProcessBuilder("mkfifo", reader.getPath()).start().waitFor());
		Kiosk.prefs().edit().putString("serialPort", reader.getPath()).commit();
		MainActivity a = Kiosk.start();
		localPupil();
		try (FileOutputStream out = new FileOutputStream(reader)) {
			out.write("5550001\r\n".getBytes());
		}
		Kiosk.waitFor("swipe", () -> text(a, R.id.xm).equals("张三"));
		assertEquals("三年级一班", text(a, R.id.bj));
		assertEquals("5550001", text(a, R.id.kht));
		assertEquals("5550001,9001," + photos() + ";", savedSwipes());
		assertEquals(1, new File(photos()).list().length);
		// the device's speech engine reports itself ready
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("欢迎张三小朋友", tts.getLastSpokenText());
	}

	@Test
	public void offlineSwipePlaysToneInsteadOfSpeech() throws Exception {
		offline();
		MainActivity a = Kiosk.start();
		localPupil();
		a.onDataReceived("5550001\r\n".getBytes(), 9);
		Kiosk.waitFor("swipe", () -> text(a, R.id.xm).equals("张三"));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(a, "myMediaPlayer")).getState());
		assertNull(ShadowTextToSpeech.getLastTextToSpeechInstance());
		assertEquals("5550001,9001," + photos() + ";", savedSwipes());
	}

	@Test
	public void swipeMatchesTheWholeCardNumber() throws Exception {
		offline();
		MainActivity a = Kiosk.start();
		ContentValues cv = new ContentValues();
		cv.put("Name", "李四");
		cv.put("Card", "15550001");
		cv.put("Uid", "9002");
		MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
		localPupil();
		cv.put("Name", "王五");
		cv.put("Card", "3000000001");
		MainActivity.dbh.getWritableDatabase().insert("user", null, cv);
		a.onDataReceived("\u0002\r\n".getBytes(), 3);
		a.onDataReceived("5550001\r\n".getBytes(), 9);
		assertEquals("张三", text(a, R.id.xm));
		a.onDataReceived("3000000001\r\n".getBytes(), 12);
		assertEquals("王五", text(a, R.id.xm));
	}

	@Test
	public void swipeIsSavedWhenPhotoFolderCannotBeWritten() throws Exception {
		offline();
		assertTrue(new File(photos()).createNewFile());
		MainActivity a = Kiosk.start();
		localPupil();
		a.onDataReceived("5550001\r\n".getBytes(), 9);
		Kiosk.waitFor("swipe", () -> text(a, R.id.xm).equals("张三"));
		assertEquals("5550001,9001," + photos() + ";", savedSwipes());
	}

	@Test
	public void unknownCardShowsPanelForASecond() throws Exception {
		MainActivity a = Kiosk.start();
		a.onDataReceived("424242\r\n".getBytes(), 8);
		Kiosk.waitFor("panel", () -> a.findViewById(R.id.stufri).getVisibility() == View.VISIBLE);
		assertEquals("", savedSwipes());
		Kiosk.waitFor("panel hides", () -> a.findViewById(R.id.stufri).getVisibility() == View.INVISIBLE);
	}

	@Test
	public void testSwipeSavesFixedPupilWithPhotoAndTone() throws Exception {
		offline();
		MainActivity a = Kiosk.start();
		a.findViewById(R.id.cssk).performClick();
		assertEquals("test student", text(a, R.id.xm));
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) field(a, "myMediaPlayer")).getState());
		assertEquals("7468354,733," + photos() + ";", savedSwipes());
	}

	@Test
	public void savedSwipesScreenListsUnsentRows() throws Exception {
		offline();
		MainActivity a = Kiosk.start();
		a.findViewById(R.id.cssk).performClick();
		a.findViewById(R.id.sj).performClick();
		Intent intent = shadowOf(a).getNextStartedActivity();
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		ListView rows = list.getListView();
		assertEquals(1, rows.getAdapter().getCount());
		assertTrue(rows.getAdapter().getItem(0).toString().matches("7468354 +\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
	}

	@Test
	public void screenControls() throws Exception {
		MainActivity a = Kiosk.start();
		a.findViewById(R.id.xgurl).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.szlj).getVisibility());
		a.findViewById(R.id.qingniao).performClick();
		assertEquals(MainActivity.Url_qingniao, Kiosk.prefs().getString("url", null));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.szlj).getVisibility());
		a.findViewById(R.id.menut).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.llrl).getVisibility());
		a.findViewById(R.id.menut).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.llrl).getVisibility());
		a.findViewById(R.id.cloes_web).performClick();
		assertEquals(View.INVISIBLE, a.findViewById(R.id.webbed).getVisibility());
		a.findViewById(R.id.slide).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.webbed).getVisibility());
	}

	@Test
	public void touchFocusesCameraWithFlashAuto() throws Exception {
		MainActivity a = Kiosk.start();
		a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		Camera camera = (Camera) field(a, "camera");
		assertTrue(shadowOf(camera).hasRequestedAutoFocus());
		shadowOf(camera).invokeAutoFocusCallback(true, camera);
		assertEquals("auto", camera.getParameters().getFlashMode());
	}

	@Test
	public void surfaceChangingAgainKeepsOneCamera() throws Exception {
		MainActivity a = Kiosk.start();
		Camera first = (Camera) field(a, "camera");
		ShadowSurfaceView.FakeSurfaceHolder holder = Kiosk.surface(a);
		for (SurfaceHolder.Callback cb : holder.getCallbacks()) {
			cb.surfaceChanged(holder, 0, 640, 480);
		}
		assertTrue(field(a, "camera") == first || shadowOf(first).isReleased());
	}

	@Test
	public void tipPopupChoiceStoresOnoff() throws Exception {
		MainActivity a = Kiosk.start();
		a.showTipPopup();
		ListView list = ((RelativeLayout) field(a, "layout")).findViewById(R.id.lv_dialog);
		assertEquals("开启", list.getAdapter().getItem(1));
		list.performItemClick(null, 1, 1);
		assertEquals(0, a.getSharedPreferences("issetValueXml", Context.MODE_PRIVATE).getInt("onoff", -1));
	}

	@Test
	public void finishedSystemDownloadOpensInstaller() throws Exception {
		MainActivity a = Kiosk.start();
		a.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		Kiosk.waitFor("installer", () -> shadowOf(a).peekNextStartedActivity() != null);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals("file:///sdcard/newM3.apk", i.getDataString());
		assertEquals("application/vnd.android.package-archive", i.getType());
	}

	@Test
	public void crashIsLoggedThenHandedOn() throws Exception {
		assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
		Map<Thread, Throwable> handedOn = new ConcurrentHashMap<>();
		Thread.setDefaultUncaughtExceptionHandler(handedOn::put);
		CrashHandler.getInstance().init(RuntimeEnvironment.getApplication());
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		thread.start();
		thread.join();
		assertEquals("boom", handedOn.get(thread).getMessage());
		String logs = "";
		for (File log : new File(Environment.getExternalStorageDirectory(), "crash").listFiles()) {
			logs += new String(Files.readAllBytes(log.toPath()), "UTF-8");
		}
		assertTrue(logs.contains("IllegalStateException: boom"));
	}
}
