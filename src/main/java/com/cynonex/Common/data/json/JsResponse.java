/*
 * Holds an error code and message; JsUserModifyAvatar extends it with avatar_url.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsResponse implements JsonBean{
	//错误码
	public String errorcode;
	
	//错误信息
	public String errormessage;

}
