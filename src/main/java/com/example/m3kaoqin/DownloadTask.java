package com.example.m3kaoqin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** 下载新版本安装包到 path，显示进度，完成后打开安装程序。 */
public class DownloadTask extends AsyncTask<String, Integer, String> {

	private final Context context;
	private final ProgressDialog mProgressDialog;
	private final String path;

	public DownloadTask(Context context, ProgressDialog mProgressDialog, String path) {
		this.context = context;
		this.mProgressDialog = mProgressDialog;
		this.path = path;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog.show();
	}

	/** 返回 null 表示下载成功，否则是错误信息。 */
	@Override
	protected String doInBackground(String... urls) {
		File file = new File(path);
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return "HTTP " + connection.getResponseCode();
			}
			int total = connection.getContentLength();
			InputStream input = connection.getInputStream();
			OutputStream output = new FileOutputStream(file);
			byte[] data = new byte[4096];
			long done = 0;
			int count;
			while (!isCancelled() && (count = input.read(data)) != -1) {
				done += count;
				if (total > 0) {
					publishProgress((int) (done * 100 / total));
				}
				output.write(data, 0, count);
			}
			output.close();
			input.close();
			if (isCancelled()) {
				file.delete();
			}
			return null;
		} catch (Exception e) {
			file.delete();
			return e.toString();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setMax(100);
		mProgressDialog.setProgress(progress[0]);
	}

	@Override
	protected void onPostExecute(String error) {
		mProgressDialog.dismiss();
		if (error != null) {
			Toast.makeText(context, "下载失败: " + error, Toast.LENGTH_LONG).show();
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(new File(path)),
				"application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
