/*
 * Empty parameter base that each operation's parameter class here extends.
 */
package com.cynonex.EvSDK.operation.common;

import com.cynonex.EvUtils.EvSDKRequest;

public class EvSDKOperationParam extends EvSDKRequest.Param {
}
