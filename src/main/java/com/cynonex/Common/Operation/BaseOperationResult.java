/*
 * Holds a server error code and message, an inner code that defaults to null, a has-data flag and
 * a timestamp.
 */
package com.cynonex.Common.Operation;

import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 操作结果类的父类，附带错误信息
 */
public class BaseOperationResult extends EvSDKRequest.OperationResult
{
	public int errorCode;
	public String errorMsg;
	public String innerErrorCode = null;
	public boolean hasData;
	public long timestamp;
}
