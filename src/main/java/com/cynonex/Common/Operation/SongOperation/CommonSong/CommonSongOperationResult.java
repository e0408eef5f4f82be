package com.cynonex.Common.Operation.SongOperation.CommonSong;

import com.cynonex.Common.model.SongInfo;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

/**
 * 类描述：歌曲列表请求结果
 */
public class CommonSongOperationResult extends EvSDKRequest.OperationResult {
    public String cacheKey = null; // 缓存key

    public int errorCode = -1; // 错误码
    public String errorMsg = null; // 错误消息

    public String innerErrorCode = null;

    public ArrayList<SongInfo> songList = null; // 返回歌曲列表
    public int total = 0; // 总数
    /**
     * Copied from the response's startpos as received, with no offset applied. It is 0 when
     * absent.
     */
    public int startPos = 0; // 开始位置
    public Object extraData = null; // 额外的数据
    public boolean isFromCache = false; // 是否是通过缓存读取
    /**
     * True only when the response sends exactly "1".
     */
    public boolean downable = false; //是否 可下载

    public String timestamp = null; // 时间戳

    public String picUrlHead = null; // 远程服务器端地址头。
    public String picId = null; // 图片Id。

    public String pkMatchHeaderUrl = null;
    /** A song list's (topic's) title and description, when the reply names them. */
    public String title = null;
    public String description = null;
}
