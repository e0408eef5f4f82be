/*
 * Holds a reply body: a return code, two record sets (records and rs), error code and message,
 * command id, category list, start position, resource address, language type, echoed params and a
 * song id list.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

import java.util.ArrayList;
import java.util.Map;

public class JsBody implements JsonBean{
	//信息返回码
	public String r;

	// 1个或多个歌曲信息
	public JsRecords records;

	// 错误码
	public String errorcode;

	// 错误信息
	public String errormessage;

	// 命令字
	public String cmdid;

	// 返回歌手类别
	public ArrayList<Map<String, String>> rankcategory;

	// 开始位置
	public String startpos;

	// 资源地址
	public String resourceurl;

	public String languagetype;

	// 穿过来解析时使用
	public JsParams params;

	// 一键娱乐专用
	public JsRecords rs;

	public ArrayList<JsRecord> songid_list;


}
