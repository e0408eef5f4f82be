/*
 * Sends room light control commands to the server and turns each reply into a finished operation.
 * onStart reads the style and the scene mode from the param and sends one E400 request for each
 * value that is set, expecting E401 back. The request carries controltype 30 for a style or 31 for
 * a scene mode, plus that value's code. Every request uses the same listener, which hands the
 * reply to handleResponse; handleResponse builds the result and calls notifyFinish with the param
 * that travelled in the packet's userInfo.
 */
package com.cynonex.Common.Operation.LightCtrlOperation;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.EvUtils.Logger;

/**
 * 包房灯光控制实现
 *
 */

public class LightCtrlOperation_KME extends LightCtrlOperation {
    private final static String TAG = LightCtrlOperation_KME.class.getSimpleName();

    public LightCtrlOperation_KME() {
        super();
    }

    @Override
    protected void onStart(OperationEvent event) {
        // The param must be a LightCtrlOperationParam, or the cast throws. If both style and
        // sceneMode are null, nothing is sent and this class never calls notifyFinish.
        super.onStart(event);
        LightCtrlOperationParam param = (LightCtrlOperationParam) event.param;
        LightCtrlOperationParam.LightStyle style = param.style;
        // Style codes run from 1 to 6 in declaration order under controltype 30; for example, Rock
        // sends controltype "30" and controlvalue "6".
        if (style != null) {
            switch (style) {
                case Dynamic:    //动感
                    Logger.error(TAG,"Dynamic");
                    sendControl("E400","E401",30,1,event.param);
                    break;
                case Soft:       //柔和
                    Logger.error(TAG,"Soft");
                    sendControl("E400","E401",30,2,event.param);
                    break;
                case Lightness:  //轻快
                    Logger.error(TAG,"Lightness");
                    sendControl("E400","E401",30,3,event.param);
                    break;
                case Lyric:      //抒情
                    Logger.error(TAG,"Lyric");
                    sendControl("E400","E401",30,4,event.param);
                    break;
                case Standard:   //标准
                    Logger.error(TAG,"Standard");
                    sendControl("E400","E401",30,5,event.param);
                    break;
                case Rock:       //摇滚
                    Logger.error(TAG,"Rock");
                    sendControl("E400","E401",30,6,event.param);
                    break;
                default:
                    break;
            }

        }

        // This block runs even after a style was sent, so a param holding both values produces two
        // requests. Each reply then reaches notifyFinish with the same param.
        LightCtrlOperationParam.SceneMode sceneMode = param.sceneMode;

        // Scene codes run from 1 to 9 for Automatic through ExhaustAir, under controltype 31.
        if (sceneMode != null) {
            switch (sceneMode) {
                case Automatic:
                    Logger.error(TAG,"Automatic");
                    sendControl("E400","E401",31,1,event.param);
                    break;
                case Draft:
                    Logger.error(TAG,"Draft");
                    sendControl("E400","E401",31,2,event.param);
                    break;
                case Karaokeck:
                    Logger.error(TAG,"Karaokeck");
                    sendControl("E400","E401",31,3,event.param);
                    break;
                case Downtempo:
                    Logger.error(TAG,"Downtempo");
                    sendControl("E400","E401",31,4,event.param);
                    break;
                case BusinessAffairs:
                    Logger.error(TAG,"BusinessAffairs");
                    sendControl("E400","E401",31,5,event.param);
                    break;
                case Clean:
                    Logger.error(TAG,"Clean");
                    sendControl("E400","E401",31,6,event.param);
                    break;
                case FullyClosed:
                    Logger.error(TAG,"FullyClosed");
                    sendControl("E400","E401",31,7,event.param);
                    break;
                case AirConditioning:
                    Logger.error(TAG,"AirConditioning");
                    sendControl("E400","E401",31,8,event.param);
                    break;
                case ExhaustAir:
                    Logger.error(TAG,"ExhaustAir");
                    sendControl("E400","E401",31,9,event.param);
                    break;
                // Luminance and Brightness break the sequence and send 21 and 22 instead of 10 and
                // 11.
                case Luminance:
                    Logger.error(TAG,"Luminance");
                    sendControl("E400","E401",31,21,event.param);
                    break;
                case Brightness:
                    Logger.error(TAG,"Brightness");
                    sendControl("E400","E401",31,22,event.param);
                    break;
                default:
                    break;
            }

        }


    }

    //发送灯光控制请求
    private void sendControl(String request,String response, int controltype, int controlvalue, Object object) {
        // userInfo carries the original param, so the shared listener can tell which operation a
        // reply belongs to; all three values are sent as strings.
        EvNetPacket send_packet = new EvNetPacket();
        send_packet.msgId = request;
        send_packet.retMsgId = response;
        send_packet.userInfo = (object);
        // The room binding code comes from the current session, so a session must exist before
        // onStart runs.
        send_packet.sendBodyAttrs.put("roombindingcode",EvAppState.getInstance().getSession().getRoomBindingCode());
        send_packet.sendBodyAttrs.put("controltype", String.valueOf(controltype));
        send_packet.sendBodyAttrs.put("controlvalue", String.valueOf(controlvalue));
        send_packet.listener = recvListener;
        EvNetProxy.getInstance().send(send_packet);
    }

    /**
     * One listener instance is shared by every request this object sends.
     */
    private IOnNetRecvListener recvListener = new IOnNetRecvListener() {
        @Override
        public void onRecv(EvNetPacket recv_packet) {
            handleResponse(recv_packet);
        }
    };

    /**
     * The reply's error code decides the result: 0 gives Success, and any other value gives
     * Failed. The error message and the inner code are copied over unchanged. The cast requires
     * createResult to return a LightCtrlOperationResult.
     */
    private void handleResponse(EvNetPacket recv_packet) {
        OperationParam mUserInfo = (OperationParam) recv_packet.userInfo;
        LightCtrlOperationResult result = (LightCtrlOperationResult) createResult();
        result.errorCode = recv_packet.errorCode;
        result.errorMsg = recv_packet.errorMsg;
        result.innerErrorCode = recv_packet.mInnerErrorCode;
        if (result.errorCode == 0) {
            result.resultType = OperationResult.ResultType.Success;
        } else {
            result.resultType = OperationResult.ResultType.Failed;
        }
        notifyFinish(mUserInfo, result);
    }

}
