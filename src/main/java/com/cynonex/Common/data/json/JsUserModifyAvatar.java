/*
 * Avatar change reply: the inherited error code and message plus avatar_url.
 */
package com.cynonex.Common.data.json;

public class JsUserModifyAvatar extends JsResponse{
	public String avatar_url;
}
