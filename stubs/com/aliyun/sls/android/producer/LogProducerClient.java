// Stand-in for the Aliyun SLS producer's LogProducerClient (com.aliyun.sls.android.producer): takes logs and
// keeps them, one JSON line each, in the config's persistent cache file (up to its log count) until they are
// sent. The log service itself can't be had here, so nothing is sent and the callback is not called.
package com.aliyun.sls.android.producer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;

public class LogProducerClient
{
    private final LogProducerConfig mConfig;
    private final LogProducerCallback mCallback;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException
    {
        if (config.persistent != 0 && config.persistentFilePath == null)
        {
            throw new LogProducerException("persistent file path is required");
        }
        mConfig = config;
        mCallback = callback;
    }

    public synchronized LogProducerResult addLog(Log log)
    {
        if (mConfig.persistent == 0)
        {
            return LogProducerResult.LOG_PRODUCER_DROP_ERROR;
        }
        File file = new File(mConfig.persistentFilePath);
        try
        {
            if (mConfig.persistentMaxLogCount > 0 && file.exists()
                    && Files.readAllLines(file.toPath()).size() >= mConfig.persistentMaxLogCount)
            {
                return LogProducerResult.LOG_PRODUCER_DROP_ERROR;
            }
            try (FileWriter writer = new FileWriter(file, true))
            {
                writer.write(new JSONObject(log.mContents).toString() + "\n");
            }
            return LogProducerResult.LOG_PRODUCER_OK;
        }
        catch (IOException e)
        {
            return LogProducerResult.LOG_PRODUCER_WRITE_ERROR;
        }
    }

    /** Opens the cache file only while a log is written, so nothing stays open to release. */
    public void destroyLogProducer()
    {
    }
}
