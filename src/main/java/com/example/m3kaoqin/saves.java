package com.example.m3kaoqin;

/** 一条保存着的刷卡：卡号和时间，ListActivity 的一行。 */
public class saves {
	public String icNumber;
	public String icDateTime;

	public saves(String icNumber, String icDateTime) {
		this.icNumber = icNumber;
		this.icDateTime = icDateTime;
	}

	@Override
	public String toString() {
		return icNumber + "    " + icDateTime;
	}
}
