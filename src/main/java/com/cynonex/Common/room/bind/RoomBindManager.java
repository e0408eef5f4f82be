package com.cynonex.Common.room.bind;

import com.cynonex.Common.room.bind.RoomBindContract.RoomBindListener;
import com.cynonex.Common.room.bind.RoomBindContract.RoomBindResult;
import com.cynonex.Common.Operation.InitOperation.MSTBOperationManager;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.ContextHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the phone's binding to a room: the bind state, whether a rebind runs, and the listeners
 * told of each bind's result. The binding itself (room binding code, room id, box address,
 * company code) is kept in the session. The exchange with the cloud and the box that binds and
 * rebinds reports to it through onBindStarted and onBindFinished.
 */
public class RoomBindManager {
    public static final int STATE_IDLE = 0; // 未绑定或绑定结束
    public static final int STATE_BINDING = 1; // 正在绑定

    private static RoomBindManager instance = null;

    private int bindState = STATE_IDLE;
    private boolean rebinding = false;
    private final List<RoomBindListener> listeners = new ArrayList<RoomBindListener>();

    public static synchronized RoomBindManager getInstance() {
        if (instance == null) {
            instance = new RoomBindManager();
        }
        return instance;
    }

    public void addListener(RoomBindListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(RoomBindListener listener) {
        listeners.remove(listener);
    }

    public int getBindState() {
        return bindState;
    }

    public boolean isBinding() {
        return bindState == STATE_BINDING;
    }

    public boolean isRebinding() {
        return rebinding;
    }

    /** A bind (or, with rebind, a rebind with a saved code) has been sent and waits for its answer. */
    public void onBindStarted(boolean rebind) {
        bindState = STATE_BINDING;
        rebinding = rebind;
    }

    /**
     * A bind has been answered. On success the session keeps the binding; then every listener is
     * told the result with its description.
     */
    public void onBindFinished(RoomBindResult result, Object desc, String roomBindingCode, String roomId,
                                  String boxAddress, String companyCode) {
        bindState = STATE_IDLE;
        rebinding = false;
        if (result == RoomBindResult.RESULT_SUCCESS) {
            EvAppState.getInstance().getSession().setRoomBinding(roomBindingCode, roomId, boxAddress, companyCode);
        }
        for (RoomBindListener l : new ArrayList<RoomBindListener>(listeners)) {
            l.onBindResult(result, desc);
        }
    }

    /** Binds again to the session's room after a token error. */
    public void rebind(String sessionId, String roomId, int type) {
        String code = EvAppState.getInstance().getSession().getRoomBindingCode();
        if (code != null && !isBinding()) {
            BindController.BindRequest request = new BindController.BindRequest();
            request.code = code;
            request.saved = true;
            BindController.getInstance().bind(null, request);
        }
    }

    /** The network changed: a bound room is bound again over the new link. */
    public void onNetworkChanged() {
        rebind(EvAppState.getInstance().getSession().getSessionId(), EvAppState.getInstance().getSession().getRoomId(), 0);
    }

    /** bindRoom's type: the user authorises the bind first. */
    public static final int TYPE_NEED_AUTH = 2;

    /**
     * Binds to the room by the code of a box on the LAN (the web page's local bind): the bind
     * itself (BindController), then the LAN link to the box (MSTBOperationManager). With type
     * TYPE_NEED_AUTH nothing is sent yet: the listeners are told RESULT_AUTH with the code, and
     * bindAuth binds once the user has authorised it.
     */
    public void bindRoom(String code, int type) {
        if (type == TYPE_NEED_AUTH) {
            for (RoomBindListener l : new ArrayList<RoomBindListener>(listeners)) {
                l.onBindResult(RoomBindResult.RESULT_AUTH, code);
            }
            return;
        }
        BindController.BindRequest request = new BindController.BindRequest();
        request.code = code;
        request.supportTypes = type;
        request.listener = new BindController.BindListener() {
            @Override
            public void onBindResult(BindController.BindResult result) {
                if (result.bound) {
                    MSTBOperationManager.InitParam param = new MSTBOperationManager.InitParam();
                    param.context = ContextHolder.getContext();
                    MSTBOperationManager.getInstance().init(param, null);
                }
            }
        };
        BindController.getInstance().bind(ContextHolder.getContext(), request);
    }

    /** The user authorised the bind to the room of this code. */
    public void bindAuth(String code) {
        bindRoom(code, -1);
    }
}
