package com.cynonex.duochang.phone.PickSong.Singer.SingerType;

import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.model.SingerItem;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

/**
 * The singer home: the singer categories, and the singers shown above them (the ones the user
 * follows first, then the hot ones).
 */
public class SingerTypeData {
    public final ArrayList<SingerItem> singerTypes = new ArrayList<SingerItem>();
    public final ArrayList<SingerInfo> displaySingers = new ArrayList<SingerInfo>();
    public final ArrayList<SingerInfo> hotSingers = new ArrayList<SingerInfo>();
    public final ArrayList<SingerInfo> loveSingers = new ArrayList<SingerInfo>();
    public EvSDKRequest.OperationResult.ResultType hotResultState = null;
}
