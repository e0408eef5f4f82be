/*
 * Gives one shared receiver backed by an ExceptionManager, built lazily from a configuration
 * stream that setConfigStream must supply first. The stream is read once, when getInstance first
 * creates the receiver. A newly set stream takes effect only after destoryInstance clears the
 * instance. handlException passes exceptions on to the manager and drops its throw flag.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.EvException;

import com.cynonex.EvUtils.Logger;

import java.io.InputStream;

/**
 * 异常接收者
 *
 */
public class ExceptionReceiver {
    // 静态的唯一对象（单例模式）
    private static ExceptionReceiver mInstancExceptionReceiver = null;
    private static InputStream mConfigStream = null;

    // 操作的管理类
    private ExceptionManager mExceptionManager = null;

    public static ExceptionReceiver getInstance() {
        // Returns null, and creates nothing, until a non-null stream has been set.
        if (mConfigStream == null) {
            Logger.log("需要先设置config文件");
            return null;
        }

        if (mInstancExceptionReceiver == null) {
            mInstancExceptionReceiver = new ExceptionReceiver(mConfigStream);
        }

        return mInstancExceptionReceiver;
    }

    /**
     * The next getInstance builds a new receiver from whatever stream is stored then.
     */
    public static void destoryInstance() {
        mInstancExceptionReceiver = null;
    }

    public static void setConfigStream(InputStream pConfigFile) {
        if (pConfigFile == null) {
            Logger.log("configStream is null");
        }

        // A null stream is stored too, after the log line, so getInstance returns null again
        // afterwards.
        mConfigStream = pConfigFile;
    }

    /**
     * 异常接收者构造函数
     *
     * @param pInputStream
     *            config文件流
     */
    private ExceptionReceiver(InputStream pInputStream) {
        // The manager reads the whole configuration here, during the first getInstance call.
        mExceptionManager = new ExceptionManager();

        mExceptionManager.init(pInputStream);
    }

    /**
     * 处理异常对象
     *
     * @param exceptionAbstract
     *            需要处理的异常
     */
    public void handlException(EvExceptionAbstract exceptionAbstract) {
        mExceptionManager.handleException(exceptionAbstract);
    }
}
