package com.example.m3kaoqin;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

/** 尚未上传的刷卡记录。 */
public class ListActivity extends android.app.ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		List<saves> rows = new ArrayList<saves>();
		Cursor cs = MainActivity.dbh.getReadableDatabase().query("notup",
				new String[] { "icNumber", "icDateTime" }, null, null, null, null, "id");
		while (cs.moveToNext()) {
			rows.add(new saves(cs.getString(0), cs.getString(1)));
		}
		cs.close();
		setListAdapter(new ArrayAdapter<saves>(this,
				android.R.layout.simple_list_item_1, rows));
	}
}
