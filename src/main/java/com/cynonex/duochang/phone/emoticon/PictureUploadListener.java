/*
 * Handles HTTP upload progress for EmoticonPage's external-network route. On completion it asks
 * the page to send the upload result with a ResultSendCallback; on error it clears the page's
 * sending flag; the ready status is only logged.
 */
package com.cynonex.duochang.phone.emoticon;

import com.cynonex.Common.emoticon.EmoticonInfo;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvUtils.Logger;

class PictureUploadListener implements IOnLoadListener {
    final EmoticonPage page;
    final EmoticonInfo info;

    PictureUploadListener(EmoticonPage page, EmoticonInfo info) {
        this.page = page;
        this.info = info;
    }

    @Override
    public void onLoad(BaseLoadResult baseResult) {
        if (baseResult.status == LoadStatus.LoadStatus_Ready) {
            Logger.i(EmoticonPage.TAG, "图片开始上传");
        } else if (baseResult.status == LoadStatus.LoadStatus_Complete) {
            Logger.i(EmoticonPage.TAG, "图片成功上传到数据中心");
            // 发送协议
            page.sendUploadedResult(baseResult, new ResultSendCallback(this));
        } else if (baseResult.status == LoadStatus.LoadStatus_Error) {
            // An upload failure ends the send here, so the next picture click is accepted; no send
            // track is reported for it.
            page.sending = false;
            Logger.i(EmoticonPage.TAG, "图片上传失败");
        }
    }
}
