package com.cynonex.Common.report;

import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetProxy;
import com.cynonex.EvUtils.JsonParams;

/**
 * Reports events and errors to the cloud (D040): a report type ("1" failed request, "3" user
 * track, "7" inner error codes), a description and message, and the data as the list "data".
 */
public class EventReporter {
    private static final String MSG_ID = "D040";

    /** The user's actions that are reported (as user track events, type "3"). */
    public enum EventType {
        Type_Member_Login
    }

    /** Reports the action with its data (the user logged in before, for a login), not waiting for the answer. */
    public static void report(EventType type, String data) {
        JsonParams content = new JsonParams();
        content.put("event", type.name());
        content.put("data", data);
        report(buildEvent("3", content, type.name(), null));
    }

    public static class ReportRequest {
        public String type = null;
        public JsonParams params = null;
    }

    /** An event of the type with its content (may be null), what was done and the error message. */
    public static JsonParams buildEvent(String type, JsonParams content, String desc, String msg) {
        JsonParams event = new JsonParams();
        event.put("type", type);
        event.put("desc", desc);
        event.put("msg", msg);
        if (content != null) {
            content.setName("content");
            event.addChild(content);
        }
        return event;
    }

    /** Sends an event and does not wait for the answer. */
    public static void report(JsonParams event) {
        ReportRequest request = new ReportRequest();
        request.type = event.getString("type");
        request.params = event;
        EvNetProxy.getInstance().send(packet(request));
    }

    /** Sends a report and waits for the answer (call it off the main thread); null when it was not answered. */
    public static EvNetPacket report(ReportRequest request) {
        return EvNetProxy.getInstance().sendSync(packet(request));
    }

    private static EvNetPacket packet(ReportRequest request) {
        EvNetPacket packet = new EvNetPacket();
        packet.msgId = MSG_ID;
        packet.retMsgId = "D041";
        packet.sendBodyAttrs.put("type", request.type);
        if (request.params != null) {
            request.params.setName("data");
            packet.sendOtherBodyDatas.add(request.params);
        }
        return packet;
    }
}
