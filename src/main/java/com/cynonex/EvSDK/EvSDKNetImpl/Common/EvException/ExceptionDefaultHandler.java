/*
 * Fallback handler that accepts an exception only when its handler-name list is null or empty,
 * which includes names missing from configuration.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import java.util.Vector;

/**
 * 默认的句柄 不需要创建任务的对象
 *
 */
public class ExceptionDefaultHandler extends ExceptionHandlerAbstract {
    @Override
    public boolean isCurException(Vector<String> handlersName) {
        if (handlersName == null || handlersName.size() == 0) {
            return true;
        }
        else {
            return false;
        }
    }
}
