/*
 * Holds what the room remote's interaction screens share: the tap names used by the click
 * statistics, an adapter for the rows of blessing templates, and the two-stage sending of a
 * picture to the box. AsyncTaskHolder compresses a Bitmap to JPEG on a background thread and hands
 * the bytes to HttpUploadManager. When the upload reports complete, it builds a ResultSender from
 * that upload result, which sends an E430 packet through EvNetProxy and relays the reply.
 * Cancellation is checked at each stage, so a cancelled task reports onCanceled rather than
 * progress or a result. Every callback uses the listener given to start, so start is the only way
 * to run the task.
 */
package com.cynonex.duochang.phone.Stb.Interaction;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.Logger;

import java.io.ByteArrayOutputStream;

/**
 * What the room's remote screens share: the names their taps are counted under, the list of
 * blessing templates, and the sending of a picture to the big screen. A picture goes up to the
 * cloud's file server first (HttpUploadManager); the box is then told to show it (E430: the
 * room's binding code, the kind of picture, the file's id and address).
 */
public final class InteractionEvents {

    /**
     * Tag for the warning logged when a picture upload fails.
     */
    private static final String TAG = "InteractionEvents";

    // the taps of the remote, as the click statistics name them
    public static final String PAUSE_PLAY = "暂停播放";
    public static final String ORI_ACC = "原唱伴唱";
    public static final String CUT_SONG = "切歌";
    public static final String RESONG = "重唱";
    public static final String MUTE = "静音";
    public static final String MIC_VOLUME_INC = "麦克风音量加";
    public static final String MIC_VOLUME_DEC = "麦克风音量减";
    public static final String MUSIC_VOLUME_INC = "音乐音量加";
    public static final String MUSIC_VOLUME_DEC = "音乐音量减";
    public static final String CONTROL_LIGHT = "灯光";
    public static final String CONTROL_MICRO = "音效";
    public static final String CONTROL_SERVICE = "呼叫服务";
    public static final String CHEER = "欢呼";
    public static final String BOOING = "倒彩";
    public static final String DRUM = "锣鼓";
    public static final String CABASA = "沙锤";
    public static final String SHAKE_START = "摇一摇";
    public static final String TEXT_PANEL = "文字模板";
    public static final String MORE_PANEL = "更多";
    public static final String EMOJI_PANEL = "表情";
    public static final String TAKE_PIC = "拍照";
    public static final String PICK_PIC = "相册";
    public static final String DICE = "游戏";
    public static final String TEXT_TEMPLATE_EVENT = "祝福语模板";
    public static final String EMOJI_EVENT = "祝福语表情";

    /**
     * Only constants and nested classes live here, so the class is never instantiated.
     */
    private InteractionEvents() {
    }

    /** The blessing templates of a string array, one row each. */
    public static class TextTemplateAdapter extends ArrayAdapter<String> {

        public TextTemplateAdapter(Context context, int arrayResId) {
            // Each entry of the string array resource becomes one row in the platform's one-line
            // list item layout.
            super(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(arrayResId));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The simple_list_item_1 row is a single TextView, so the cast holds. Size and colour
            // are set on every call because convertView may be a recycled row.
            TextView view = (TextView) super.getView(position, convertView, parent);
            view.setTextSize(15);
            view.setTextColor(0xFF333333);
            return view;
        }
    }

    /**
     * Tells the box to show a picture that is on the file server. The listener hears onStart,
     * then onFinish with whether the box took it and, when not, why.
     */
    public static class ResultSender {

        public interface ResultSendListener {
            void onStart();

            void onCanceled();

            void onProgress(long progress, long total);

            void onFinish(boolean success, String ret);
        }

        /**
         * The finished upload: its msg is sent as the picture's id and its url as its address.
         */
        private final BaseLoadResult upload;
        private final String type;
        /**
         * -1 means no request is outstanding. send sets it, and the reply or cancel resets it, so
         * cancel only acts while a request is pending.
         */
        private long requestId = -1;

        public ResultSender(Context context, BaseLoadResult upload, String type) {
            this.upload = upload;
            this.type = type;
        }

