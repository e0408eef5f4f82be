/*
 * Operation result base that adds a business error code and message to the inherited outcome.
 */
package com.cynonex.EvSDK.operation.common;

import com.cynonex.EvUtils.EvSDKRequest;

public class EvSDKOperationResult extends EvSDKRequest.OperationResult {
    // 业务错误码
    public String logicErrorCode = null;
    public String logicErrorMessage = null;

}
