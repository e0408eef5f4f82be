/*
 * Helpers for chunked multipart uploads over HTTP. A caller fills an HttpUloadRequestParam for
 * each chunk, HttpPostRequest posts it as a multipart form, and ParseHttpResponse reads the JSON
 * reply into an HttpUploadResponseResult and decides success from its errorcode. getChunks sizes
 * the split, and getServerAddr fetches the upload address through the network proxy. The
 * user-agent strings and UPLOAD_LOG_ENABLE are public static state shared by all callers, and
 * initUserAgent rewrites the four strings in place.
 */
package com.cynonex.EvSDK.common.Load.Core.Upload;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvUtils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

/**
 * 上传辅助类
 */
public class UploadUtil {
    /** 调试接口 */
    public static boolean UPLOAD_LOG_ENABLE = true;

    /**
     * These stay the defaults until initUserAgent runs. BaseUploadParam copies USER_AGENT_KMDG
     * when each instance is built, so params created earlier keep the old string, while
     * HttpPostRequest reads the field at send time when the agent is empty.
     */
    public static String USER_AGENT_KMDG = "kmdg/1.0.0.1/2/android";
    public static String USER_AGENT_KMZS = "kmzs/1.0.0.1/1/android";
    public static String USER_AGENT_KMCS = "kmcs/1.0.0.1/1/android";
    public static String USER_AGENT_KMMH = "kmmh/1.0.0.1/1/android";

    /** 块内容大小-单次上传长度 */
    public static final int UPLOAD_CONTENT_SIZE = 200 * 1024;
    /**
     * @brief 上传临时文件类型
     * @protocol HttpPost
     * @field file_type
     */
    public static final String HTTP_UPLOAD_FILE_TYPE_TMP_FILE = "201";

    /** HTTP连接超时时间 */
    public static final int CONNECT_TIMEOUT = 8000;
    /** HTTP接收超时时间 */
    public static final int RECV_TIMEOUT = 12000;

    /** 文件格式错误 */
    public static final int ERROR_CODE_FILE_EXT_ERROR = 2;
    /** 存储路径错误 */
    public static final int ERROR_CODE_FILE_SERVER_ERROR = 6;

    /**
     * @brief 后台唯一标示符过期
     * @protocol HttpPost
     */
    public static final int ERROR_CODE_EXPIRED_TIME_ERROR = 11;

    /** 不存在错误 */
    public static final int ERROR_CODE_NOT_EXISTED_FILE_WITH_MD5_ERROR = 3;
    /** 不存的数据块 */
    public static final int ERROR_CODE_NO_FILE = 1;
    /** 块当前序号错误 */
    public static final int ERROR_CODE_CUR_CHUNK_ERROR = 4;
    /** 快总数错误 */
    public static final int ERROR_CODE_CHUNKS_ERROR = 5;
    /** 数据库连接错误 */
    public static final int ERROR_CODE_DB_LINK_ERROR = 7;
    /** 协议填写错误 */
    public static final int ERROR_CODE_INVALID_AGREEMENT = 8;
    /** MD5码校验错误 */
    public static final int ERROR_CODE_MD5_ERROR = 9;

    /** 块数据已经上传成功 */
    public static final int ERROR_CODE_BEEN_UPLOADED = 10;
    /** 块数据上传成功 */
    public static final int ERROR_CODE_BLOCK_OK = 0;
    /** 文件数据上传成功 */
    public static final int ERROR_CODE_FILE_OK = -1;
    /** 默认错误 */
    public static final int ERRORCODE_DEFAULT = 1001;
    /** 定义最大请求文件唯一标示的次数 */
    public static final int MAX_REQUEST_TIMES_FOR_UPLOAD_EXTENDID = 2;

    private static final String TAG = "UploadUtil";

