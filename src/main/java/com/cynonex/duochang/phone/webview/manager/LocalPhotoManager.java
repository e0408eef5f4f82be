package com.cynonex.duochang.phone.webview.manager;

import android.app.Activity;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.Core.Upload.BaseUploadParam;
import com.cynonex.EvSDK.common.Load.HttpUpload.HttpUploadManager;
import com.cynonex.EvUIKit.ui.EvToast;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.duochang.phone.R;
import com.cynonex.duochang.phone.manager.MvCallbackHolder;
import com.cynonex.duochang.phone.utils.LoadPhotosTask;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The photo MV: the phone's photos to pick from, the ones picked, the song the web page chose
 * (its parameters), and the MV made of them: the photos go up to the cloud's file server one
 * after another, then the box is told to make the MV (E432: the room's binding code, the song,
 * the blessing text, one record per photo with its address).
 */
public class LocalPhotoManager {

    public interface LocalPhotosListener {
        void onPhotosLoaded(ArrayList<String> photos);
    }

    private static final LocalPhotoManager instance = new LocalPhotoManager();

    private final ArrayList<String> selectedPhotos = new ArrayList<String>();
    private JSONObject photoParams = null;
    private LocalPhotosListener photosListener = null;

    public static LocalPhotoManager getInstance() {
        return instance;
    }

    public void setSelectedPhotos(List<String> photos) {
        selectedPhotos.clear();
        selectedPhotos.addAll(photos);
    }

    public List<String> getSelectedPhotos() {
        return new ArrayList<String>(selectedPhotos);
    }

    /** The song the web page chose for the MV (songid, songName, singerName, as HomeActivity reads them). */
    public void setPhotoParams(JSONObject params) {
        this.photoParams = params;
        WebDataManager.getInstance().setSongInfo(params);
    }

    public void setPhotosListener(LocalPhotosListener listener) {
        this.photosListener = listener;
    }

    /** Finds the phone's photos; the listener gets them. */
    public void loadPhotos(Activity activity) {
        LoadPhotosTask task = new LoadPhotosTask();
        task.bindActivity(activity);
        task.setListener(new LoadPhotosTask.LoadListener() {
            @Override
            public void onPhotosLoaded(ArrayList<String> imagePaths) {
                if (photosListener != null) {
                    photosListener.onPhotosLoaded(imagePaths);
                }
            }
        });
        task.execute();
    }

    /** Sends the picked photos and the text to the box as an MV; the callback hears when the box has it. */
    public void createMv(Activity activity, String blessWord, MvCallbackHolder.MvCallback callback) {
        EvToast.show(activity, R.string.mv_making);
        upload(activity, new ArrayList<String>(selectedPhotos), new ArrayList<String>(), blessWord, callback);
    }

    private void upload(final Activity activity, final List<String> photos, final List<String> urls,
                        final String blessWord, final MvCallbackHolder.MvCallback callback) {
        if (urls.size() == photos.size()) {
            send(activity, urls, blessWord, callback);
            return;
        }
        BaseUploadParam param = new BaseUploadParam();
        param.filePath = photos.get(urls.size());
        param.fileType = "201";
        param.listener = new IOnLoadListener() {
            @Override
            public void onLoad(BaseLoadResult result) {
                if (result.status == LoadStatus.LoadStatus_Complete) {
                    urls.add(result.url);
                    upload(activity, photos, urls, blessWord, callback);
                } else if (result.status == LoadStatus.LoadStatus_Error) {
                    EvToast.show(activity, R.string.mv_pic_send_fail);
                }
            }
        };
        HttpUploadManager.getInstance().upload(param);
    }

    private void send(final Activity activity, List<String> urls, String blessWord,
                      final MvCallbackHolder.MvCallback callback) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E432";
        packet.retMsgId = "E433";
        packet.sendBodyAttrs.put("roombindingcode", EvAppState.getInstance().getSession().getRoomBindingCode());
        packet.sendBodyAttrs.put("blessword", blessWord);
        if (photoParams != null) {
            packet.sendBodyAttrs.put("songid", photoParams.optString("songid"));
            packet.sendBodyAttrs.put("songname", photoParams.optString("songName"));
        }
        for (String url : urls) {
            JsonParams record = new JsonParams();
            record.put("url", url);
            packet.sendRecords.add(record);
        }
        packet.listener = new IOnNetRecvListener() {
            @Override
            public void onRecv(EvNetPacket reply) {
                if (reply.errorCode == 0) {
                    EvToast.show(activity, R.string.mv_make_success);
                    callback.onMvCreated();
                } else {
                    EvToast.show(activity, activity.getString(R.string.mv_make_fail) + " " + reply.errorMsg);
                }
            }
        };
        EvNetProxy.getInstance().send(packet);
    }
}
