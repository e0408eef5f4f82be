package com.cynonex.EvSDK.common.Load.Core;

/**
 * 负载状态
 */
public enum LoadStatus {
	/** 空闲 */
	LoadStatus_Idle,
	/** 等待 */
	LoadStatus_Waiting,
	/** 准备 */
	LoadStatus_Ready,
	/** 进行中 */
	LoadStatus_Loading,
	/** 完成 */
	LoadStatus_Complete,
	/** 取消 */
	LoadStatus_Cancel,
	/** 错误 */
	LoadStatus_Error
}
