/*
 * Prints the exception's message with a "WriteFileHandler:" prefix, then runs the base class's
 * onExecute.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

/**
 * 执行句柄类
 *
 */
public class WriteFileHandler extends ExceptionHandlerAbstract {

	/**
	 * 打印日志
	 */
	@Override
	public void onExecute(EvExceptionAbstract exceptionAbstract) {
		Logger.print("WriteFileHandler:" + exceptionAbstract.mMsg);

		super.onExecute(exceptionAbstract);
	}
}
