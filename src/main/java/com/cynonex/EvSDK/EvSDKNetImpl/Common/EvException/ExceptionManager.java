/*
 * Builds a chain of handlers from configuration and sends exceptions through it. init must run
 * first: it reads the stream with ExceptionConfig, creates each named handler class by reflection
 * from this package, and adds an ExceptionDefaultHandler at the end. handleException looks up the
 * item for the exception's mExceptionName and asks each handler in order whether it accepts that
 * item's handler-name list. It runs every handler that does, then returns the item's throw flag.
 * mExceptionsMap and mHandlers are shared by both steps.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

import java.io.InputStream;
import java.util.Map;
import java.util.Vector;

/**
 * 异常管理类
 *
 */
public class ExceptionManager {
    // 异常的名称对应的ExceptionItem
    Map<String, ExceptionItem> mExceptionsMap = null;

    // ExceptionHandlerAbstract序列
    Vector<ExceptionHandlerAbstract> mHandlers = new Vector<ExceptionHandlerAbstract>();

    /**
     * Configured handler names are bare class names resolved in this package, so "LogHandler" is
     * loaded as this package's LogHandler class.
     */
    private static final String CURPACKAGE_NAME = ExceptionManager.class.getPackage().getName();

    /*
     * 跟据handlerClassName的值初始MHandlers源序列
     */
    private void InitHandlers(Vector<String> vHandlers) {
        // A null or empty list returns before the clear, leaving any existing handlers in place.
        if (vHandlers == null || vHandlers.size() == 0) {
            Logger.log("handlerVector is null or size is 0");
            return;
        }

        // Clears first so handlers from an earlier call are replaced, not added to.
        mHandlers.clear();

        for (int i = 0; i < vHandlers.size(); i++) {
            String handlerClassName = vHandlers.get(i);
            ExceptionHandlerAbstract handleTemp = null;

            if (handlerClassName != null) {
                Class<?> cls = null;
                try {
                    // A name with no such class, or a class that cannot be instantiated or
                    // accessed, is printed and skipped; the class needs an accessible no-argument
                    // constructor, and one that is not an ExceptionHandlerAbstract throws
                    // ClassCastException out of this method.
                    cls = Class.forName(CURPACKAGE_NAME + "." + handlerClassName);
                    handleTemp = (ExceptionHandlerAbstract) cls.newInstance();
                }
                catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
                catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                catch (InstantiationException e) {
                    e.printStackTrace();
                }

                if (handleTemp != null) {
                    // 设置句柄名
                    handleTemp.setHandlerName(handlerClassName);

                    // 将其加到句柄序列中
                    mHandlers.add(handleTemp);
                }
            }
        }
    }

    /**
     * 初始化异常管理类 它包括如：加载xml文件、得到EXCEPTIONSMAP、添加默认的句柄
     */
    public void init(InputStream pInputStream) {
        ExceptionConfig exConfig = new ExceptionConfig();
        Vector<String> vHandlers = new Vector<String>();

        // The map is null after a failed read, but handler names read before the failure are still
        // loaded below.
        mExceptionsMap = exConfig.readConfig(pInputStream, vHandlers);
        if (mExceptionsMap == null || mExceptionsMap.size() == 0) {
            Logger.log("exceptions 初始化失败");
        }

        // 添加相应的句柄
        InitHandlers(vHandlers);

        // 添加默认的句柄，如果其所有的都不支持，则会用其来处理
        ExceptionDefaultHandler exceptionDefaultHandler = new ExceptionDefaultHandler();
        // The default handler is always added last, so it runs after every configured handler it
        // agrees with.
        mHandlers.add(exceptionDefaultHandler);
    }

    /**
     * 处理异常对象
     *
     * @param exceptionAbstract
     *            需要处理的异常
     *
     *
     * @return 是否需要抛出异常
     */
    public boolean handleException(EvExceptionAbstract exceptionAbstract) {
        ExceptionItem exceptionItem = null;

        // The map is null when init has not run or the configuration could not be read.
        if (mExceptionsMap != null) {
            exceptionItem = mExceptionsMap.get(exceptionAbstract.mExceptionName);

        }

        if (exceptionItem == null) {
            Logger.log("没有找到异常：" + exceptionAbstract.mExceptionName + " 对应的处理机制");

            // A missing name gets a fresh item with an empty handler list and a false throw flag,
            // so only handlers that accept an empty list, such as the default, run for it.
            exceptionItem = new ExceptionItem();
        }

        // 由句柄来异常的处理
        int tempCount = mHandlers.size();
        // Every handler that accepts the list runs, not only the first, in the order they were
        // added.
        for (int i = 0; i < tempCount; ++i) {
            ExceptionHandlerAbstract tempHandler = mHandlers.get(i);

            if (tempHandler.isCurException(exceptionItem.mHandlersName)) {
                tempHandler.onExecute(exceptionAbstract);
            }
        }

        // With no loaded configuration the result is true, whatever the item says.
        if (mExceptionsMap == null || mExceptionsMap.size() == 0) {
            Logger.log("异常处理机制初始化出错");
            return true;
        }

        // The configured flag, or false for a name not in the map.
        return exceptionItem.mbThrowException;
    }
}
