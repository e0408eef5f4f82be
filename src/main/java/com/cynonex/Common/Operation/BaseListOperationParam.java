/*
 * Request parameter base carrying a paging window: a zero-based start position and a request
 * count.
 */
package com.cynonex.Common.Operation;

import com.cynonex.EvUtils.EvSDKRequest;

public class BaseListOperationParam extends EvSDKRequest.OperationParam
{
	public int startPos = 0;// 起始位置，0开始
	public int requestNum = 0;// 请求数量
}
