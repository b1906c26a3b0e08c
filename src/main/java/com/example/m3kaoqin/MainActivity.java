/*
 * Runs a full-screen attendance kiosk. Card numbers read from the serial port are looked up in a
 * local SQLite user table, and each match triggers a camera photo plus a spoken or recorded
 * greeting; the photo path, card number and time are then queued as a row in the notup table. A
 * background everyMinute thread keeps copying notup rows into the synchronized list lpd, and
 * runEngine uploads them one at a time, deleting each row and photo once the server accepts it.
 * Login and roster sync run as HTTP calls on worker threads and reach the UI only through Mess and
 * the handler hand. Credentials and school details live in the UserInfo preferences, and the
 * visibility of stufir gates card reads. Startup also checks for a newer APK, offers to download
 * it, and opens the installer when a download completes.
 */
package com.example.m3kaoqin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SerialPortActivity, which delivers raw reader bytes through onDataReceived; every view
 * update from worker threads goes through Mess so it runs on the UI thread.
 */
@SuppressLint("NewApi")
public class MainActivity extends SerialPortActivity {

	public static String Url_fuxiao = "campus-a.example";
	public static String Url_qingniao = "campus-b.example";
	public String mainUrl;
	private SharedPreferences sp;
	private static final String TAG = "MainActivity";
	private SurfaceView surfaceView;
	private ImageView picture;
	private Camera camera;
	public TextView bugxx;
	private LinearLayout szlj;
	private Button fx;
	private Button qn;
	public TextView cssk;
	private ListView listView;
	private RelativeLayout layout;
	/**
	 * Sent as the L query value in the update check, so the server can decide whether a newer
	 * package exists for this level.
	 */
	private int lv = 16;
	/**
	 * Labels for the list built in showTipPopup; the click handler ignores which label was picked.
	 */
	private String[] title = { "自动", "开启", "关闭" };
	private boolean readycamera = false;
	public static Bitmap prviewImageBitMap;
	private CompleteReceiver completeReceiver;
	private LinearLayout lltck;
	private TextView lltcktv;
	private List<saves> lsave = new ArrayList<saves>();
	private AudioManager mAudioManager;
	/**
	 * Ringer mode read once in onCreate and re-applied in TakePictureCallback after each shot.
	 */
	private int ringMode;
	private MediaPlayer myMediaPlayer;
	private int xb = 0;
	private AssetManager am;
	private TextView riqi;
	private TextView tiaomu;
	private TextView tvsn;
	private TextView school_about;
	private TextView school_news_body;
	private IntentFilter intentFilter;
	/**
	 * Static so the download receiver can test it, and shared by the UI thread, the upload thread
	 * and the sync thread; it is only assigned in onCreate.
	 */
	public static DbHelper dbh;
	/**
	 * Single UI-thread sink for Mess: 1 toasts, 2 refreshes the clock and pending count, 5 and 8
	 * clear the student labels, 6 hides the offline banner, 7 toasts and reloads the school texts,
	 * and 9 shows the stufir panel; any other code is ignored.
	 */
	private Handler hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Toast.makeText(MainActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
				break;
			case 2:
				DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				String s = sdf.format(new Date());
				riqi.setText(s);
				// Online, the pending count is lpd's size, which everyMinute only refills from
				// notup when lpd is empty, so it can lag the table. Offline, the count comes from
				// walking every notup row.
				if (isNetworkConnected()) {
					tiaomu.setText("还有" + lpd.size() + "条尚未上传");
				} else {
					// The label is only updated when at least one row exists, so after the last
					// row is uploaded offline the old count stays on screen.
					int shu = 0;
					SQLiteDatabase db = dbh.getWritableDatabase();
					Cursor cs = db
							.query("notup", null, null, null, null, null, null);
					if (cs.moveToFirst()) {
						// 循环游标，如果不为空
						do {
							shu++;
						} while (cs.moveToNext()); // 游标下移
						tiaomu.setText("还有" + shu + "条尚未上传");
					}
					cs.close();
				}

				// Starting timeRunn posts code 2 again at once, so the clock and the count are
				// refreshed continuously rather than on a fixed interval.
				new Thread(timeRunn).start();

				break;
			case 5:
				kh.setText("");
				bj.setText("");
				xm.setText("");
				break;
			case 6:
				lltck.setVisibility(View.GONE);
				break;
			// Sent after a successful login; tvsn is null-checked because the label is looked up
			// in onCreate, after autoLogin's thread may already have been created.
			case 7:
				Toast.makeText(MainActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
                if(tvsn!= null){
				  tvsn.setText(sp.getString("Company_Name", ""));

                    school_about.setText(sp.getString("Aboutus", ""));
                    school_news_body.setText(sp.getString("Company_Desc", ""));
                }
				break;
			// Clears the last swipe. Hiding stufir here is what lets onDataReceived accept the
			// next card.
			case 8:

                kh.setText("");
                bj.setText("");
                xm.setText("");
                picture.setImageBitmap(null);
                stufir.setVisibility(View.INVISIBLE);
                hc.setVisibility(View.INVISIBLE);
				break;
			// Posted one second after a photo is saved; once stufir is visible, onDataReceived
			// ignores further reads until everyMinute hides it again.
			case 9:
					stufir.setVisibility(View.VISIBLE);
                hc.setVisibility(View.VISIBLE);
			}
			super.handleMessage(msg);
		}
	};
	/**
	 * Member_Uid of the last card matched in onDataReceived; saveData records it with the photo.
	 */
	private String uid = "";
	public static Bitmap getPrviewImageBitMap() {
		return prviewImageBitMap;
	}

	TextView kh;
	TextView bj;
	TextView xm;
	TextView nl;

	TextView kht;
	TextView bjt;
	TextView xmt;
	TextView nlt;
	private ImageView hc;
	private LinearLayout stufir;
	private LinearLayout stufirt;
	/**
	 * Update check run once from onCreate. A non-empty result.url deletes any earlier newM3.apk
	 * and sends what 1 to handler to offer the download. An empty url sends what 0, which handler
	 * shows as a toast. Non-200 replies and exceptions are silent.
	 */
	Runnable DonRunn = new Runnable() {
		@Override
		public void run() {
			try {
				HttpClient httpClient = new DefaultHttpClient();
				String hpurl = "http://updates.example/pad/book/robotkq?L="
						+ lv;
				HttpPost httpPost = new HttpPost(hpurl);
				HttpParams par = httpPost.getParams();
				HttpConnectionParams.setConnectionTimeout(par, 10000);
				HttpConnectionParams.setSoTimeout(par, 10000);
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 请求成功
					String result = EntityUtils.toString(httpResponse
							.getEntity());// 获得返回的字符串
					result = result.replaceAll("\r", "");
					JSONObject jsonobject = new JSONObject(result);
					JSONObject jsonResult = jsonobject.getJSONObject("result");
					String url = jsonResult.optString("url");
					// optString returns "" when result has no url, so a missing key is treated the
					// same as being up to date.
					if (!url.equals("")) {
						File f = new File(Environment
								.getExternalStorageDirectory()
								+ "/newM3.apk");
						if (f.exists()) {
							f.delete();
						}
						Message msg = new Message();
						msg.what = 1;
						msg.obj = url;
						handler.sendMessage(msg);
					} else {
						Message msg = new Message();
						msg.obj = "目前已是最新版本";
						handler.sendMessage(msg);
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Handles update-check results only. What 1 carries the download URL and opens a confirm
	 * dialog; any other code just toasts msg.obj.
	 */
	Handler handler = new Handler() {
		public void handleMessage(final Message msg) {
			final String upUrl = msg.obj.toString();
			if (msg.what == 1) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(
						MainActivity.this);
				dialog.setTitle("检测到新版本是否更新?");
				dialog.setPositiveButton("更新",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialogInterface,
									int which) {
								// The download task writes to the same external-storage path that
								// CompleteReceiver later hands to the installer.
								ProgressDialog mProgressDialog = new ProgressDialog(
										MainActivity.this);
								mProgressDialog.setMessage("正在下载，请稍后。");
								mProgressDialog.setIndeterminate(true);
								mProgressDialog
										.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

								mProgressDialog.setCancelable(true);
								final DownloadTask downloadTask = new DownloadTask(
										MainActivity.this, mProgressDialog,
										Environment
												.getExternalStorageDirectory()
												+ "/newM3.apk");
								downloadTask.execute(upUrl);

								// Setting cancelable to false after execute means the back key
								// cannot dismiss the progress dialog. The cancel listener is only
								// reached if the dialog is cancelled programmatically.
								mProgressDialog.setCancelable(false);
								mProgressDialog
										.setOnCancelListener(new OnCancelListener() {

											@Override
											public void onCancel(
													DialogInterface dialog) {
												downloadTask.cancel(true);
											}
										});
							}
						});
				dialog.show();
			} else {
				// 直接提示信息
				Toast.makeText(MainActivity.this, msg.obj.toString(),
						Toast.LENGTH_SHORT).show();
			}
		}
	};
	/**
	 * Only posts code 2 to hand; hand starts this runnable again after each refresh, keeping the
	 * clock loop alive.
	 */
	Runnable timeRunn = new Runnable() {

		@Override
		public void run() {
			Mess(2, "");
		}
	};

	/**
	 * Window flags must be set before setContentView, and initView must run before the listeners
	 * that use fx, qn and szlj are attached.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main_new);
		picture = (ImageView) this.findViewById(R.id.picture);
		WebView wv = (WebView) findViewById(R.id.banner);
		Toast.makeText(this, "欢迎", Toast.LENGTH_SHORT).show();
		// Offline start shows a banner and loads a bundled page into the WebView; a worker thread
		// hides the banner after six seconds with code 6.
		if (!isNetworkConnected()) {

			lltck = (LinearLayout) findViewById(R.id.tanchukuang);
			lltcktv = (TextView) findViewById(R.id.tanchukuangTv);
			lltcktv.setText("网络未连接");
			lltck.setVisibility(View.VISIBLE);
			wv.loadUrl("file:///android_asset/movie.htm");
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Mess(6, "");
				}
			}).start();
		}

		bugxx = (TextView) findViewById(R.id.debugxx);
		initView();
		mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// Saves the current ringer mode so TakePictureCallback can restore it after each picture.
		setRingMode(mAudioManager.getRingerMode());
		myMediaPlayer = new MediaPlayer();
		am = this.getAssets();

		riqi = (TextView) findViewById(R.id.riqi);
		tiaomu = (TextView) findViewById(R.id.tiaomu);
		// Starts the clock refresh loop through hand (code 2); see the handler for why it keeps
		// repeating.
		new Thread(timeRunn).start();
		kh = (TextView) findViewById(R.id.kh);
		bj = (TextView) findViewById(R.id.bj);
		xm = (TextView) findViewById(R.id.xm);
		nl = (TextView) findViewById(R.id.nl);
		hc = (ImageView) findViewById(R.id.hc);
		stufir = (LinearLayout) this.findViewById(R.id.stufri);

		kht = (TextView) findViewById(R.id.kht);
		bjt = (TextView) findViewById(R.id.bjt);
		xmt = (TextView) findViewById(R.id.xmt);
		nlt = (TextView) findViewById(R.id.nlt);
		stufirt = (LinearLayout) this.findViewById(R.id.stufrit);
		// 加载webview(banner),start-------------------------------------------
		wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
		wv.getSettings().setJavaScriptEnabled(true);
		// Returning true after loadUrl keeps every link inside the banner WebView instead of
		// handing it to another app.
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// 加载webview(banner),end---------------------------------------------
		sp = this.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
		// Opens UserList.db at schema version 3; the user and notup tables used below come from
		// DbHelper.
		dbh = new DbHelper(this, "UserList.db", null, 3);
		tvsn = (TextView) findViewById(R.id.school_name);
		tvsn.setText(sp.getString("Company_Name", ""));
		school_about = (TextView) findViewById(R.id.school_about);
		school_about.setText(sp.getString("Aboutus", ""));
		school_news_body = (TextView) findViewById(R.id.school_news_body);
		school_news_body.setText(sp.getString("Company_Desc", ""));
		String advmu = sp.getString("Member_Uid", "");
		final TextView xgurl = (TextView) findViewById(R.id.xgurl);
		// Falls back to the first host when no "url" preference has been stored yet.
		mainUrl = sp.getString("url", Url_fuxiao);
		xgurl.setText("");
		// The banner ad page is only requested when a network is present, and it is keyed by the
		// stored Member_Uid.
		if (isNetworkConnected()) {
			wv.loadUrl("http://" + mainUrl + "/admin/adv/advplay/?cid=" + advmu);
		}
		// autoLogin is a no-op without stored credentials. synData then syncs immediately if a
		// Member_Uid is already stored; otherwise it asks the user to log in.
		autoLogin();
		synData();
		TextView cl = (TextView) findViewById(R.id.cl);
		// Opens a login dialog; pressing the login button hands the typed name and password to
		// onlineKey, which stores them only if the server accepts them.
		cl.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
                LayoutInflater factory = LayoutInflater
						.from(getApplicationContext());
				final View lgview = factory.inflate(R.layout.login, null);
				final EditText username = (EditText) lgview
						.findViewById(R.id.txt_username);
				final EditText password = (EditText) lgview
						.findViewById(R.id.txt_password);

				AlertDialog.Builder ad = new AlertDialog.Builder(
						MainActivity.this);
				ad.setView(lgview);
				ad.setTitle("账号登陆");
                final AlertDialog selfdialog = ad.create();
				selfdialog.setButton("登陆",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								onlineKey(username.getText().toString(),
										password.getText().toString());
							}
						});
				selfdialog.setButton2("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								selfdialog.cancel();
							}
						});
				selfdialog.show();
			}

		});
		// Manual roster resync with the stored Member_Uid.
		TextView tb = (TextView) findViewById(R.id.tb);
		tb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				synData();
			}
		});
		TextView sj = (TextView) findViewById(R.id.sj);
		sj.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, ListActivity.class);
				startActivity(intent);
			}
		});

		// Toggles the host picker panel szlj between visible and invisible.
		xgurl.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (szlj.getVisibility() == View.INVISIBLE) {
					szlj.setVisibility(View.VISIBLE);
				} else {
					szlj.setVisibility(View.INVISIBLE);
				}
			}
		});

		ImageView iv = (ImageView) this.findViewById(R.id.menut);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout llrl = (LinearLayout) MainActivity.this
						.findViewById(R.id.llrl);
				if (llrl.getVisibility() == View.INVISIBLE) {
					llrl.setVisibility(View.VISIBLE);
				} else {
					llrl.setVisibility(View.INVISIBLE);
				}
			}
		});
		// Picks the first host. It is persisted for the next start and applied to mainUrl at once,
		// so later requests use it without a restart.
		fx.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor editor = sp.edit();
				editor.putString("url", Url_fuxiao);
				editor.commit();			
				mainUrl = Url_fuxiao;
				 szlj.setVisibility(View.INVISIBLE);
				 xgurl.setText(""); 
			}
		});
		qn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Editor editor = sp.edit();
				editor.putString("url", Url_qingniao);
				editor.commit();			
				mainUrl = Url_qingniao;
				 szlj.setVisibility(View.INVISIBLE);
				 xgurl.setText("");
			}
		});

		// Runs a full swipe with fixed sample values: it sets uid and the labels, plays a random
		// clip, and takes a picture, which goes through the normal save and queue path.
		cssk = (TextView) this.findViewById(R.id.cssk);
		cssk.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				uid = "733";
				kh.setText("7468354");
				bj.setText("beast bone");
				xm.setText("test student");
				try {
					Random randomXb = new Random();
					int number = randomXb.nextInt(3);
					// nextInt(3) yields 0, 1 or 2, so one of the assets 0.mp3, 1.mp3 or 2.mp3 is
					// played.
					AssetFileDescriptor afd = am.openFd(number + ".mp3");
					if (afd != null) {
						PlayMusic(afd);
						afd.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				hc.setVisibility(View.VISIBLE);
                Camera.Parameters parameters = camera.getParameters();
                parameters.setFlashMode("auto");
                camera.setParameters(parameters);
				// The shutter callback vibrates; TakePictureCallback rotates, shows and saves the
				// JPEG.
				camera.takePicture(sc, null, new TakePictureCallback());
			}

		});
		final RelativeLayout webBed = (RelativeLayout) this.findViewById(R.id.webbed);
		ImageView cloesWeb = (ImageView) findViewById(R.id.cloes_web);
		cloesWeb.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webBed.setVisibility(View.INVISIBLE);
			}
		});

		ImageView slide = (ImageView) findViewById(R.id.slide);
		slide.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				webBed.setVisibility(View.VISIBLE);
			}
		});

		// Runs the update check once per activity creation.
		new Thread(DonRunn).start();
		// Registered here and unregistered in onDestroy, so installer launches only happen while
		// this activity exists.
		completeReceiver = new CompleteReceiver();
		registerReceiver(completeReceiver, new IntentFilter(
				DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		// Starts the background loop that clears the display and feeds queued records to
		// runEngine.
		new everyMinute().start();

	}

	/**
	 * Background loop that runs until the activity is destroyed. Each pass waits about one second
	 * and clears the display if stufir is showing. It then waits two more seconds and, when online
	 * with lpd empty, copies every notup row into lpd and starts runEngine.
	 */
	public class everyMinute extends Thread {
		public void run() {
			while (!isDestroyed()) {
				// visibility is read from a worker thread; the change itself is made on the UI
				// thread through Mess(8).
				if (stufir.getVisibility() == View.VISIBLE) {
					try {
						Thread.sleep(1000);
						Mess(8, "");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(2000);
					if (isNetworkConnected()) {
						// Refilling only when lpd is empty keeps rows from being queued twice
						// while an upload batch is still in progress.
						if (lpd.size() == 0) {
							SQLiteDatabase db = dbh.getWritableDatabase();
							Cursor cs = db.query("notup", null, null, null,
									null, null, null);
							if (cs.moveToFirst()) {
								// 循环游标，如果不为空
								do {
									// uploadData only wraps each row in a PersonData and appends
									// it to lpd; nothing is sent here.
									uploadData(
											cs.getInt(cs.getColumnIndex("id")),
											cs.getString(cs
													.getColumnIndex("picData")),
											cs.getString(cs
													.getColumnIndex("icNumber")),
											cs.getString(cs
													.getColumnIndex("icDateTime")),
											cs.getString(cs
													.getColumnIndex("memberUid")),
											cs.getInt(cs.getColumnIndex("Usertype")));
								} while (cs.moveToNext()); // 游标下移
							}
							if (lpd.size() > 0) {
								runEngine();
							}
							cs.close();
						}
					} else {
						// Going offline drops the in-memory queue; the rows stay in notup and are
						// reloaded when the network returns.
						lpd.clear();
						Log.d("all", "off line :" + lpd.size());
					}
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Vibrates for 100 ms as each picture is taken, giving feedback at the moment of the swipe.
	 */
	Camera.ShutterCallback sc = new Camera.ShutterCallback() {

		@Override
		public void onShutter() {
			Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
			vibrator.vibrate(100);
		}
	};


    @Override
	protected void onDestroy() {

		super.onDestroy();
		unregisterReceiver(completeReceiver);
	}

	/**
	 * Fires for any DownloadManager completion with a positive id and opens the package installer
	 * on newM3.apk; the download id is not matched against a specific request.
	 */
	class CompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// open the installer for the downloaded package once a download completes
			long completeDownloadId = intent.getLongExtra(
					DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			if (dbh != null && completeDownloadId > 0) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(
						Uri.parse("file:///sdcard/newM3.apk"),
						"application/vnd.android.package-archive");

				startActivity(i);
			}

		}
	}

	/**
	 * Syncs only when a Member_Uid is stored; otherwise it shows a please-log-in toast.
	 */
	private void synData() {
		String mu = sp.getString("Member_Uid", null);
		if (mu != null) {
			onLineSyn(mu);
		} else {
			Toast.makeText(this, "请先登录", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Replaces the whole local user table with the server roster for this member. Teachers are
	 * stored with Usertype 1 and students with Usertype 2, each with name, card, class and Uid.
	 * Failures are written to a new timestamped log file under /sdcard/Test/.
	 */
	private void onLineSyn(final String mu) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpClient httpClient = new DefaultHttpClient();
				String hpurl = "http://"
						+ mainUrl
						+ "/api/studentgetall/getStudentUser/?memberUid=" + mu;
				HttpPost httpPost = new HttpPost(hpurl);
				try {
					HttpParams par = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(par, 10000);
					HttpConnectionParams.setSoTimeout(par, 10000);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 请求成功
						String result = EntityUtils.toString(httpResponse
								.getEntity());// 获得返回的字符串
						result = result.replaceAll("\r", "");
						JSONObject jsonObject = new JSONObject(result);
						// An empty JSON object counts as a failed sync, and the existing table is
						// left intact. A missing teacher or student array throws before the
						// delete, so the table is also kept in that case.
						if (jsonObject.length() > 0) {
							JSONArray jsonteacher = jsonObject
									.getJSONArray("teacher");
							JSONArray jsonstudent = jsonObject
									.getJSONArray("student");
							SQLiteDatabase db = dbh.getWritableDatabase();
							// The delete and the inserts are not wrapped in a transaction, so a
							// JSON error part way through leaves a partial roster.
							db.delete("user", null, null);
							// 创建ContentValues对象
							ContentValues cv = new ContentValues();
							// 向ContentValues中存入键值对
							for (int i = 0; i < jsonteacher.length(); i++) {
								JSONObject jo = new JSONObject(jsonteacher.get(
										i).toString());
								cv.put("Name", jo.getString("Member_Real_Name"));
								cv.put("Card", jo.getString("Member_Ic_Number"));
								cv.put("Class",jo.getString("Class_Name"));
								cv.put("Uid",jo.getString("Member_Uid"));
								// One ContentValues is reused; every key is put again on each
								// pass, so no value carries over from the previous person.
								cv.put("Usertype", 1);
								db.insert("user", null, cv);
							}
							for (int i = 0; i < jsonstudent.length(); i++) {
								JSONObject jo = new JSONObject(jsonstudent
										.get(i).toString());
								cv.put("Name", jo.getString("Member_Real_Name"));
								cv.put("Card", jo.getString("Member_Ic_Number"));
								cv.put("Class",jo.getString("Class_Name"));
								cv.put("Uid",jo.getString("Member_Uid"));
								cv.put("Usertype", 2);
								// 插入表中
								db.insert("user", null, cv);
							}
							cv.clear();
							Mess(1, "同步完成");
						} else {
							Mess(1, "同步失败");
						}
					}
				} catch (ClientProtocolException e) {
					// The file name is the current millisecond time plus "log.txt", so each
					// failure creates its own file.
					e.printStackTrace();
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date()
							.getTime() + "log.txt");
				} catch (IOException e) {
					e.printStackTrace();
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date()
							.getTime() + "log.txt");
				} catch (JSONException e) {
					e.printStackTrace();
					writeTxtToFile(e.getMessage(), "/sdcard/Test/", new Date()
							.getTime() + "log.txt");
				}
			}
		}).start();
	}

	/**
	 * Returns true whenever an active network exists; it does not check whether that network is
	 * actually connected.
	 */
	private boolean isNetworkConnected() {
		boolean bool = false;
		ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connMgr.getActiveNetworkInfo();
		if (info != null) {
			bool = true;
		}
		return bool;
	}

	/**
	 * Replays the stored credentials through onlineKey. If they are rejected, onlineKey's error
	 * branch wipes them.
	 */
	private void autoLogin() {
		String lUserName = sp.getString("UserName", null);
		String lPassWord = sp.getString("Password", null);
		if (lUserName != null && lPassWord != null) {
			onlineKey(lUserName, lPassWord);
		}
	}

	/**
	 * Logs in on a worker thread with URL-encoded credentials. When the reply has no error field,
	 * it stores the credentials and the school details, refreshes the labels with code 7, and
	 * starts a roster sync. When error is set, it toasts the status and calls removeFile. Any
	 * exception toasts a login-failed message.
	 */
	private void onlineKey(final String oUserName, final String oPassword) {

		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpClient httpClient = new DefaultHttpClient();
					String hpurl = "http://"
							+ mainUrl
							+ "/api/studentgetall/schoolLogin/?LoginName="
							+ URLEncoder.encode(oUserName, "UTF-8") + "&pwd="
							+ URLEncoder.encode(oPassword, "UTF-8");
					HttpPost httpPost = new HttpPost(hpurl);
					HttpParams par = httpPost.getParams();
					HttpConnectionParams.setConnectionTimeout(par, 10000);
					HttpConnectionParams.setSoTimeout(par, 10000);
					HttpResponse httpResponse = httpClient.execute(httpPost);
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 请求成功
						String result = EntityUtils.toString(httpResponse
								.getEntity());// 获得返回的字符串
						result = result.replaceAll("\r", "");
						JSONObject jsonObject = new JSONObject(result);
						String er = jsonObject.optString("error");
						// optString gives "" when error is absent, so only a reply without an
						// error field counts as success.
						if ("".equals(er)) {
							String mu = jsonObject.getString("Member_Uid");
							String cu = jsonObject.getString("Company_Uid");
							String cn = jsonObject.getString("Company_Name");
							String cd = jsonObject.getString("Company_Desc");
							String Aboutus = jsonObject.getString("Aboutus");
							Editor editor = sp.edit();
							editor.putString("UserName", oUserName);
							editor.putString("Password", oPassword);
							editor.putString("Member_Uid", mu);
							editor.putString("Company_Uid", cu);
							editor.putString("Company_Name", cn);
							editor.putString("Company_Desc", cd);
							editor.putString("Aboutus", Aboutus);
							editor.commit();
							Mess(7, "登录成功");

							synData();
						} else {
							Mess(1, jsonObject.getString("status"));
							removeFile();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Mess(1, "登录失败");
				}
			}
		}).start();
		// Runs right after the thread starts, so it shows the name stored before this login; the
		// new name arrives later through code 7.
		tvsn.setText(sp.getString("Company_Name", ""));
	}

	/**
	 * Wraps a code and a text into a Message for hand; safe to call from any thread because hand
	 * was created on the UI thread.
	 */
	private void Mess(int what, String obj) {
		Message message = new Message();
		message.what = what;
		message.obj = obj;
		hand.sendMessage(message);
	}

	/**
	 * Clears the stored login and company fields. Company_Desc and Aboutus are not cleared, so the
	 * old texts still show on the next start.
	 */
	private void removeFile() {
		Editor editor = sp.edit();
		editor.putString("UserName", null);
		editor.putString("Password", null);
		editor.putString("Member_Uid", null);
		editor.putString("Company_Uid", null);
		editor.putString("Company_Name", null);
		editor.commit();
	}

	/**
	 * Hooks the camera surface to SurfaceCallback, which opens and releases the camera. It also
	 * finds the host picker views and labels the two buttons with the host names.
	 */
	private void initView() {
		surfaceView = (SurfaceView) this.findViewById(R.id.surfaceView);
		// getWidth and getHeight are read before layout here, so both can still be 0 at this
		// point.
		surfaceView.getHolder().setFixedSize(surfaceView.getWidth(),
				surfaceView.getHeight());
		surfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		surfaceView.getHolder().addCallback(new SurfaceCallback());
		szlj = (LinearLayout) findViewById(R.id.szlj);
		fx = (Button) findViewById(R.id.fuxiao);
		qn = (Button) findViewById(R.id.qingniao);
		fx.setText(Url_fuxiao);
		qn.setText(Url_qingniao);
	}

	/**
	 * A tap anywhere starts autofocus and sets the flash to auto once focus succeeds. camera is
	 * only non-null after surfaceChanged has run.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			camera.autoFocus(new Camera.AutoFocusCallback() {// 自动对焦。
						public void onAutoFocus(boolean success, Camera camera) {
							if (success) {
								Camera.Parameters parameters = camera
										.getParameters();
								parameters.setFlashMode("auto");
								camera.setParameters(parameters);
							}
						}
					});
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Builds a list view over title whose click stores onoff = 0 in the issetValueXml preferences,
	 * whatever item is chosen; the layout is inflated but never attached here.
	 */
	public void showTipPopup() {
		layout = (RelativeLayout) LayoutInflater.from(this).inflate(
				R.layout.bubble_dialog, null);
		listView = (ListView) layout.findViewById(R.id.lv_dialog);
		ArrayAdapter adapter = new ArrayAdapter(MainActivity.this,
				R.layout.bubble_text, R.id.tv_text, title);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				SharedPreferences sharedPreferences = getSharedPreferences(
						"issetValueXml", MODE_PRIVATE);
				Editor mEditor = sharedPreferences.edit();
				mEditor.putInt("onoff", 0);
				mEditor.commit();
			}
		});
	}

	public int getRingMode() {
		return ringMode;
	}

	public void setRingMode(int ringMode) {
		this.ringMode = ringMode;
	}

	/**
	 * Receives the JPEG for each swipe. It restores the saved ringer mode, rotates the image 180
	 * degrees to match the preview orientation, shows it, saves it, and restarts the preview,
	 * which takePicture stops.
	 */
	private final class TakePictureCallback implements Camera.PictureCallback {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			mAudioManager.setRingerMode(getRingMode());
			try {
                Matrix matrix = new Matrix();
                matrix.reset();
                // A 180 degree turn keeps a width x height image the same size, so createBitmap
                // returns 1280x720 for a 1280x720 shot.
                matrix.setRotate(180);
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0,
                        data.length);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                        bitmap.getHeight(), matrix, true);
				picture.setImageBitmap(bitmap);
				String pn = String.valueOf(new Date().getTime());
				saveMyBitmap(bitmap, pn);
				camera.stopPreview();
				camera.startPreview();
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	public static void setPrviewImageBitMap(Bitmap prviewImageBitMap) {
		MainActivity.prviewImageBitMap = prviewImageBitMap;
	}

	/**
	 * Writes the photo as a JPEG at quality 10, named by the millisecond timestamp, under
	 * SignInPhoto. It schedules code 9 one second later, then queues the record with saveData. The
	 * card label and clock label are read at this moment, so they must still hold the swipe's
	 * values.
	 */
	public void saveMyBitmap(Bitmap mBitmap, String bitName) {
		String pp = SDcard.getSDPath() + "/SignInPhoto/";
		pp = SDcard.isExist(pp);
		File f = new File(pp + "/" + bitName + ".jpg");
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		if (fOut != null) {
			mBitmap.compress(Bitmap.CompressFormat.JPEG, 10, fOut);
			try {
				fOut.flush();
				fOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		new Thread() {
			public void run() {
				try {
					Thread.sleep(1000);
					Mess(9, "");
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			};
		}.start();

		// Even if the file could not be opened, the row is still inserted with this path;
		// runEngine then sends an empty picData because the file does not exist.
		saveData(f.getPath(), kh.getText().toString(), riqi.getText()
				.toString(), uid);
	}

	/**
	 * Only builds a PersonData from a notup row and appends it to lpd; runEngine later does the
	 * upload.
	 */
	private void uploadData(int id, String picturePath, String kaohao,
			String riqi, String sjuid, int type) {
		PersonData pd = new PersonData();
		pd.picturePath = picturePath;
		pd.icNumber = kaohao;
		pd.icDateTime = riqi;
		pd.id = id;
		pd.memberUid = sjuid;
		pd.type = String.valueOf(type);
		lpd.add(pd);
	}

	/**
	 * Shared by the everyMinute thread, the upload threads and the UI thread; it is synchronized
	 * per call only, so each size-then-get sequence is not atomic.
	 */
	private List<PersonData> lpd = Collections.synchronizedList(new ArrayList<PersonData>());
	/**
	 * Meant to allow one upload thread at a time; each thread clears it when done and then calls
	 * runEngine again for the next entry.
	 */
	private boolean runStart = false;

	/**
	 * Uploads lpd's first entry on a new thread. It sends the card number, swipe time, member uid,
	 * type and the photo as Base64 PNG form fields. Unless the reply's error is "400", it deletes
	 * the photo file and the notup row. It then removes the entry from lpd and chains to the next
	 * one.
	 */
	private void runEngine() {
		if (runStart == false) {
			final SQLiteDatabase db = dbh.getWritableDatabase();
			// The entry is chosen on the calling thread; lpd must be non-empty, as every caller
			// checks first.
			final PersonData pd = lpd.get(0);
			new Thread() {
				public void run() {
					runStart = true;
					String PictureData = "";
					try {
						if (new File(pd.picturePath).exists()) {
							Bitmap bitmap = BitmapFactory
									.decodeFile(pd.picturePath);
							ByteArrayOutputStream baos = new ByteArrayOutputStream();
							// PNG is lossless, so the quality value 30 has no effect; the JPEG is
							// re-encoded as PNG before Base64.
							bitmap.compress(Bitmap.CompressFormat.PNG, 30, baos);
							byte[] bytes = baos.toByteArray();
							byte[] encode = Base64.encode(bytes,
									Base64.DEFAULT);
							PictureData = new String(encode);
						}
						String uriAPI = "http://" + mainUrl
								+ "/api/studentgetall/getAddCard/";
						HttpPost httpRequest = new HttpPost(uriAPI);
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("icNumber",
								pd.icNumber));
						params.add(new BasicNameValuePair("icDateTime",
								pd.icDateTime));
						params.add(new BasicNameValuePair("memberUid",
								pd.memberUid));
						params.add(new BasicNameValuePair("picData",
								PictureData));
						params.add(new BasicNameValuePair("type", pd.type));
						Log.d(TAG, "loading" + pd.id);
						HttpClient client = new DefaultHttpClient();
						httpRequest.setEntity(new UrlEncodedFormEntity(params,
								HTTP.UTF_8));
						HttpResponse httpResponse = client
								.execute(httpRequest);
						if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
							Log.d(TAG, ""
									+ httpResponse.getStatusLine()
											.getStatusCode());
							String strResult = EntityUtils
									.toString(httpResponse.getEntity());
							JSONObject jsonObject = new JSONObject(strResult);
							String er = jsonObject.optString("error");
							// A reply with error "400", or an entry with no picture path, keeps
							// both the file and the notup row, so everyMinute queues that record
							// again on a later pass.
							if (!"400".equals(er)
									&& (pd.picturePath != null && !pd.picturePath
											.equals(""))) {
								SDcard.delFile(pd.picturePath);
								db.delete("notup", "id = ?",
										new String[] { "" + pd.id });
							}
							Mess(1, "上传完成 id:" + pd.icNumber + ", UID:"
									+ pd.memberUid);
							Mess(4, "刷卡记录以上传");
						} else {
							Mess(1, "刷卡失败");
						}
						// The entry leaves lpd whether or not the upload succeeded. A failed row
						// stays in notup and is reloaded once lpd is empty again.
						lpd.remove(pd);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
						Log.d(TAG, lpd.size() + " < Size");
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						lpd.remove(pd);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						lpd.remove(pd);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (IOException e) {
						e.printStackTrace();
						lpd.remove(pd);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					} catch (JSONException e) {
						e.printStackTrace();
						lpd.remove(pd);
						runStart = false;
						if (lpd.size() > 0) {
							runEngine();
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Usertype of the last matched card (1 teacher, 2 student, as set by onLineSyn); saveData
	 * stores it with the record.
	 */
	private int utype;

	/**
	 * Inserts one pending record into notup. picData holds the file path, not image bytes;
	 * runEngine encodes the file at upload time.
	 */
	private void saveData(String picturePath, String kaohao, String riqi,
			String sjuid) {
		SQLiteDatabase db = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("icNumber", kaohao);
		cv.put("icDateTime", riqi);
		cv.put("memberUid", sjuid);
		cv.put("picData", picturePath);
		cv.put("Usertype", utype);
		// 插入
		db.insert("notup", null, cv);
		cv.clear();
		Mess(4, "刷卡成功");
	}

	/**
	 * Owns the camera's lifetime: it opens the camera lazily when the surface changes and releases
	 * it when the surface is destroyed, so camera is null whenever no preview surface exists.
	 */
	private final class SurfaceCallback implements SurfaceHolder.Callback {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,
				int height) {
			if (camera == null) {
				camera = Camera.open();
			}
			// The preview is turned 180 degrees; TakePictureCallback applies the same rotation to
			// saved pictures.
			camera.setDisplayOrientation(180);
			Camera.Parameters parameters = camera.getParameters();
			List<int[]> range = parameters.getSupportedPreviewFpsRange();
			Log.d(TAG, "range:" + range.size());
			for (int j = 0; j < range.size(); j++) {
				int[] r = range.get(j);
				for (int k = 0; k < r.length; k++) {
					Log.d(TAG, TAG + r[k]);
				}
			}
			// These parameters are not passed to setParameters, so the format change does not
			// reach the camera.
			parameters.setPictureFormat(ImageFormat.JPEG);
			try {
				camera.setPreviewDisplay(surfaceView.getHolder());// 预览显示
				camera.startPreview(); // 开始预览
			} catch (IOException e) {
				Log.e(TAG, e.toString());
			}
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {

		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// 如果camera不为null ,释放摄像头
			if (camera != null) {
				camera.stopPreview();
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}
	}

	/**
	 * Handles each serial-port read on the UI thread, and only while stufir is hidden. Example:
	 * bytes " 0012345\r\n" become "0012345" after replaceBlank and 12345 after parsing, which
	 * matches a Card stored as "12345" or "0012345". Input that is not a number is dropped.
	 */
	@Override
	protected void onDataReceived(final byte[] buffer, final int size) {
		if (stufir.getVisibility() != View.VISIBLE) {
			runOnUiThread(new Runnable() {
				public void run() {
					String sr = new String(buffer, 0, size);
					long iValue;
					try {
						iValue = Long.parseLong(replaceBlank(sr), 10);
					} catch (NumberFormatException e) {
						return;
					}
					if (kh != null) {
						kh.setText(iValue + "");
						kht.setText(iValue + "");
						SQLiteDatabase db = dbh.getWritableDatabase();
						String[] params = new String[1];
						params[0]=iValue+"";
						// Casting Card to INTEGER makes the lookup ignore leading zeros and
						// compare numerically with the parsed card value.
						Cursor cs = db.rawQuery(
								"select * from user where CAST(Card AS INTEGER) = ?", params);
						if (cs.moveToFirst()) {			
							uid = cs.getString(cs.getColumnIndex("Uid"));
							utype = cs.getInt(cs.getColumnIndex("Usertype"));
                            Toast.makeText(MainActivity.this,utype+"",Toast.LENGTH_SHORT).show();
							bj.setText(cs.getString(cs.getColumnIndex("Class")));
							xm.setText(cs.getString(cs.getColumnIndex("Name")));
							// Without a camera, the swipe only toasts a failure and nothing is
							// queued, because saving happens in the picture callback.
							if (camera != null) {
											if (camera.getParameters() != null) {
												Camera.Parameters parameters = camera
														.getParameters();
												parameters
														.setFlashMode("auto");
												camera.setParameters(parameters);
											}
											camera.takePicture(sc, null,
													new TakePictureCallback());
								// Online, the person's name is spoken through the cloud
								// synthesizer; offline, one of three bundled clips is played
								// instead.
								if (isNetworkConnected()) {
									play(cs.getString(cs.getColumnIndex("Name")));
								} else {
									try {
										Random randomXb = new Random();
										int number = randomXb.nextInt(3);
										Log.d("Random", number+"");
										AssetFileDescriptor afd = am.openFd(number
												+ ".mp3");
										if (afd != null) {
											PlayMusic(afd);
											afd.close();
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							} else {
								Mess(1, "刷卡失败");
							}
						} else {
							// An unknown card makes stufir visible, which blocks further reads
							// until everyMinute hides it and clears the labels.
							stufir.setVisibility(View.VISIBLE);
						}
						cs.close();
					}
				}
			});
		}
	}

	/**
	 * Synthesis callbacks are not used; the listener exists only because startSpeaking requires
	 * one.
	 */
	private SynthesizerListener mSynListener = new SynthesizerListener() {
		@Override
		public void onSpeakBegin() {
		}

		@Override
		public void onSpeakProgress(int arg0, int arg1, int arg2) {
		}

		@Override
		public void onSpeakResumed() {
		}

		@Override
		public void onSpeakPaused() {
		}

		@Override
		public void onEvent(int arg0, int arg1, int arg2, Bundle arg3) {
		}

		@Override
		public void onCompleted(SpeechError error) {
		}

		@Override
		public void onBufferProgress(int percent, int beginPos, int endPos,
				String info) {
		}
	};

	/**
	 * Any non-zero init code from the speech SDK is shown as a toast so setup failures are visible
	 * on the kiosk.
	 */
	private InitListener mTtsInitListener = new InitListener() {
		@Override
		public void onInit(int code) {
			Log.d(TAG, "InitListener init() code = " + code);
			if (code != 0) {
				Toast.makeText(MainActivity.this, "code is : " + code,
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Creates a new synthesizer on every call and speaks the welcome phrase around the name, using
	 * the cloud engine with speed 50, volume 80 and pitch 50.
	 */
	private void play(final String msg) {
		String voicer = "vinn";
		SpeechSynthesizer mTts = SpeechSynthesizer.createSynthesizer(this,
				mTtsInitListener);
		mTts.setParameter(SpeechConstant.VOICE_NAME, voicer);
		mTts.setParameter(SpeechConstant.SPEED, "50");
		mTts.setParameter(SpeechConstant.VOLUME, "80");
		mTts.setParameter(SpeechConstant.PITCH, "50");
		mTts.setParameter(SpeechConstant.ENGINE_TYPE, "cloud");
		mTts.startSpeaking("欢迎" + msg + "小朋友", mSynListener);
	}

	/**
	 * Stops and resets the shared player before loading the new clip, so a fresh swipe interrupts
	 * the previous sound. Errors are only printed.
	 */
	private void PlayMusic(AssetFileDescriptor afd) {
		myMediaPlayer.stop();
		try {
			myMediaPlayer.reset();// 重置
			myMediaPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());

			myMediaPlayer.prepare();// 准备播放
			myMediaPlayer.start();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Strips all whitespace from the reader text so that Long.parseLong gets bare digits; a null
	 * input gives "".
	 */
	private String replaceBlank(String str) {
		String dest = "";
		if (str != null) {
			// The \s* branch already matches every whitespace run, including tabs and line breaks,
			// so the other alternatives and the space replace below only repeat it.
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
			dest = dest.replaceAll(" ", "");
		}
		return dest;
	}

	/**
	 * Appends one CRLF-terminated line to filePath + fileName, creating the folder and file first.
	 * It opens a RandomAccessFile in rwd mode, seeks to the current length and writes the line
	 * there. Errors are only logged.
	 */
	public void writeTxtToFile(String strcontent, String filePath,
			String fileName) {
		// 先生成文件夹和文件
		makeFilePath(filePath, fileName);

		String strFilePath = filePath + fileName;
		// 每次写入时，都换行写
		String strContent = strcontent + "\r\n";
		try {
			File file = new File(strFilePath);
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath);
				// makeRootDirectory creates only the last folder level, so mkdirs here covers
				// missing parent folders before createNewFile.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			RandomAccessFile raf = new RandomAccessFile(file, "rwd");
			raf.seek(file.length());
			raf.write(strContent.getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File:" + e);
		}
	}

	// 生成文件
	public File makeFilePath(String filePath, String fileName) {
		// Ensures the folder exists, then creates the file if it is absent. It returns the File
		// even when creation failed; the File is null only if constructing it threw.
		File file = null;
		makeRootDirectory(filePath);
		try {
			file = new File(filePath + fileName);
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return file;
	}

	// 生成文件夹
	public static void makeRootDirectory(String filePath) {
		// Creates only the last folder of filePath with mkdir; it fails quietly if a parent is
		// missing, and exceptions are only logged.
		File file = null;
		try {
			file = new File(filePath);
			if (!file.exists()) {
				file.mkdir();
			}
		} catch (Exception e) {
			Log.i("error:", e + "");
		}
	}
}
