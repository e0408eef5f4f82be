package com.cynonex.Common.Operation.SongTypeOperation;

import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 歌曲类型观察者
 *
 */
public class SongTypeOperationObserver extends EvSDKRequest.OperationObserver
{
}
