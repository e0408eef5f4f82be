/*
 * Account bean: account name, password, numeric account type, a third-party flag, and a grant type
 * with its code.
 */
package com.cynonex.Common.data.json;

import app.data.json.JsonBean;

public class JsUserAccountInfo implements JsonBean{
	public String account;
	public String password;
	public int accountType;
	public boolean isThirdAccount;
	public String grantType;
	public String grantCode;
}
