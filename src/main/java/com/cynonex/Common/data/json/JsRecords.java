/*
 * Record list wrapper: two lists r and record, paging counts kept as strings and a hasmore flag;
 * @SerializedName maps the JSON key return, a Java keyword, onto return1.
 */
package com.cynonex.Common.data.json;

import com.google.gson.annotations.SerializedName;

import app.data.json.JsonBean;

import java.util.ArrayList;

public class JsRecords implements JsonBean{
	//是否是第一页
	public boolean isFirstPage;
	
	//总数
	public String total;
	
	//歌曲
	public ArrayList<JsRecord> r;

	public ArrayList<JsRecord> record;

	public String recordsnum;

	public String startpos;

	public String totalnum;
	public String returnnum;

	@SerializedName("return")
	public String return1;
	public String timestamp;

	public boolean hasmore;
}
