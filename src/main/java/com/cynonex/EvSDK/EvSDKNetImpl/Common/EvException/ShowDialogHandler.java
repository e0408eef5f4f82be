/*
 * Only prints the exception's message, prefixed "showdialog handler:", through Logger.print, then
 * runs the base class's onExecute.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

/**
 * 执行句柄类
 *
 */
public class ShowDialogHandler extends ExceptionHandlerAbstract {

    /**
     * 打印日志
     */
    @Override
    public void onExecute(EvExceptionAbstract exceptionAbstract) {
        Logger.print("showdialog handler:" + exceptionAbstract.mMsg);

        super.onExecute(exceptionAbstract);
    }
}
