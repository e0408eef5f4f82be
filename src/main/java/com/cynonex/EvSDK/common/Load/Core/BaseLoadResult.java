/*
 * Carries the state of one download or upload to listeners. Each static factory builds a fresh
 * result stamped with one LoadStatus. Ready and wait copy only url, path and exParam; update,
 * cancel and finish also copy the byte counts and message; error copies the message but leaves the
 * sizes at 0.
 */
package com.cynonex.EvSDK.common.Load.Core;

/**
 * 下载（或上传）结果实体
 */
public class BaseLoadResult
{
    public String url = null;
    public String filePath = null;
    /**
     * Starts as Idle; every factory overwrites it, so Idle appears only on results built with the
     * bare constructor.
     */
    public LoadStatus status = LoadStatus.LoadStatus_Idle;
    /**
     * curSize and totalSize are copied as given; nothing checks that curSize stays within
     * totalSize or that either is non-negative.
     */
    public long curSize = 0;
    public long totalSize = 0;
    public String msg = null;
    /**
     * Caller data handed through by reference without being read, so a listener can match a result
     * to its request.
     */
    public Object exParam = null;

    public static BaseLoadResult CreateReadyResult(String url, String filePath, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.status = LoadStatus.LoadStatus_Ready;
        result.exParam = exParam;
        return result;
    }

    public static BaseLoadResult CreateUpdateResult(String url, String filePath, long curSize, long totalSize, String msg, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.curSize = curSize;
        result.totalSize = totalSize;
        result.msg = msg;
        result.exParam = exParam;
        result.status = LoadStatus.LoadStatus_Loading;
        return result;
    }

    /**
     * Error results keep curSize and totalSize at 0, so progress reached before the failure is not
     * reported.
     */
    public static BaseLoadResult CreateErrorResult(String url, String filePath, String msg, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.msg = msg;
        result.exParam = exParam;
        result.status = LoadStatus.LoadStatus_Error;
        return result;
    }

    public static BaseLoadResult CreateCancelResult(String url, String filePath, long curSize, long totalSize, String msg, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.curSize = curSize;
        result.totalSize = totalSize;
        result.msg = msg;
        result.exParam = exParam;
        result.status = LoadStatus.LoadStatus_Cancel;
        return result;
    }

    public static BaseLoadResult CreateFinishResult(String url, String filePath, long curSize, long totalSize, String msg, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.curSize = curSize;
        result.totalSize = totalSize;
        result.msg = msg;
        result.exParam = exParam;
        result.status = LoadStatus.LoadStatus_Complete;
        return result;
    }

    public static BaseLoadResult CreateWaitResult(String url, String filePath, Object exParam)
    {
        BaseLoadResult result = new BaseLoadResult();
        result.url = url;
        result.filePath = filePath;
        result.exParam = exParam;
        result.status = LoadStatus.LoadStatus_Waiting;
        return result;
    }
}
