package com.cynonex.duochang.phone.kmbox;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.cynonex.Common.room.bind.BindController;
import com.cynonex.Common.server.host.ServerHost;
import com.cynonex.CommonUI.view.BaseTabActivity;
import com.cynonex.EvUtils.Logger;
import com.cynonex.duochang.phone.mdns.MDNSDeviceView;
import com.cynonex.duochang.phone.version2.MainApplication;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds the rooms' boxes on the LAN and binds one. A search asks every box (a UDP datagram
 * "KMBOX?" to the LAN's broadcast address, port 5694); each answers with one line of
 * key=value pairs joined by '&' (name, ip, deviceId, bindCode). After a second the boxes found
 * go to the search's callback, and, for a search that may show them, to the jump listener. The
 * page of boxes (MDNSDeviceView) shows in the home screen's overlay; a tap on a box binds it
 * with its bind code.
 */
public class KmBoxManager {

    private static final String TAG = "KmBoxManager";
    static final int DISCOVERY_PORT = 5694;
    private static final int SEARCH_MS = 1000;

    private static KmBoxManager instance = null;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Map<String, String>> boxes = new ArrayList<Map<String, String>>();
    private KmBoxJumpListener jumpListener = null;
    private KmBoxBindListener bindListener = null;
    private Map<String, String> bindTarget = null;
    private MDNSDeviceView page = null;
    private int search = 0;

    private KmBoxManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized KmBoxManager getInstance(Context context) {
        if (instance == null) {
            instance = new KmBoxManager(context);
        }
        return instance;
    }

    public void setJumpListener(KmBoxJumpListener listener) {
        this.jumpListener = listener;
    }

    public void resetSearch() {
        search++;
        boxes.clear();
    }

    /**
     * Searches the LAN (mode 0 at start, 1 asked by the user); the callback gets the boxes found,
     * and with mayShow the jump listener too.
     */
    public void requestBoxList(int mode, final KmBoxListCallback callback, final boolean mayShow) {
        final int thisSearch = ++search;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<Map<String, String>> found = discover();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisSearch != search) {
                            return;
                        }
                        boxes.clear();
                        boxes.addAll(found);
                        if (callback != null) {
                            callback.onResult(new ArrayList<Map<String, String>>(boxes));
                        }
                        if (mayShow && jumpListener != null && !boxes.isEmpty()) {
                            jumpListener.onJump(new ArrayList<Map<String, String>>(boxes));
                        }
                    }
                });
            }
        }, TAG).start();
    }

    private List<Map<String, String>> discover() {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            byte[] ask = "KMBOX?".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(ServerHost.getLanBroadcastAddress()),
                    DISCOVERY_PORT));
            long end = System.currentTimeMillis() + SEARCH_MS;
            byte[] buffer = new byte[1024];
            while (System.currentTimeMillis() < end) {
                socket.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
                DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(reply);
                } catch (SocketTimeoutException e) {
                    break;
                }
                Map<String, String> box = new HashMap<String, String>();
                for (String pair : new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        box.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                if (box.containsKey("deviceId")) {
                    box.put("roombindingcode", box.get("bindCode"));
                    box.put("isSelect", "0");
                    found.add(box);
                }
            }
        } catch (Exception e) {
            Logger.warn(TAG, "search failed: " + e);
        }
        return found;
    }

    /** Whether there are boxes to offer and their page is not showing. */
    public boolean canShowPage() {
        return !boxes.isEmpty() && !isPageShowing();
    }

    /** The page shows on the screen in front (a page left on a screen since closed does not count). */
    private boolean isPageShowing() {
        return page != null && page.getContext() == MainApplication.topActivity;
    }

    /** Shows the page of boxes in the home screen's overlay, or takes it away when it shows. */
    public void showBoxPage(boolean animated) {
        if (isPageShowing()) {
            hidePage();
            return;
        }
        Activity top = MainApplication.topActivity;
        if (!(top instanceof BaseTabActivity) || boxes.isEmpty()) {
            return;
        }
        FrameLayout overlay = ((BaseTabActivity) top).getOverlayView();
        page = new MDNSDeviceView(top, new ArrayList<Map<String, String>>(boxes), new MDNSDeviceView.Listener() {
            @Override
            public void onBoxSelected(Map<String, String> box) {
                setBindTarget(null, box);
                bind(box.get("bindCode"));
            }

            @Override
            public void onClose() {
                hidePage();
            }
        });
        overlay.removeAllViews();
        overlay.addView(page, new FrameLayout.LayoutParams(-1, -1));
        overlay.setVisibility(View.VISIBLE);
    }

    private void hidePage() {
        if (page != null && page.getParent() instanceof FrameLayout) {
            FrameLayout overlay = (FrameLayout) page.getParent();
            overlay.removeView(page);
            overlay.setVisibility(View.GONE);
        }
        page = null;
    }

    /** The box the next bind is for, and who is told how it went. */
    public void setBindTarget(KmBoxBindListener listener, Map<String, String> box) {
        this.bindListener = listener;
        this.bindTarget = box;
    }

    /** Binds the room with the box's bind code; on success the box is kept as the last one and its page goes. */
    public void bind(final String bindCode) {
        BindController.BindRequest request = new BindController.BindRequest();
        request.code = bindCode;
        request.listener = new BindController.BindListener() {
            @Override
            public void onBindResult(BindController.BindResult result) {
                if (result.bound && bindTarget != null) {
                    Map<String, String> saved = new HashMap<String, String>(bindTarget);
                    saved.put("bindCode", bindCode);
                    PreferenceStore.saveBox(context, saved);
                    hidePage();
                }
                if (bindListener != null) {
                    bindListener.onBindFinish(result.bound, result.bound ? 0 : -1);
                }
            }
        };
        BindController.getInstance().bind(context, request);
    }

    public void release() {
        search++;
        hidePage();
        jumpListener = null;
        bindListener = null;
    }
}
