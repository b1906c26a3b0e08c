package com.example.m3kaoqin;

import android.os.Environment;

import java.io.File;

public class SDcard {

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/** 文件夹不存在时建好，返回它的路径。 */
	public static String isExist(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public static boolean delFile(String path) {
		return new File(path).delete();
	}
}
