// Stand-in for the Aliyun SLS producer's LogProducerResult (com.aliyun.sls.android.producer): the outcome of
// adding or sending logs, by code.
package com.aliyun.sls.android.producer;

public enum LogProducerResult
{
    LOG_PRODUCER_OK, LOG_PRODUCER_INVALID, LOG_PRODUCER_WRITE_ERROR, LOG_PRODUCER_DROP_ERROR;

    public static LogProducerResult fromInt(int code)
    {
        return code >= 0 && code < values().length ? values()[code] : LOG_PRODUCER_INVALID;
    }
}
