package com.cynonex.EvSDK.common.Load.Core.Upload;

import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;

import java.util.ArrayList;

/**
 * 上传后台抽取类
 */
public abstract class BaseUploadCore {
	/**
	 * upload reports progress through the listeners and returns an id. The uploadSync variants
	 * return the server's extend id.
	 */
	private static final String TAG = "BaseUploadCore";

	/**
	 * 根据不同后台实现上传
	 *
	 * @param uploadParam   参数设置类
	 * @param listenerArray 状态回调接口容器
	 * @return uploadId 上传标示号
	 */
	public abstract String upload(final BaseUploadParam uploadParam, final ArrayList<IOnLoadListener> listenerArray);

	/**
	 * 根据不同后台实现同步上传
	 *
	 * @param fileName   上传的文件绝对路径
	 * @param serverAddr 上传地址
	 * @return extendId 上传扩展标示号
	 */
	public abstract String uploadSync(final String fileName, final String serverAddr);

	/**
	 * 根据不同后台实现同步上传
	 *
	 * @param srcBytes   上传的字节数据
	 * @param serverAddr 上传地址
	 * @return extendId 上传扩展标示号
	 */
	public abstract String uploadSync(final byte[] srcBytes, final String serverAddr);
}
