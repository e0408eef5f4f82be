package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

/**
 * Unlike JsParams, startpos and requestnum are ints here and go out as JSON numbers.
 */
public class JsRequestParamsD324 implements JsonBean{
	// 命令字
	public String cmdid;

	//歌手类别 类型ID
	public String songstertypeid;

	// 索引
	public String letterindex; 
	
	//开始位置
	public int startpos;

	// 请求返回歌曲数目
	public int requestnum;
}
