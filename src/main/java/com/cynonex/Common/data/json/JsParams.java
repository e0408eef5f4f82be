/*
 * Holds request parameters, all as strings: command id, singer number, start position, requested
 * count, search key, search type, language type and a few more.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsParams implements JsonBean{
	//命令字
	public String cmdid;
	
	//歌手编号
	public String songsterid;
	
	//起始排列位置
	public String startpos;
	
	//请求返回歌曲数目
	public String requestnum;
	
	//关键字拼音
	public String key;
	
	//搜索类别
	public String typeid;
	
	public String languagetype;

	public String companyCode;

	public String supportfullsongdb;

	public String tid;
}