        /**
         * onStart is called synchronously before the packet goes out. onFinish comes from the
         * reply and carries the picture's url on success or the reply's errorMsg on failure. This
         * class never calls onProgress or onCanceled, and cancel does not notify the listener.
         */
        public void start(final ResultSendListener listener) {
            listener.onStart();
            EvNetPacket packet = new EvNetPacket();
            packet.msgId = "E430";
            packet.retMsgId = "E431";
            packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
            packet.sendBodyAttrs.put("type", type);
            packet.sendBodyAttrs.put("picid", upload.msg);
            packet.sendBodyAttrs.put("url", upload.url);
            packet.listener = new IOnNetRecvListener() {
                @Override
                public void onRecv(EvNetPacket reply) {
                    // The id is cleared before notifying, so a later cancel does nothing for a
                    // request that has already been answered.
                    requestId = -1;
                    listener.onFinish(reply.errorCode == 0, reply.errorCode == 0 ? upload.url : reply.errorMsg);
                }
            };
            // The id returned by send is kept so that cancel can withdraw the request.
            requestId = EvNetProxy.getInstance().send(packet);
        }

        public void cancel() {
            // Only a pending request is cancelled, and the id is reset so that repeated calls are
            // harmless.
            if (requestId >= 0) {
                EvNetProxy.getInstance().cancel(requestId);
                requestId = -1;
            }
        }
    }

    /**
     * Sends a picture to the big screen: it is made a JPEG off the main thread, uploaded, and the
     * box told (ResultSender). Listen with start(listener); cancel(true) stops it.
     */
    public static class AsyncTaskHolder extends AsyncTaskCompat<Void, Void, byte[]> {

        public interface PictureSendListener {
            void onStart();

            void onProgress(long progress, long max);

            void onCanceled();

            void onFinish(boolean success, String ret);
        }

        private final Context context;
        private final Bitmap bitmap;
        private final String type;
        private PictureSendListener listener = null;

        /** showStatus is whether the sender's screen shows how it goes (its listener does that). */
        public AsyncTaskHolder(Context context, Bitmap bitmap, boolean showStatus, String type) {
            this.context = context;
            this.bitmap = bitmap;
            this.type = type;
        }

        /**
         * The listener is stored before the task runs because onCancelled, onPostExecute and the
         * upload callbacks all call it. onStart fires on the calling thread, before any
         * compression.
         */
        public void start(PictureSendListener listener) {
            this.listener = listener;
            listener.onStart();
            executeParallely();
        }

        @Override
        protected byte[] doInBackground(Void... params) {
            // A null bitmap yields null bytes. onPostExecute reports that as failure "图片无效" and
            // uploads nothing.
            if (bitmap == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 90 of 100, written to memory rather than to a file.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            return out.toByteArray();
        }

        @Override
        protected void onCancelled() {
            // Relays the task's cancellation to the caller's listener.
            listener.onCanceled();
        }

        @Override
        protected void onPostExecute(byte[] jpeg) {
            if (jpeg == null) {
                listener.onFinish(false, "图片无效");
                return;
            }
            BaseUploadParam param = new BaseUploadParam();
            // The upload reads srcBytes from memory instead of a file path. The .jpg suffix
            // matches the JPEG compression above.
            param.usingFilePath = false;
            param.srcBytes = jpeg;
            param.suffixName = ".jpg";
            param.fileType = "201";
            param.listener = new IOnLoadListener() {
                @Override
                public void onLoad(BaseLoadResult result) {
                    // Once the task is cancelled, progress events are dropped silently. Any final
                    // status (complete or error) reports onCanceled instead, and no ResultSender
                    // is started.
                    if (isCancelled()) {
                        if (result.status != LoadStatus.LoadStatus_Loading) {
                            listener.onCanceled();
                        }
                        return;
                    }
                    if (result.status == LoadStatus.LoadStatus_Loading) {
                        // curSize and totalSize are passed on as progress and max.
                        listener.onProgress(result.curSize, result.totalSize);
                    } else if (result.status == LoadStatus.LoadStatus_Complete) {
                        // The whole upload result is handed over, so the box receives result.msg
                        // as picid and result.url as url.
                        new ResultSender(context, result, type).start(new ResultSender.ResultSendListener() {
                            @Override
                            public void onStart() {
                            }

                            @Override
                            public void onCanceled() {
                                listener.onCanceled();
                            }

                            @Override
                            public void onProgress(long progress, long total) {
                            }

                            @Override
                            public void onFinish(boolean success, String ret) {
                                // A cancel made while the box request is pending does not withdraw
                                // that request; only the listener's outcome changes to onCanceled.
                                if (isCancelled()) {
                                    listener.onCanceled();
                                    return;
                                }
                                listener.onFinish(success, ret);
                            }
                        });
                    } else if (result.status == LoadStatus.LoadStatus_Error) {
                        // The server's message goes to the log only; the user sees the generic
                        // "图片上传失败". Statuses other than loading, complete and error are ignored.
                        Logger.warn(TAG, "picture upload failed: " + result.msg);
                        listener.onFinish(false, "图片上传失败");
                    }
                }
            };
            HttpUploadManager.getInstance().upload(param);
        }
    }
}
