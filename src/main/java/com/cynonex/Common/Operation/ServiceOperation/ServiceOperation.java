/*
 * Defines the call/cancel service request, its parameter and result shapes, and a lazily created
 * shared instance that defaults to ServiceOperation_KME unless setInstance installs another first.
 */
package com.cynonex.Common.Operation.ServiceOperation;

import com.cynonex.EvUtils.EvSDKRequest;

public class ServiceOperation extends EvSDKRequest {
	public static class ServiceOperationParam extends EvSDKRequest.OperationParam {
		public enum OperationType {
			Call,  // 呼叫
			Cancel // 取消
		}
		
		/**
		 * The default is overwritten on every construction, because the only constructor assigns
		 * its argument.
		 */
		public OperationType type = OperationType.Call;
		
		public ServiceOperationParam(OperationType type) {
			this.type = type; 
		}
	}

	public static class ServiceOperationResult extends EvSDKRequest.OperationResult {
		public int errorCode = 0;
		public String errorMsg = "";
		public String innerErrorCode = null;			// 内部错误码
	}
	
	private static ServiceOperation instance;
	/** 获取单例 */
	public static ServiceOperation getInstance() {
		// Creation has no locking, and a setInstance call made beforehand replaces the default
		// implementation.
		if (instance == null) {
			instance = new ServiceOperation_KME();
		}
		return instance;
	}

	/** 设置单例 */
	public static void setInstance(ServiceOperation instance) {
		ServiceOperation.instance = instance;
	}
}
