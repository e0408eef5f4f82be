/*
 * A bind sets the shared field current, checks the code and asks for the token, then sends E406.
 * Every path ends in finish, either at once for a bad code or a token error, or when the box
 * replies. finish first drops results whose request was replaced by a newer bind, then reports to
 * RoomBindManager. Only a request that is still current and has a listener is told, once, and
 * current is then cleared.
 */
package com.cynonex.Common.room.bind;

import android.content.Context;

import com.cynonex.Common.room.bind.RoomBindContract.RoomBindResult;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Encrypt.EvNetEncryptUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.EvStbTokenGetter;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Binds the phone to a room by its bind code: the bind token for the venue's company code from the cloud (D026;
 * when the cloud cannot be reached the bind goes on without one), then the bind message E406 to the box that the
 * code names (roombindingcode, token; reply E407 with roomid, roomname, companycode). RoomBindManager keeps the state and
 * the binding; the request's listener gets one final result (resultType 1).
 */
public class BindController
{
    private static final String TAG = "EvRoomBindManager";
    /**
     * Created lazily; getInstance is synchronized so only one instance is made.
     */
    private static BindController instance = null;

    /** The request being bound; a result for an older one is dropped. */
    private BindRequest current = null;

    public static class BindRequest
    {
        public String code = null;
        public boolean manual = false;
        public int supportTypes = 0;
        /** The code is the saved one, bound again. */
        public boolean saved = false;
        public boolean wanBind = false;
        public BindListener listener = null;
    }

    public interface BindListener
    {
        void onBindResult(BindResult result);
    }

    public static class BindResult
    {
        /** 1 the bind's outcome, 2 loading progress, 3 a message to show before leaving. */
        public int resultType = 1;
        public int progress = 0;
        public boolean bound = false;
        public boolean roomBinded = false;
        public boolean manual = false;
        public boolean codeChanged = false;
        public int qrCodeType = 0;
        public final Map<String, String> extras = new HashMap<String, String>();
        public String url = null;
        public String title = null;
    }

    public static synchronized BindController getInstance()
    {
        if (instance == null)
        {
            instance = new BindController();
        }
        return instance;
    }

    /** Forgets the request under way: RoomBindManager still gets its result, its listener does not. */
    public void reset()
    {
        // With current null, finish's first check lets a late result through to RoomBindManager,
        // but its second check keeps it from the listener.
        current = null;
    }

    public void bind(Context context, final BindRequest request)
    {
        // Set before the code is checked, so even an immediate bad-code failure reaches this
        // request's listener, and any earlier request becomes stale.
        current = request;
        // A null code strips to "", which isValid rejects.
        final String code = BindCodeValidator.strip(request.code);
        if (!BindCodeValidator.isValid(code))
        {
            // Reported before onBindStarted; onBindFinished still leaves the state idle.
            finish(request, code, null, EvNetworkConst.ERROR_CODE_BINDCODE_ERROR, null);
            return;
        }
        // With saved set, isRebinding stays true until finish reports.
        RoomBindManager.getInstance().onBindStarted(request.saved);
        // The company code comes from the stripped code: for "0ABC12345678" it is "ABC".
        boolean asked = EvStbTokenGetter.getInstance().getTokenFromServer(BindCodeValidator.getCompanyCode(code),
                new EvStbTokenGetter.IOnGetTokenListener()
                {
                    @Override
                    public void onGetToken(boolean isResultSuccess, int errorCode, String errorMsg)
                    {
                        // A token network error goes on to bind only while
                        // ENABLE_BINDING_IF_GETTOKEN_TIMEOUT is set; every other error ends the
                        // bind.
                        if (isResultSuccess || (errorCode == EvNetworkConst.NET_ERROR_CODE
                                && EvNetworkConst.ENABLE_BINDING_IF_GETTOKEN_TIMEOUT))
                        {
                            sendBind(request, code);
                        }
                        else
                        {
                            // The app-too-old code gets the fixed message instead of the one
                            // received.
                            finish(request, code, null, errorCode,
                                    errorCode == EvNetworkConst.ERROR_CODE_APP_VERSION_TOO_OLD_BIND
                                            ? EvNetworkConst.ERROR_MSG_APP_VERSION_TOO_OLD_BIND : errorMsg);
                        }
                    }
                });
        // On a false return the bind message is sent at once, without waiting for the token
        // listener.
        if (!asked)
        {
            sendBind(request, code);
        }
    }

    private void sendBind(final BindRequest request, final String code)
    {
        String token = EvNetEncryptUtil.getEncryptedBindToken();
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = "E406";
        packet.retMsgId = "E407";
        packet.extraData = TAG + System.currentTimeMillis();
        packet.dstAddr = BindCodeValidator.getBoxAddress(code);
        packet.resendTimes = EvNetworkConst.ROOM_BIND_RESEND_TIMES;
        packet.sendBodyAttrs.put("roombindingcode", code);
        // Without a stored token, "0" is sent in its place.
        packet.sendBodyAttrs.put("token", StringUtils.isEmpty(token) ? "0" : token);
        packet.listener = new IOnNetRecvListener()
        {
            @Override
            public void onRecv(EvNetPacket reply)
            {
                finish(request, code, reply, reply.errorCode, reply.errorMsg);
            }
        };
        EvNetProxy.getInstance().send(packet);
    }

    private void finish(BindRequest request, String code, EvNetPacket reply, int errorCode, String errorMsg)
    {
        if (current != null && request != current)
        {
            return;
        }
        // Success needs both a reply and error code 0; every early failure passes no reply.
        boolean bound = reply != null && errorCode == 0;
        // Read before onBindFinished stores the new binding, so codeChanged compares against the
        // previous code.
        String oldCode = EvAppState.getInstance().getSession().getRoomBindingCode();
        if (bound)
        {
            String companyCode = reply.recvBodyAttrs.get("companycode");
            EvAppState.getInstance().getSession().setSupportFlags(reply.recvBodyAttrs.get("supportflag"));
            EvAppState.getInstance().getSession().setDeviceName(reply.recvBodyAttrs.get("roomname"));
            // The company code in the reply is preferred, and the code's own is the fallback; the
            // box address always comes from the code.
            RoomBindManager.getInstance().onBindFinished(RoomBindResult.RESULT_SUCCESS, null, code,
                    reply.recvBodyAttrs.get("roomid"), BindCodeValidator.getBoxAddress(code),
                    StringUtils.isEmpty(companyCode) ? BindCodeValidator.getCompanyCode(code) : companyCode);
        }
        else
        {
            // errorMsg becomes the description every RoomBindManager listener receives.
            RoomBindManager.getInstance().onBindFinished(RoomBindResult.RESULT_FAIL, errorMsg, null, null, null, null);
        }
        if (request != current || request.listener == null)
        {
            return;
        }
        // Cleared so the listener gets exactly one result.
        current = null;
        BindResult result = new BindResult();
        result.bound = bound;
        result.roomBinded = bound;
        result.manual = request.manual;
        // Binding "B" while "A" was saved gives true; binding the saved code again gives false.
        result.codeChanged = bound && !code.equals(oldCode);
        request.listener.onBindResult(result);
    }
}
