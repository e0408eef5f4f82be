package com.cynonex.Common.Operation.SongOperation.CommonSong;

import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 类描述：请求观察者类
 */
public class CommonSongOperationObserver extends EvSDKRequest.OperationObserver {
}
