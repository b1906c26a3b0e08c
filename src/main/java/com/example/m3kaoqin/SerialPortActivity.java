package com.example.m3kaoqin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 读卡器串口：在自己的线程里打开串口设备（"UserInfo" 里的 serialPort，默认 /dev/ttyS1），
 * 把读到的数据交给 onDataReceived。波特率等由设备自身设定，这里不做配置。
 */
public abstract class SerialPortActivity extends Activity {

	private static final String TAG = "SerialPortActivity";
	private InputStream mInputStream;
	private ReadThread mReadThread;

	private class ReadThread extends Thread {
		private final String path;

		ReadThread(String path) {
			this.path = path;
			setDaemon(true);
		}

		@Override
		public void run() {
			// 设备读到结尾（如 FIFO 的写端关闭）时重新打开，直到 onDestroy 停止
			while (!isInterrupted()) {
				try {
					mInputStream = new FileInputStream(path);
					int size;
					byte[] buffer = new byte[64];
					while (!isInterrupted() && (size = mInputStream.read(buffer)) >= 0) {
						if (size > 0) {
							onDataReceived(buffer, size);
							buffer = new byte[64];
						}
					}
					mInputStream.close();
				} catch (IOException e) {
					Log.e(TAG, "serial port " + path + ": " + e);
					return;
				}
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getSharedPreferences("UserInfo", MODE_PRIVATE).getString(
				"serialPort", "/dev/ttyS1");
		mReadThread = new ReadThread(path);
		mReadThread.start();
	}

	protected abstract void onDataReceived(final byte[] buffer, final int size);

	@Override
	protected void onDestroy() {
		if (mReadThread != null) {
			mReadThread.interrupt();
		}
		try {
			if (mInputStream != null) {
				mInputStream.close();
			}
		} catch (IOException e) {
			Log.e(TAG, e.toString());
		}
		super.onDestroy();
	}
}
