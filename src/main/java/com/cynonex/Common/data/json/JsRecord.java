/*
 * Single item bean with only String fields, covering song name, singer, ids, flow id, score and
 * media fields; isgrand and isGrand are two distinct fields that never share a value.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsRecord implements JsonBean{
	// id
	public String id;
	// 歌名
	public String songname;
	// 歌手
	public String singername;
	public String p;
	public String g;
	// 正版标识
	public String isgrand;
	public String isGrand;
	public String type;
	public String kp;
	public String jp;
	public String fullUrl;
	//歌曲flowid
	public String flow_id;
	public String songid;
	public String songstername;
	public String scores;
	public String online;
	public String fid;
	public String media_type;
	public String media_type_name;
	public String name;
	public String store;
	public String sharecode;
	public String s;

}
