package com.example.m3kaoqin;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/** 本地库：user 是同步来的名单（Usertype 1 老师，2 学生），notup 是尚未上传的刷卡记录。 */
public class DbHelper extends SQLiteOpenHelper {

	public DbHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table user(Name text, Card text, Class text, Uid text, Usertype integer)");
		db.execSQL("create table notup(id integer primary key autoincrement, icNumber text,"
				+ " icDateTime text, memberUid text, picData text, Usertype integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists user");
		db.execSQL("drop table if exists notup");
		onCreate(db);
	}
}