    /**
     * 解析http响应结果
     * @brief String convert to JSONObject, parse every field respectively, and
     *        checked code
     * @param httpResponse
     *            http请求为null或响应码不为200，则返回false
     * @return true --表示成功 false --表示失败
     */
    public static boolean ParseHttpResponse(HttpResponse httpResponse, HttpUploadResponseResult result) {
        String errorMSG = null;

        // Single-pass block: every path either breaks to the shared log at the end or returns, so
        // the loop body never repeats.
        do {
            if (null == httpResponse) {
                errorMSG = "request error!";
                break;
            }

            int status = httpResponse.getStatusLine().getStatusCode();
            // Any status other than 200, including other 2xx codes, counts as a failure here.
            if (HttpStatus.SC_OK != status) {
                errorMSG = "httpResponse status code = " + httpResponse.getStatusLine().getStatusCode();
                break;
            }

            HttpEntity httpEntity = httpResponse.getEntity();
            if (httpEntity != null) {
                InputStream is = null;
                try {
                    // response
                    is = httpEntity.getContent();
                    Header contentEncoding = httpResponse.getFirstHeader(KEY_CONTENT_ENCODING);
                    // Matching is case-insensitive and by substring, so a header such as "x-gzip"
                    // also switches to GZIP decoding.
                    if (contentEncoding != null && contentEncoding.getValue().toLowerCase().indexOf("gzip") >= 0) {
                        is = new GZIPInputStream(is);
                    }
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    byte[] temp = new byte[512];
                    int length = 0;
                    // Reads the whole body into memory, at most 512 bytes per read, before
                    // parsing; a 1300-byte reply takes at least three reads plus the final -1.
                    while ((length = is.read(temp)) != -1) {
                        bos.write(temp, 0, length);
                    }

                    // Decodes with the platform default charset; a body that is not a JSON object
                    // throws and ends in the catch below, which returns false.
                    JSONObject jsonResp = new JSONObject(new String(bos.toByteArray()));
                    Iterator<String> iterkey = jsonResp.keys();
                    // With a null argument, the fields land in a new local object that the caller
                    // never sees, so only the returned boolean reports the outcome.
                    if (null == result) {
                        result = new HttpUploadResponseResult();
                    }

                    while (iterkey.hasNext()) {

                        String key = iterkey.next();
                        if (null == key || key.length() <= 0) {
                            continue;
                        }

                        if (key.equals("errorcode")) {
                            // A missing errorcode leaves the default 1001, which counts as a stored
                            // chunk below, as for 0.
                            result.mErrorCode = getIntValue(jsonResp.get("errorcode"), ERRORCODE_DEFAULT);
                        } else if (key.equals("message")) {
                            // A JSON null clears the message; a non-string value throws
                            // ClassCastException, and the method returns false.
                            result.mMessage = jsonResp.isNull("message") ? null : (String)jsonResp.get("message");
                        } else if (key.equals("fileid")) {
                            Object objectValue = jsonResp.get("fileid");
                            if (null == objectValue) {
                                continue;
                            }

                            // A numeric id is kept as its decimal text; other types, such as a
                            // long or a double, leave mFileId unchanged.
                            if (objectValue instanceof Integer) {
                                result.mFileId = String.valueOf((Integer)jsonResp.get("fileid"));
                            } else if (objectValue instanceof String) {
                                result.mFileId = (String)jsonResp.get("fileid");
                            }
                        } else if (key.equals("fileurl")) {
                            Object objectValue = jsonResp.get("fileurl");
                            if (null == objectValue || !(objectValue instanceof String)) {
                                continue;
                            }
                            result.mFileUrl = (String)objectValue;
                        } else if (key.equals("chunk")) {
                            // getIntValue falls back to -1 for JSON null or non-integer types, but
                            // a non-numeric string throws and fails the whole parse.
                            result.mChunk = getIntValue(jsonResp.get("chunk"), -1);
                        } else if (key.equals("chunks")) {
                            result.mChunks = getIntValue(jsonResp.get("chunks"), -1);
                        } else if (key.equals("md5value")) {
                            // Cast without a type check: a non-string md5value, JSON null
                            // included, throws, and the method returns false.
                            result.mMD5 = (String)jsonResp.get("md5value");
                        }
                    }

                    // 判断errorcode
                    if (result.mErrorCode != ERROR_CODE_BLOCK_OK && result.mErrorCode != ERROR_CODE_BEEN_UPLOADED
                            && result.mErrorCode != ERROR_CODE_FILE_OK && result.mErrorCode != ERRORCODE_DEFAULT) {
                        // Reached for any code except 0, 10, -1 and 1001. Those mean the chunk or
                        // the whole file is stored on the server.
                        if (UPLOAD_LOG_ENABLE) {
                            Logger.logTagged(TAG, "errorcode = " + result.mErrorCode + ", message = " + result.mMessage);
                        }
                        return false;
                    } else {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    // Closes the outer stream, which for GZIP also closes the entity stream it
                    // wraps.
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } else {
                errorMSG = "httpEntity == null";
                break;
            }

        } while (true);

        // Only the early exits reach this log; the returns inside the try log through their own
        // paths or not at all.
        Logger.logTagged(TAG, errorMSG);
        return false;
    }

    /**
     * 分块数计算
     * @param totoalSize 文件原始大小，value大于零
     * @param chunkSize 块大小，value大于零
     * @return value 若原始大小或块大小值错误，返回-1，否则返回实际分块数值
     */
    public static long getChunks(long totoalSize, long chunkSize) {
        long value = -1;
        // Ceiling division: 512000 bytes in 204800-byte chunks gives 2 whole chunks plus a
        // remainder, so 3, while exactly 409600 gives 2. Zero or negative input gives -1 rather
        // than 0.
        if (chunkSize <= 0 || totoalSize <= 0) {
            return value;
        }

        value = totoalSize / chunkSize;
        if (totoalSize % chunkSize != 0) {
            value++;
        }
        return value;
    }

    /**
     * 根据文件名获取扩展名称
     * @param fileName
     * @return String
     * */
    public static String getFileExtName(String fileName) {
        if (null == fileName) {
            return null;
        }

        // Takes the text after the last dot: "a.tar.gz" gives "gz", "name." gives an empty string,
        // no dot gives null, and a dot in a directory name, as in "dir.v2/file", yields "v2/file".
        int pos = fileName.lastIndexOf('.');
        if (pos >= 0) {
            return fileName.substring(pos + 1);
        }

        return null;
    }

    /** http请求参数类 */
    public static class HttpUloadRequestParam {
        /** 服务器地址 */
        public String serverAddr = null;
        /** 每块数据 */
        public byte[] data = null;

        /** 服务器分配值 */
        public String arg = null;
        /** 当前块的序号 */
        public int chunk = 0;
        // 传输总块数
        public int chunks = 0;
        /** user-agent字段 */
        public String userAgent = null;
        /** 文件md5 */
        public String fileMD5 = null;
        /** 文件的类型(图片/音频) */
        public String fileType = null;
        /** 是否为首次请求 */
        public boolean isFirst = false;
    }

    /** http保存返回结果参数 */
    public static class HttpUploadResponseResult {
        /**
         * Each field keeps its default when the reply omits the key or, for chunk and chunks,
         * carries a non-integer type, so -1 there means no usable value arrived.
         */
        public int mErrorCode = ERRORCODE_DEFAULT;
        public String mMessage = null;
        public int mChunk = -1;
        public int mChunks = -1;
        public String mFileId = null;
        public String mFileUrl = null;
        public String mMD5 = null;
    }

    /**
     * 获取整数值对象的数据
     * @param value 整数值对象
     * @param defaultValue 默认返回值，仅当value类型错误才生效
     * @return int value
     */
    public static int getIntValue(Object value, int defaultValue) {
        // Returns defaultValue for null and for types other than String and Integer, such as Long,
        // Double or JSONObject.NULL; a string is parsed, so "12" gives 12, while "12a" throws
        // NumberFormatException instead of falling back.
        if (null == value) {
            return defaultValue;
        }

        Integer ret = null;
        if (value instanceof String) {
            ret = Integer.valueOf((String)value);
        } else if (value instanceof Integer) {
            ret = (Integer)value;
        } else {
            return defaultValue;
        }

        return ret.intValue();
    }

    /**
     * 通过网络请求获取上传地址
     * @return 上传url字符串
     */
    public static String getServerAddr() {
        EvNetPacket packet = new EvNetPacket();
        // Sends synchronously through the shared EvNetProxy instance, with caching turned on and a
        // cacheDuration of 3600.
        packet.cacheEnable = true;
        packet.cacheDuration = 3600;
        packet.msgId = "D012";
        packet.retMsgId = "D013";
        EvNetPacket respPacket = null;
        respPacket = EvNetProxy.getInstance().sendSync(packet);
        // A null reply or a nonzero errorCode gives null; otherwise the serveraddress attribute of
        // the reply body is returned.
        if ((null != respPacket)
                && (0 == respPacket.errorCode)) {
            return respPacket.recvBodyAttrs.get("serveraddress");
        }
        return null;
    }

    /**
     * 设置user-agent字段
     * @param  packageVersion 版本号
     */
    public static void initUserAgent(String packageVersion) {
        // Null or empty input leaves all four strings unchanged.
        if (null == packageVersion || packageVersion.length() <= 0) {
            return;
        }

        // Only the version segment changes: "2.3.0" gives "kmdg/2.3.0/2/android"; the kmdg string
        // keeps 2, while the others keep 1.
        UploadUtil.USER_AGENT_KMDG = "kmdg/" + packageVersion + "/2/android";
        UploadUtil.USER_AGENT_KMZS = "kmzs/" + packageVersion + "/1/android";
        UploadUtil.USER_AGENT_KMCS = "kmcs/" + packageVersion + "/1/android";
        UploadUtil.USER_AGENT_KMMH = "kmmh/" + packageVersion + "/1/android";
    }

    /**
     * http请求
     * @param param 上传参数实体
     * @brief options: USER_AGENT, HTTP_CONNECT_TIMEOUT, HTTP_RECV_TIMEOUT
     * @return 返回响应的httpResponse对象
     */

    public static HttpResponse HttpPostRequest(HttpUloadRequestParam param) {

        HttpResponse httpResponse = null;

        String errorMSG = null;
        // Single-pass block: validation failures set errorMSG and break, request errors break
        // without it, and either way the method returns a null response.
        do {

            if (null == param) {
                errorMSG = "param is invalid!";
                break;
            }

            if (null == param.serverAddr) {
                errorMSG = "server is invalid!";
                break;
            }

            if (UPLOAD_LOG_ENABLE){
                Logger.logTagged(TAG, "chunk(s):" + param.chunk + "/" + param.chunks);
            }

            HttpPost httpPost = new HttpPost(param.serverAddr);

            // Fills an empty agent with the current USER_AGENT_KMDG and writes it back into the
            // caller's param object.
            if (param.userAgent == null || param.userAgent.length() == 0) {
                param.userAgent = UploadUtil.USER_AGENT_KMDG;
            }

            // add the request header field
            httpPost.addHeader("User-Agent", param.userAgent);

            // set options
            BasicHttpParams httpParams = new BasicHttpParams();
            // 8000 ms to connect and 12000 ms of read inactivity, per HttpConnectionParams, set on
            // this request only.
            HttpConnectionParams.setConnectionTimeout(httpParams, CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(httpParams, RECV_TIMEOUT);
            httpPost.setParams(httpParams);

            // add file data: "chunk", "chunks", "md5value", "file"
            MultipartEntity formEntity = new MultipartEntity();

            try {
                // A first request sends arg as fileext; later requests send it as fileid and omit
                // the part when arg is null.
                if (param.isFirst) {
                    formEntity.addPart("fileext", new StringBody(param.arg));
                } else {
                    if (null != param.arg) {
                        formEntity.addPart("fileid", new StringBody(param.arg));
                    }
                }

                // Omitted for a null or empty fileType.
                if (!StringUtils.isEmpty(param.fileType)) {
                    formEntity.addPart("file_type", new StringBody(param.fileType));
                }

                // chunk and chunks go as decimal text; nothing here checks chunk against chunks or
                // the data length against UPLOAD_CONTENT_SIZE.
                formEntity.addPart("chunk", new StringBody(String.valueOf(param.chunk)));
                formEntity.addPart("chunks", new StringBody(String.valueOf(param.chunks)));
                formEntity.addPart("md5value", new StringBody(param.fileMD5));
                // The chunk bytes go in the file part under the fixed file name "1".
                formEntity.addPart("file", new ByteArrayBody(param.data, "1"));

                httpPost.setEntity(formEntity);

                // A new client is built on every call, so no connection is reused between chunks;
                // the response entity is left unread for ParseHttpResponse to consume.
                DefaultHttpClient httpClient = new DefaultHttpClient();
                httpResponse = httpClient.execute(httpPost);
            } catch (Exception e) {
                e.printStackTrace();
                // Any exception, including timeouts and I/O errors, ends with a null response;
                // only the stack trace is printed.
                break;
            }

        } while (false);

        if (errorMSG != null) {
            Logger.logTagged(TAG, errorMSG);
        }

        // Null on any failure; otherwise the raw response, whatever its status, for
        // ParseHttpResponse to judge.
        return httpResponse;
    }

    /** 包体压缩格式内容 */
    private static final String KEY_CONTENT_ENCODING = "Content-Encoding";
    /** 包体压缩格式内容GZIP */
    private static final String VALUE_CONTENT_ENCODING = "gzip";

}
