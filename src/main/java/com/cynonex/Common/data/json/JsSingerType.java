/*
 * Singer category bean; its only constructor requires both id and name.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsSingerType implements JsonBean{
	public JsSingerType(String id,String name){
		this.id=id;
		this.name=name;
	}
	public String id;
	public String name;
}
