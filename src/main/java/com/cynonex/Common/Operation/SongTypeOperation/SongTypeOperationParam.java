/*
 * Request parameters for a song-type query: page info for the server or database query, and extra
 * data attached to the request packet. paramIsEqual decides whether two requests count as the same
 * by adding extra-data and page-info checks to the base comparison.
 */
package com.cynonex.Common.Operation.SongTypeOperation;

import com.cynonex.Common.Operation.OperationUtils;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 歌曲类型请求参数信息封装
 * 
 *
 */
public class SongTypeOperationParam extends EvSDKRequest.OperationParam
{
    /**
     * 分页信息，当操作为分页查询时生效
     */
    public RequestParams.PageInfo pageInfo = null;
    
    /**
     * 额外数据
     */
    public Object extraData = null;
    
    @Override
    public boolean paramIsEqual(EvSDKRequest.OperationParam param)
    {
        if (super.paramIsEqual(param) == false)
        {
            return false;
        }
        if (param instanceof SongTypeOperationParam == false)
        {
            return false;
        }
        
        SongTypeOperationParam param2 = (SongTypeOperationParam) param;
        
        // A null on only one side means the requests differ; two nulls count as equal and fall
        // through to the page checks.
        if ((this.extraData == null && param2.extraData != null) ||
                (this.extraData != null && param2.extraData == null))
        {
            return false;
        }
        
        if (this.extraData != null && param2.extraData != null)
        {
            if (this.extraData.equals(param2.extraData) == false)
            {
                return false;
            }
        }

        
        if ((this.pageInfo == null && param2.pageInfo != null)
                || (this.pageInfo != null && param2.pageInfo == null))
        {
            return false;
        }
        
        // Only company code, start position and count are compared; for example, two requests
        // differing only by startPos 1 versus 21 are different.
        if (this.pageInfo != null && param2.pageInfo != null)
        {
            if (!OperationUtils.isEqual(this.pageInfo.companyCode, param2.pageInfo.companyCode))
            {
                return false;
            }
            if (this.pageInfo.startPos != param2.pageInfo.startPos)
            {
                return false;
            }
            if (this.pageInfo.requestNum != param2.pageInfo.requestNum)
            {
                return false;
            }
        }
        

        return true;
    }

}
