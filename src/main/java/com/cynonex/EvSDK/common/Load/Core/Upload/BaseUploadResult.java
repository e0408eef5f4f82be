package com.cynonex.EvSDK.common.Load.Core.Upload;

import com.cynonex.EvSDK.common.Load.Core.LoadStatus;

/**
 * 上传结果实体
 *
 */
public class BaseUploadResult {
	/** 源Id标示 */
	public int resId = -1;
	/** 源文件路径 */
	public String filePath = null;
	/** 服务器URL地址 */
	public String url = null;
	/** 服务器唯一标示号 */
	public String extendId = null;
	/** 当前已上传大小 */
	public long curSize = 0;
	/** 文件原始大小 */
	public long totalSize = 0;
	/** 上传状态 */
	public LoadStatus status = LoadStatus.LoadStatus_Idle;
	/** 上传结果描述 */
	public String msg = null;
	/** 扩展数据 */
	public Object exParam = null;
	
    /**
     * 创建上传异常返回结果实体
     * @param filePath 上传源文件地址
     * @param msg 错误描述
     * @param exParam 业务自增实体
     */
	public static BaseUploadResult CreateErrorResult(String filePath, String msg, Object exParam) {
		// Error results keep resId -1, url and extendId null, and sizes 0.
		BaseUploadResult result = new BaseUploadResult();
		result.filePath = filePath;
		result.msg = msg;
		result.exParam = exParam;
		result.status = LoadStatus.LoadStatus_Error;
		return result;
	}
	/**
     * 创建上传中返回结果实体
     * @param filePath 上传源文件地址
     * @param curSize 当前已上传文件大小
     * @param totalSize 源文件总大小
     * @param msg 更新结果描述
     * @param exParam 业务自增实体
     */
	public static BaseUploadResult CreateUpdateResult(String filePath, long curSize, long totalSize, String msg,
			Object exParam) {
		// Update and cancel results differ only in status.
		BaseUploadResult result = new BaseUploadResult();
		result.filePath = filePath;
		result.curSize = curSize;
		result.totalSize = totalSize;
		result.msg = msg;
		result.exParam = exParam;
		result.status = LoadStatus.LoadStatus_Loading;
		return result;
	}
	
	/**
     * 创建上传取消返回结果实体
     * @param filePath 上传源文件地址
     * @param curSize 当前已上传文件大小
     * @param totalSize 源文件总大小
     * @param msg 更新结果描述
     * @param exParam 业务自增实体
     */
	public static BaseUploadResult CreateCancelResult(String filePath, long curSize, long totalSize, String msg,
			Object exParam) {
		BaseUploadResult result = new BaseUploadResult();
		result.filePath = filePath;
		result.curSize = curSize;
		result.totalSize = totalSize;
		result.msg = msg;
		result.exParam = exParam;
		result.status = LoadStatus.LoadStatus_Cancel;
		return result;
	}
	/**
     * 创建上传完成返回结果实体
     * @param filePath 上传源文件地址
     * @param extendId 上传后台分配的标示号
     * @param curSize 当前已上传文件大小
     * @param totalSize 源文件总大小
     * @param msg 更新结果描述
     * @param exParam 业务自增实体
     */
	public static BaseUploadResult CreateFinishResult(String filePath, String extendId, long curSize, long totalSize,
			String msg, Object exParam) {
		BaseUploadResult result = new BaseUploadResult();
		result.filePath = filePath;
		// Only the finish result sets extendId. No factory sets resId or url.
		result.extendId = extendId;
		result.curSize = curSize;
		result.totalSize = totalSize;
		result.msg = msg;
		result.exParam = exParam;
		result.status = LoadStatus.LoadStatus_Complete;
		return result;
	}
}
