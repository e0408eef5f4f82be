/*
 * Checks the network by asking the DC for a validate code, applies the reply, and reports the
 * outcome to registered listeners through a single process-wide instance. initNetwork starts the
 * first check with an 8-second timeout, and later network-change events from NetState start
 * rechecks through recheckNetwork. Each request carries a fresh tag in checkerTag, and
 * recvListener drops any reply whose tag no longer matches, so replies to cancelled or timed-out
 * requests are ignored. The checking flag and the checkState bits are shared by all paths and
 * decide whether a reply is reported as an init result, a recheck result, or both.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.NetworkCheck;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IBaseEvent;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.Interfaces.IOnEventListener;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.NetState;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.UniqueDeviceTagUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.EvNetUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.certificate.CertUtil;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.netcore.NetManager;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.IOnNetRecvListener;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.Logger;

import java.util.Vector;

public class EvNetworkChecker
{
    static final String TAG = EvNetworkChecker.class.getName();

    /**
     * Message codes for handler: a recheck result is posted so listeners hear it on the handler's
     * thread, and the init timeout runs onInitFailed.
     */
    private static final int MSG_RECHECK_RESULT = 0xA0;
    private static final int MSG_INIT_TIMEOUT = 0xA1;

    private static EvNetworkChecker sInstance;
    private static boolean sInited;
    /**
     * Registered listeners. Add and remove skip null and duplicates, and notifyListeners iterates
     * over a copy.
     */
    private Vector<INetworkCheckerListener> listeners = new Vector<INetworkCheckerListener>();
    boolean initSucc = false;
    boolean checking = false;
    /**
     * Set by the first initNetwork or by initNetworkWhenNotConnect. Until then network-change
     * events are ignored, and afterwards initNetwork restarts the check instead of starting a
     * fresh one.
     */
    boolean initRequested = false;
    boolean recheckPending = false; // 网络状态变化时置为true，下次验证时切换到外网模式
    /**
     * Bit mask of STATE_INIT (1) and STATE_VERIFY (2) for the check under way. The value 3 arises
     * when initNetwork is called again, and it makes the reply go out as both a recheck and an
     * init result.
     */
    int checkState;
    DcConfig dcConfig = null;

    private static final int STATE_IDLE = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_VERIFY = 2;
    
    boolean grayTest = false;

    boolean verifySuccessWithDC = false; // 使用dc验证过
    boolean verifyingWithDC = false; // 正在使用dc验证过程中...
    
    private IBaseEvent netStateListener = new IBaseEvent()
    {

        @Override
        public void onEvent(Object sender, Object obj)
        {
            // recheckPending makes the next check reset NetManager and switch to external mode.
            if (initRequested)
            {
                recheckPending = true;
                recheckNetwork();
            }
        }
    };

    /**
     * Id of the outstanding validate-code request, or -1 when there is none; cancelVerify and
     * onInitFailed use it to cancel the request.
     */
    long verifyRequestId = -1;

    private IOnNetRecvListener recvListener = new IOnNetRecvListener()
    {

        @Override
        public void onRecv(EvNetPacket packet)
        {
            // Only replies tagged with the current checkerTag count. The tag is replaced on each
            // new request, on cancel and on timeout, so a stale reply stops here.
            if (packet.extraData == null)
                return;
            if (!packet.extraData.equals(checkerTag))
            {
                return;
            }

            verifyRequestId = -1;
            // checking is already false when the timeout or a restart ended this check, so the
            // late reply is dropped without notifying anyone.
            if (!checking)
            {
                Logger.i0(TAG, "init return, but timeout...");
                return;
            }
            handler.removeMessages(MSG_INIT_TIMEOUT);
            boolean succ = parseVerifyPacket(packet);
            initSucc = succ;
            if (succ == false)
            {
                // Only a 401 failure shows a toast with the server's message and clears
                // verifySuccessWithDC; other failures leave that flag unchanged.
                if (packet.errorCode == 401)
                {
                    setVerifyWithDCResult(false, packet.errorMsg);
                }
            }
            else
            {
                verifySuccessWithDC = succ;
            }
            verifyingWithDC = false;
            // With the STATE_VERIFY bit set, the recheck result goes through handler, so listeners
            // receive only the success flag carried in arg1.
            if ((checkState & STATE_VERIFY) != 0)
            // 验证网络，网络状态变化时
            {
                checking = false;
                sendCheckMessage(MSG_RECHECK_RESULT, succ ? 1 : 0, packet.errorCode);
                // For a plain recheck (state exactly 2), EvNetUtil is told the network changed
                // when getStateBoolean(1) holds.
                if (checkState == STATE_VERIFY)
                {
                    if (EvNetUtil.getStateBoolean(1))
                    {
                        EvNetUtil.onNetworkChange();
                    }
                }
                else
                { // initNetwork asked during this check: its caller waits for the init result
                    notifyListeners(CheckType.Check_InitNetwork, succ ? 1 : 0, packet.errorCode);
                }
            }
            else
            {
                Logger.d0(TAG, "end init");
                notifyListeners(CheckType.Check_InitNetwork, succ ? 1 : 0, packet.errorCode);
                if (succ)
                {
                    Logger.E(TAG, "网络初始化成功");                    
                }
                else
                {
                    Logger.i0(TAG, "网络初始化失败");                    
                }
                // checking is cleared only after the listeners run, so a recheckNetwork call made
                // from an init callback returns false.
                checking = false;
            }
        }

    };

    public static enum CheckType
    {
        Check_InitNetwork, Check_RecheckNetwork, Check_MAX
    };

    private EvNetworkChecker()
    {
        sInited = true;
        dcConfig = new DcConfig();
        NetState.getInstance().addNetworkChangeListener(netStateListener);
        EvNetUtil.setVerifyResultListener(verifyResultListener);
    }

    private void sendCheckMessage(int what, int arg1, int arg2)
    {
        if (handler == null)
        {
            return;
        }

        Message msg = handler.obtainMessage(what);
        msg.arg1 = arg1;
        msg.arg2 = arg2;
        handler.sendMessage(msg);
    }

    /**
     * Calls each listener from a copy taken under the lock, and skips any listener that an earlier
     * callback removed from the live list. datas carries extra values such as the error code.
     */
    private void notifyListeners(CheckType type, int result, Object... datas)
    {
        synchronized (this)
        {
            Vector<INetworkCheckerListener> listeners = new Vector<INetworkCheckerListener>(
                    this.listeners);
            for (int i = 0; i < listeners.size(); i++)
            {
                INetworkCheckerListener listener = listeners.get(i);
                if (this.listeners.contains(listener) && listener != null)
                {
                    listener.onCheckResult(type, result, datas);
                }
            }
        }
    }

    /**
     * isReCheck resets NetManager and forces external mode before the request. The first init
     * always passes true, and a recheck passes true only when a network change set recheckPending.
     */
    private void startVerify(boolean isReCheck)
    {
        if (isReCheck)
        {
            NetManager.getInstance().reset();
            NetState.getInstance().setNetworkMode(NetState.NetworkMode.IM_EXTERNAL);
        }
        Logger.E(TAG, "getvalidatecode:" + System.currentTimeMillis());
        verifyingWithDC = true;
        verifyRequestId = dcConfig.requestValidateCode(newRequestTag(),recvListener);
    }
    
    private void setVerifyWithDCResult(boolean verify, String errorMsg)
    {
        verifySuccessWithDC = verify;
        if (!verify && ContextHolder.getContext() != null)
        {
            android.widget.Toast.makeText(ContextHolder.getContext(), errorMsg, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Succeeds only for error code 0 with a non-empty authcode. validatecode and serverip are
     * stored only when both are non-empty, so a reply carrying just one of them keeps the previous
     * pair. grayTest is set from whether grayscaletest matches "0".
     */
    private boolean parseVerifyPacket(EvNetPacket packet)
    {
        if (packet.errorCode == 0)
        {
            String authcode = packet.recvBodyAttrs.get("authcode");
            if (StringUtils.isEmpty(authcode))
            {
                return false;
            }
            dcConfig.setAuthCode(authcode);
            String vcode = packet.recvBodyAttrs.get("validatecode");
            String serverip = packet.recvBodyAttrs.get("serverip");
            if (!StringUtils.isEmpty(vcode) && !StringUtils.isEmpty(serverip))
            {
                dcConfig.setValidateCode(vcode);
                dcConfig.setServerIp(serverip);
            }

            // 解析证书
            String crt = packet.recvBodyAttrs.get("crt");
            CertUtil.loadCertificate(CertUtil.decodeCertificate(crt));


            // 设备标识
            String devicetag = packet.recvBodyAttrs.get("devicetag");
            if (!StringUtils.isEmpty(devicetag))
            {
                UniqueDeviceTagUtil.setDeviceTagGotFromDC(devicetag);
            }
            
            String grayTestStr = packet.recvBodyAttrs.get("grayscaletest");
            if(StringUtils.isEqual("0", grayTestStr, false))
            {
                grayTest = true;
            }else
            {
                grayTest = false;
            }

            return true;
        }
        else
        {
            if (NetLogUtil.isHttpLogoutEnable())
            {
                Logger.i0(TAG, "error:" + packet.errorMsg);
            }
        }
        return false;
    }

    /**
     * While a check is running, this returns false without starting anything and also clears
     * recheckPending, so the reset asked for by that network change is not carried to a later
     * check. Otherwise it marks a pure verify and sends a request.
     */
    final boolean recheckNetwork()
    {
        synchronized (this)
        {
            if (checking)
            { // 仍然在检测过程中
                recheckPending = false;
                return false;
            }
            checkState = STATE_VERIFY;
            checking = true;
            startVerify(recheckPending);
            recheckPending = false;
        }
        return true;
    }

    /**
     * Cancels the outstanding request if there is one and always rotates the tag, so even a reply
     * already in flight is ignored.
     */
    private void cancelVerify()
    {
        if (verifyRequestId >= 0)
        {
            EvNetProxy.getInstance().cancel(verifyRequestId);
            verifyRequestId = -1;
        }
        newRequestTag();
    }

    /**
     * Unregisters the network-change listener and clears the singleton, so the next getInstance
     * builds a checker with default state.
     */
    public static void destoryInstance()
    {
        if (sInstance != null)
        {
            NetState.getInstance().removeNetworkChangeListener(sInstance.netStateListener);
        }
        sInited = false;
        sInstance = null;
    }

    private void retryVerify()
    {
        verifyRequestId = dcConfig.requestValidateCode(newRequestTag(),recvListener);
    }

    static String checkerTag = "checker";

    static String newRequestTag()
    {
        // The tag is the class name plus the current time in milliseconds. recvListener compares
        // each reply's extraData against the latest value.
        checkerTag = TAG + System.currentTimeMillis();
        return checkerTag;
    }

    public interface INetworkCheckerListener
    {
        public static final int RESULT_SUCCESS = 1;
        public static final int RESULT_FAIL = 0;
        public static final int RESULT_CANCEL = -1;

        /** @param args
         * * Check_InitNetwork : [errCode<Integer>]
         * 
         * */
        public void onCheckResult(CheckType type, int result, Object... args);
    }

    private void scheduleInitTimeout()
    {
        // 8000 ms after the first initNetwork, onInitFailed ends the check unless a reply removed
        // this message first.
        handler.sendMessageDelayed(handler.obtainMessage(MSG_INIT_TIMEOUT), 8000);
    }

    /**
     * Built with the no-argument constructor, so it handles messages on the Looper of the thread
     * that first calls getInstance.
     */
    Handler handler = new Handler()
    {

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case MSG_RECHECK_RESULT:
                notifyListeners(CheckType.Check_RecheckNetwork, msg.arg1);
                break;
            case MSG_INIT_TIMEOUT:
                onInitFailed();
                break;
            default:
                break;
            }
        }
    };

    public static synchronized EvNetworkChecker getInstance()
    {
        if (sInstance == null)
        {
            sInstance = new EvNetworkChecker();
        }
        return sInstance;
    }

    private void onInitFailed()
    {
        // Cancels the pending request and rotates the tag so a late reply is dropped, then reports
        // an init failure to listeners with result 0 and error code -50.
        if (verifyRequestId >= 0)
        {
            EvNetProxy.getInstance().cancel(verifyRequestId);
            verifyRequestId = -1;
        }
        newRequestTag();
        notifyListeners(CheckType.Check_InitNetwork, 0, -50);
        Logger.i0(TAG, "网络初始化失败:" + System.currentTimeMillis());
        checking = false;
    }

    public static boolean isInited()
    {
        return sInited;
    }

    public void addCheckerListener(INetworkCheckerListener listener)
    {
        if (listener != null && !listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public String getDCAddr()
    {
        return dcConfig.getAddr();
    }

    public String getDCAuthCode()
    {
        return dcConfig.getAuthCode();
    }

    public String getDCValidCode()
    {
        return dcConfig.getValidateCode();
    }

    /**
     * 初始化网络协议，请求dc站点并验证网络
     * */
    public boolean initNetwork()
    {
        // A repeated call removes the timeout, cancels any pending request, forces checking off
        // and starts a recheck, and this restarted check has no timeout. Setting the STATE_INIT
        // bit afterwards makes its reply also count as an init result, and this path always
        // returns true.
        if (initRequested)
        {
            synchronized (this)
            {
                // Asked again (another part of the app starting): a fresh check, whose result goes to the
                // listeners as an init too; a check still under way gives way to it.
                handler.removeMessages(MSG_INIT_TIMEOUT);
                cancelVerify();
                checking = false;
                recheckNetwork();
                checkState |= STATE_INIT;
                return true;
            }
        }

        synchronized (this)
        {
            // On the first call, this returns false while a check is running; otherwise it starts
            // a resetting request together with the timeout.
            if (checking)
            { // 仍然在检测过程中
                return false;
            }
            checkState = STATE_INIT;
            initRequested = true;
            checking = true;
            Logger.E(TAG, "initnetwork:" + System.currentTimeMillis());
            startVerify(true);
            scheduleInitTimeout();
        }
        return true;
    }

    /** 初始化时没有网络时调用，之后网络状态变化时才重新验证网络 */
    public void initNetworkWhenNotConnect()
    {
        // Sends no request now. A later network change starts a recheck, and a later initNetwork
        // takes the repeated-call path.
        initRequested = true;
    }
    
    public boolean isGrayTest()
    {
        return grayTest;
    }

    public boolean isInitNetworkSucc()
    {
        return initSucc;
    }

    public boolean isNetworkChecking()
    {
        // isNetworkChecking and isVerifying both report the same checking flag.
        return checking;
    }

    public boolean isVerifySuccessWithDC()
    {
        return verifySuccessWithDC;
    }

    public boolean isVerifying()
    {
        return checking;
    }

    public boolean isVerifyingWithDC()
    {
        return verifyingWithDC;
    }

    public void removeCheckerListener(INetworkCheckerListener listener)
    {
        if (listener != null && listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    public void setAppIDKey(String appID, String appKey)
    {
        // The package name passed on is null when ContextHolder has no context.
        String packageName = null;
        if (ContextHolder.getContext() != null)
        {
            packageName = ContextHolder.getContext().getPackageName();
        }
        dcConfig.setAppIdKey(appID, appKey, packageName);
    }

    private IOnEventListener verifyResultListener = new IOnEventListener()
    {

        @Override
        public void onEvent(Object sender)
        {
            // Takes verify results reported through EvNetUtil; senders that are not Boolean are
            // ignored.
            if (sender instanceof Boolean)
            {
                verifySuccessWithDC = (Boolean)sender;
            }
        }
    };

}
