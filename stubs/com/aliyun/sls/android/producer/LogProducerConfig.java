// Stand-in for the Aliyun SLS producer's LogProducerConfig (com.aliyun.sls.android.producer): where logs go (the
// log service's endpoint and project, with the caller's credentials) and the persistent cache they are kept in
// until sent.
package com.aliyun.sls.android.producer;

public class LogProducerConfig
{
    final String endpoint;
    final String project;
    int persistent;
    String persistentFilePath;
    int persistentMaxFileCount;
    int persistentMaxFileSize;
    int persistentMaxLogCount;

    public LogProducerConfig(String endpoint, String project, String accessKeyID, String accessKeySecret,
                             String securityToken) throws LogProducerException
    {
        if (endpoint == null || endpoint.isEmpty() || project == null || project.isEmpty())
        {
            throw new LogProducerException("endpoint and project are required");
        }
        this.endpoint = endpoint;
        this.project = project;
    }

    public void setPersistent(int persistent)
    {
        this.persistent = persistent;
    }

    public void setPersistentFilePath(String path)
    {
        this.persistentFilePath = path;
    }

    public void setPersistentMaxFileCount(int count)
    {
        this.persistentMaxFileCount = count;
    }

    public void setPersistentMaxFileSize(int size)
    {
        this.persistentMaxFileSize = size;
    }

    public void setPersistentMaxLogCount(int count)
    {
        this.persistentMaxLogCount = count;
    }
}
