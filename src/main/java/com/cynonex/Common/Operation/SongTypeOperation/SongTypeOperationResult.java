package com.cynonex.Common.Operation.SongTypeOperation;

import com.cynonex.Common.model.ListItem;
import com.cynonex.EvUtils.EvSDKRequest;

import java.util.ArrayList;

/**
 * 歌曲类型请求结果信息封装
 * 
 *
 */
public class SongTypeOperationResult extends EvSDKRequest.OperationResult
{
    
    /**
     * 返回的标题
     */
    public String title = null;
    
    /**
     * 返回的错误码
     */
    public int errorCode = -1;
    
    /**
     * 返回的错误信息
     */
    public String errorMessage = null;
    
    /**
     * 返回的内部错误码
     */
    public String innerErrorCode = null;
    
    /**
     * 返回的数据列表
     */
    public ArrayList<ListItem> items = null;
    
    /**
     * 返回的总条数
     */
    public int total = 0;
    
    /**
     * 返回时携带的额外数据
     */
    public Object extraData = null;
    
    /**
     * 图片地址前缀
     */
    public String picUrlHead = null;
}
