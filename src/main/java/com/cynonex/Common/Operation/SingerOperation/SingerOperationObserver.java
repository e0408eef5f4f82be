/*
 * Singer-specific observer type that adds nothing to the base observer.
 */
package com.cynonex.Common.Operation.SingerOperation;

import com.cynonex.EvUtils.EvSDKRequest;

public class SingerOperationObserver extends EvSDKRequest.OperationObserver {

}
