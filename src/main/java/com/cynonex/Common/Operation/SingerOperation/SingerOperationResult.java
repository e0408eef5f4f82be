/*
 * Holds the outcome of a singer query: error details, paging totals, the SingerInfo list kept in
 * songs, and the picture URL head.
 */
package com.cynonex.Common.Operation.SingerOperation;

import com.cynonex.Common.model.SingerInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

public class SingerOperationResult extends EvSDKRequest.OperationResult {
	public ArrayList<SingerInfo> songs = null;
	/**
	 * Stays -1 until an operation sets it; both singer operations shown overwrite it.
	 */
	public int errorCode = -1;
	public String errorMsg = null;
	public int totalNum = 0;
	public int startPos = 0;
	public String innerErrorCode = null;			// 内部错误码
	public Object extraData = null;
	public String picUrlHead = null;		// 歌手图片的head
};
