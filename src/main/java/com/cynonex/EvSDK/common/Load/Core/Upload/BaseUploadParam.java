package com.cynonex.EvSDK.common.Load.Core.Upload;

import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;

/**
 * 上传参数实体类
 *
 */
public class BaseUploadParam {
	/** 是否使用本地文件路径 */
	public boolean usingFilePath = true;
	/** 上传源文件地址 */
	public String filePath = null;
	/** 字节码 */
	public byte[] srcBytes = null;
	/** 扩展文件名 */
	public String suffixName = null;
	/** 上传服务器地址 */
	public String serverAddr = null;
	/** 是否使用默认服务器地址 */
	public boolean usingDefaultServerAddr = true;
	/** 文件类型(图片/音频) */
	public String fileType = null;
	/** 服务器返回的URL地址 */
	public String url = null;
	/** 当前上传大小byte */
	public long curSize = 0;
	/** 文件总大小byte */
	public long totalSize = 0;
	/** 上传者(决定当前是否使用缓存) */
	public Object owner = null;
	/** 上传监听回调接口 */
	public IOnLoadListener listener = null;
	/** userAgent */
	public String userAgent = UploadUtil.USER_AGENT_KMDG;
	/** 最大重传次数，-1表示不限重试次数 */
	public int max_retry_times = -1;
}
