package com.example.m3kaoqin;

/** 一条等待上传的刷卡记录。 */
public class PersonData {
	public int id;
	public String picturePath;
	public String icNumber;
	public String icDateTime;
	public String memberUid;
	public String type;
}
