/*
 * Ends the external-network send chain after PictureUploadListener, reaching the page and emoticon
 * through that listener. On finish it announces the emoticon if the send succeeded, reports the
 * outcome and clears the sending flag; a cancel only clears the flag.
 */
package com.cynonex.duochang.phone.emoticon;

import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.Stb.Interaction.InteractionEvents;

class ResultSendCallback implements InteractionEvents.ResultSender.ResultSendListener {
    final PictureUploadListener l;

    ResultSendCallback(PictureUploadListener uploadListener) {
        l = uploadListener;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onCanceled() {
        l.page.sending = false;
    }

    @Override
    public void onProgress(long progress, long total) {
    }

    @Override
    public void onFinish(boolean success, String ret) {
        Logger.d(EmoticonPage.TAG, "magicface is not supported, but pic supported -- external network. upload result=" + success);
        if (success) {
            l.page.announceEmoticonSent(l.info);
        }

        // 打点：上传发送魔法表情
        l.page.uploadSendTrack(l.info, success);
        l.page.sending = false;
    }
}
