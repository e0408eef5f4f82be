/*
 * Singer bean holding an id, a name and a picture address.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsSingerInfo implements JsonBean{
	public String id;
	public String name;
	/// 图片地址
	public String url;
}
