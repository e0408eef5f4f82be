/*
 * Empty operation base that the SDK operations here extend, inheriting request behaviour from
 * EvSDKRequest.
 */
package com.cynonex.EvSDK.operation.common;

import com.cynonex.EvUtils.EvSDKRequest;

public class EvSDKOperation extends EvSDKRequest {
}
