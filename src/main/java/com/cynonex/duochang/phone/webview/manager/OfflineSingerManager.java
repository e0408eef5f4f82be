package com.cynonex.duochang.phone.webview.manager;

import com.cynonex.Common.Operation.SingerOperation.SingerOfflineDB.SingerOfflineOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperation;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationParam;
import com.cynonex.Common.Operation.SingerOperation.SingerOperationResult;
import com.cynonex.Common.data.json.JsSingerInfo;
import com.cynonex.Common.data.json.JsSingerType;
import com.cynonex.Common.model.RequestParams;
import com.cynonex.Common.model.SingerInfo;
import com.cynonex.Common.utils.ImageUrls;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.duochang.phone.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The singers of the box's library kept on the phone (the offline database), for the web page:
 * the singer types (the library's type ids 1, 2, 3… named by the array offline_singer_types) and
 * the singers of a type, by initials.
 */
public class OfflineSingerManager extends BaseManager {

    private static OfflineSingerManager instance = null;

    private final SingerOperation singers = new SingerOfflineOperation();

    public static synchronized OfflineSingerManager getInstance() {
        if (instance == null) {
            instance = new OfflineSingerManager();
        }
        return instance;
    }

    public void requestSingerTypeList(String startPos, String requestNum) {
        String[] names = ContextHolder.getContext().getResources().getStringArray(R.array.offline_singer_types);
        int start = Math.max(0, toInt(startPos, 0));
        int count = toInt(requestNum, names.length);
        List<JsSingerType> types = new ArrayList<JsSingerType>();
        for (int i = start; i < names.length && (count <= 0 || types.size() < count); i++) {
            types.add(new JsSingerType(String.valueOf(i + 1), names[i]));
        }
        sendList("getOfflineSingerTypeList", names.length, start, types);
    }

    /** The singers of the type (categoryId) whose initials start with typeCode, size of them from offset. */
    public void requestSingerList(String categoryId, String size, String offset, String typeCode) {
        RequestParams.SingerQueryParam query = new RequestParams.SingerQueryParam();
        query.songsterTypeId = categoryId;
        query.letterIndex = typeCode;
        query.startPos = toInt(offset, 0);
        query.requestNum = toInt(size, query.requestNum);
        querySingers(singers, "getOfflineSingerList", query, null);
    }

    /**
     * Runs the singer query on the operation and answers the page with the singers found (their
     * pictures under picUrlHead, or the box's by name when there is none).
     */
    void querySingers(SingerOperation operation, final String name, final RequestParams.SingerQueryParam query,
                      SingerOperationParam.RequestType type) {
        SingerOperationParam param = new SingerOperationParam(query);
        if (type != null) {
            param.requestType = type;
        }
        operation.start(param, operation.createObserver(this, null, new EvSDKRequest.OperationListener() {
            @Override
            public void onEvent(EvSDKRequest.OperationEvent event) {
                SingerOperationResult result = (SingerOperationResult) event.result;
                if (result.resultType != EvSDKRequest.OperationResult.ResultType.Success) {
                    sendError(name, result.errorCode, result.errorMsg);
                    return;
                }
                List<JsSingerInfo> list = new ArrayList<JsSingerInfo>();
                if (result.songs != null) {
                    for (SingerInfo singer : result.songs) {
                        JsSingerInfo info = new JsSingerInfo();
                        info.id = singer.id;
                        info.name = singer.name;
                        info.url = result.picUrlHead != null && singer.mfId != null
                                ? result.picUrlHead + "/" + singer.mfId : ImageUrls.getSingerImageUrlByName(singer.name);
                        list.add(info);
                    }
                }
                sendList(name, Math.max(result.totalNum, list.size()), query.startPos, list);
            }
        }));
    }
}
