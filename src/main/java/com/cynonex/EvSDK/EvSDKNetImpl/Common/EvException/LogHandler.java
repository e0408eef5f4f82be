/*
 * Prints the exception's message with a "LogHandler:" prefix, then runs the base class's
 * onExecute.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

/**
 * 执行句柄类
 *
 */
public class LogHandler extends ExceptionHandlerAbstract {

    /**
     * 打印日志
     */
    @Override
    public void onExecute(EvExceptionAbstract exceptionAbstract) {
        Logger.print("LogHandler:" + exceptionAbstract.mMsg);

        super.onExecute(exceptionAbstract);
    }
}
