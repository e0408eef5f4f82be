// Stand-in for the Aliyun SLS producer's LogProducerCallback (com.aliyun.sls.android.producer): told the
// outcome of each send to the log service.
package com.aliyun.sls.android.producer;

public interface LogProducerCallback
{
    void onCall(int resultCode, String errorMessage, String requestId, int count, int sendBytes);
}
