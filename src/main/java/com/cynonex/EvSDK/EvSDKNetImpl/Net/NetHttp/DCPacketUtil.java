/*
 * Converts between HTTP JSON replies and the nested JsonParams tree that NetRequest carries. On
 * receive, parseHttpResponse reads the body, checks Content-Type, stores the sessionid header, and
 * then parseJsonString and parseJsonPacket build responseParams through appendJsonToPacket and
 * buildPacketFromJson. Any failure instead writes errorcode -50, a message and an innererrorcode
 * made of the converted msgId plus the letter C. On send, getRequestJsonString and getJsonFromData
 * walk JsonParams back into a JSONObject or JSONArray and drop null children and empty objects. A
 * parallel private set of helpers turns JSON into plain maps and lists.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp;

import com.cynonex.EvSDK.EvSDKCoreNet.NetRequest;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.EvNetworkConst;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.NetHttp.response.HttpResponseReader;
import com.cynonex.EvSDK.EvSDKNetImpl.Net.BasePacketUtil;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 数据中转组件接口实现类。
 */
public class DCPacketUtil extends BasePacketUtil {


    //==========================================================================================================
    /////////////////////////////////////// 服务层应用 ////////////////////////////////////////////////////
    /**
     * 将json字符串解析到回包中
     *
     * @param respondPacket 回包句柄
     */
    public static boolean parseJsonPacket(JsonParams respondPacket, String retMsg) {
        // Null or empty text fails without touching respondPacket.
        if (StringUtils.isEmpty(retMsg)) {
            return false;
        }

        try {
            // Only a JSON object is accepted at the top level; a top-level array or bad syntax
            // throws JSONException.
            JSONObject jsonObj = new JSONObject(retMsg);
            // A null element name makes appendJsonToPacket merge the top-level keys straight into
            // respondPacket instead of nesting them under a child.
            appendJsonToPacket(respondPacket, null, jsonObj);
            return true;
        } catch (JSONException e) {
            // After a parse error the packet is cleared, so no half-filled keys remain, and the
            // method returns false.
            if (NetLogUtil.isHttpLogoutEnable()) {
                Logger.debug("readJsonString exception" + e.getMessage());
            }

            // 包格式出错
            respondPacket.clear();
        }

        return false;
    }

    public static boolean parseJsonString(NetRequest packet, String retMsg) {
        // The raw bytes are stored before parsing, so the body is kept even when parsing fails;
        // getBytes uses the platform default charset.
        packet.data.responseBytes = retMsg.getBytes();
        packet.data.responseLength = packet.data.responseBytes.length;
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.debug("retMsg = " + retMsg);
        }
        // On failure, the error keys are written after parseJsonPacket has returned false, and on
        // a JSON error it has already cleared the map.
        if (!parseJsonPacket(packet.data.responseParams, retMsg)) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                Logger.debug("格式出错");
            }


            // innererrorcode is the result of convertMsgId(msgId) followed by the letter C.
            packet.data.responseParams.put("errorcode", String.valueOf(-50));
            packet.data.responseParams.put("errormessage", "抱歉！服务器开小差啦");


            // 添加内部错误码
            String errorCode = InnerErrorCode.convertMsgId(packet.msgId) + "C";
            packet.data.responseParams.put("innererrorcode", errorCode);

            return false;
        }
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.debug("error code " + BasePacketUtil.getElementValue(packet.data.responseParams, "errorcode") +
                    " errorMsg = " + BasePacketUtil.getElementValue(packet.data.responseParams, "errormessage"));
        }
        // The raw reply text is kept under responsemsg only when parsing succeeds.
        packet.requestInfo.put("responsemsg", retMsg);
        return true;
    }

    public static void parseHttpResponse(NetRequest packet, HttpResponse response) {
        // A null result means no body was read, and the else branch fills the default network
        // error message.
        String retMsg = HttpResponseReader.read(response);
        if (NetLogUtil.isHttpLogoutEnable()) {
            Logger.print(retMsg);
        }
        if (null != retMsg) {
            // 服务器是否有返回content-type
            String contentType = getResponseHeader(response, "Content-Type");
            // The header must contain the substring text/json. A reply typed application/json does
            // not match, so it takes the error branch, although its body bytes are still stored.
            if (null != contentType && contentType.contains("text/json")) {
                // 将session id存储到NetRequestData的map变量中
                packet.data.headerValues.put("sessionid", getResponseHeader(response, "sessionid"));
                // The boolean result is ignored because any error is already written into
                // responseParams.
                parseJsonString(packet, retMsg);
            } else {
                packet.data.responseBytes = retMsg.getBytes();
                packet.data.responseLength = packet.data.responseBytes.length;
                packet.data.responseParams.put("errorcode", String.valueOf(-50));
                packet.data.responseParams.put("errormessage", "抱歉！服务器开小差啦");
                // 添加内部错误码
                String errorCode = InnerErrorCode.convertMsgId(packet.msgId) + "C";
                packet.data.responseParams.put("innererrorcode", errorCode);
            }
        } else {
            if (NetLogUtil.isHttpLogoutEnable()) {
                Logger.warn("回复包格式出错");
            }
            packet.data.responseParams.put("errorcode", String.valueOf(-50));
            packet.data.responseParams.put("errormessage", EvNetworkConst.getDefaultNetErrorMsg());
            // 添加内部错误码
            String errorCode = InnerErrorCode.convertMsgId(packet.msgId) + "C";
            packet.data.responseParams.put("innererrorcode", errorCode);
        }
    }

    /**
     * Returns null when requestParams converts to an empty object or when conversion throws.
     */
    public static String getRequestJsonString(NetRequest request) {
        JSONObject jsonChildObject;
        try {
            jsonChildObject = toJsonObject(request.data.requestParams);
            // 转成字符串
            if (null != jsonChildObject) {
                return jsonChildObject.toString();
            }
        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
        }
        return null;
    }
    /////////////////////////////////////// 服务层应用 End ///////////////////////////////////////////////

    //==========================================================================================================
    /////////////////////////////////////// 协议层应用 ////////////////////////////////////////////////////
    public static Object getJsonFromData(JsonParams ssPacket) {
        // isArray chooses the JSON shape. An array result can also be null when every element
        // converts to nothing.
        if (ssPacket.isArray) {
            return DCPacketUtil.toJsonArray(ssPacket);
        } else {
            try {
                JSONObject jsonObj = DCPacketUtil.toJsonObject(ssPacket);
                if (null != jsonObj) {
                    return jsonObj;
                }
            } catch (Exception e) {
                if (NetLogUtil.isHttpLogoutEnable()) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }


    // Json打包 //////////////////////////////////////////////////////////////////////////
    private static JSONObject toJsonObject(JsonParams ssPacket) {
        if (null == ssPacket) {
            return null;
        }
        JSONObject jsonObj = new JSONObject();
        try {
            int size = ssPacket.size();
            for (int i = 0; i < size; i++) {
                String key;
                Object value;
                JsonParams childPacket = ssPacket.getChild(i);
                if (childPacket == null) {
                    continue;
                }

                // Each child becomes one key. Array children become a JSONArray, children that
                // have their own children become nested objects, and leaves use getValue.
                if (childPacket.isArray) {
                    key = childPacket.getName();
                    value = toJsonArray(childPacket);
                } else {
                    if (childPacket.size() > 0) {
                        key = childPacket.getName();
                        value = toJsonObject(childPacket);
                    } else {
                        key = childPacket.getName();
                        value = childPacket.getValue();
                    }
                }
                // A later child with the same name overwrites an earlier one. A null value from an
                // empty sub-object or array makes org.json's put remove the key, so empty branches
                // vanish from the output.
                jsonObj.put(key, value);
            }

        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
            return null;
        }
        // An object with no keys is returned as null so that parents and callers can skip it.
        if (jsonObj.length() == 0) {
            return null;
        }
        return jsonObj;
    }

    /**
     * 1、去除空的ssPacket
     */
    private static JSONArray toJsonArray(JsonParams ssPacket) {
        if (null == ssPacket) {
            return null;
        }
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObj;
        try {
            int size = ssPacket.size();
            for (int i = 0; i < size; i++) {
                JsonParams childPacket = ssPacket.getChild(i);
                if (childPacket == null) {
                    continue;
                }
                // Each element is converted as an object, and elements that come back null are
                // left out; for example, three elements with one empty one give an array of two.
                jsonObj = toJsonObject(childPacket);
                if (null != jsonObj) {
                    jsonArray.put(jsonObj);
                }
            }
        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
            return null;
        }
        // An array left empty becomes null, and the parent's put then drops its key.
        if (jsonArray.length() == 0) {
            return null;
        }
        return jsonArray;
    }
    //////////////////////////////////////////////////////////////////////////

    private static void setDefaultError(NetRequest packet) {
        // Writes the same -50 error as the parse paths but with no innererrorcode.
        packet.data.responseParams.put("errorcode", String.valueOf(-50));
        packet.data.responseParams.put("errormessage", EvNetworkConst.getDefaultNetErrorMsg());
    }

    /**
     * Returns null for an object with no usable keys or on an exception, and fillMapFromJson then
     * skips that key.
     */
    private static Map<String, Object> parseJsonToMap(JSONObject jsonChild) {
        Map<String, Object> map = new HashMap<>();
        try {
            Iterator<?> it = jsonChild.keys();
            fillMapFromJson(it, jsonChild, map);
            if (map.size() > 0) {
                return map;
            }
        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * Walks the keys from it over jsonChild. Nested objects become named children, arrays become
     * isArray children, and numbers become strings. For example, {"a":1,"b":true} yields a="1",
     * and b is only logged and skipped because Boolean is not handled.
     */
    private static JsonParams buildPacketFromJson(Iterator<?> it, JSONObject jsonChild) throws Exception {
        String key;
        Object value;
        JsonParams childPacket = new JsonParams();
        while (it.hasNext()) {
            key = (String) it.next();
            value = jsonChild.get(key);
            if (value instanceof JSONObject) {
                appendJsonToPacket(childPacket, key, (JSONObject) value);
            } else {
                if (value instanceof JSONArray) {
                    JSONArray jsonArray = (JSONArray) value;
                    JsonParams groupPacket = buildPacketFromJsonArray(jsonArray);
                    if (groupPacket != null) {
                        groupPacket.setName(key);
                        childPacket.addChild(groupPacket);
                    }
                } else {
                    // Only Long, Integer and Float are converted, so a Double is not a String and
                    // reaches the skip branch.
                    if (value instanceof Long || value instanceof Integer || value instanceof Float) {
                        // 数值转为字符串
                        value = String.valueOf(value);
                    }
                    if (value instanceof String) {
                        childPacket.put(key, (String) value);
                    } else {
                        if (NetLogUtil.isHttpLogoutEnable()) {
                            Logger.error("", "invalid type:" + key + "=" + value + "," + value.getClass().getName());
                        }
                    }
                }
            }
        }
        return childPacket;
    }

    /**
     * An exception while reading jsonChild is swallowed, and parent is left unchanged because the
     * result is attached only after the build returns.
     */
    private static void appendJsonToPacket(JsonParams parent, String elementName, JSONObject jsonChild) {
        JsonParams childPacket = new JsonParams();
        try {
            Iterator<?> it = jsonChild.keys();
            childPacket = buildPacketFromJson(it, jsonChild);
            // A null name merges the keys into parent, as the top-level parse uses; any other name
            // adds one named child.
            if (elementName == null) {
                parent.merge(childPacket);
            } else {
                childPacket.setName(elementName);
                parent.addChild(childPacket);
            }
        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each element is re-parsed from its toString form, so elements must be objects. A string or
     * number element throws, this returns null, and the caller leaves the whole key out.
     */
    private static JsonParams buildPacketFromJsonArray(JSONArray jsonArray) {
        JsonParams childPacket = null;
        JSONObject jsonChild;
        childPacket = new JsonParams();
        childPacket.isArray = true;
        try {
            for (int j = 0; j < jsonArray.length(); j++) {
                jsonChild = new JSONObject(jsonArray.get(j).toString());
                Iterator<?> it = jsonChild.keys();
                JsonParams ssp = buildPacketFromJson(it, jsonChild);
                if (ssp != null) {
                    childPacket.addChild(ssp);
                }
            }

        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
            return null;
        }
        return childPacket;
    }

    /**
     * Returns the first value when several headers share the name, and null when none does.
     */
    private static String getResponseHeader(HttpResponse response, String key) {
        Header[] harr = response.getHeaders(key);
        if (null != harr && harr.length > 0) {
            return harr[0].getValue();
        } else {
            return null;
        }
    }

    private static boolean alwaysTrue() {
        return true;
    }


    /**
     * Works like buildPacketFromJson but fills a map. Nested objects become maps, arrays become
     * lists of maps, and numbers become strings; empty nested objects, failed arrays and
     * unsupported types are skipped and not stored.
     */
    private static void fillMapFromJson(Iterator<?> it, JSONObject jsonChild, Map<String, Object> map) throws Exception {
        String key;
        Object value;
        while (it.hasNext()) {
            key = (String) it.next();
            value = jsonChild.get(key);
            if (value instanceof JSONObject) {
                Map<String, Object> groupPacket = parseJsonToMap((JSONObject) value);
                if (groupPacket != null) {
                    value = groupPacket;
                } else {
                    continue;
                }
            } else {
                if (value instanceof JSONArray) {
                    ArrayList<Map<String, Object>> lst = parseJsonArrayToMapList((JSONArray) value);
                    if (lst != null) {
                        value = lst;
                    } else {
                        continue;
                    }
                } else {
                    if (value instanceof Long || value instanceof Integer || value instanceof Float) {
                        // 数值转为字符串
                        value = String.valueOf(value);
                    }
                    if (!(value instanceof String)) {
                        if (NetLogUtil.isHttpLogoutEnable()) {
                            Logger.error("", "invalid type:" + key + "=" + value + "," + value.getClass().getName());
                        }
                        continue;
                    }
                }
            }
            map.put(key, value);
        }
    }


    /**
     * Elements that give an empty map are left out. An empty array returns an empty list rather
     * than null, so its key is still stored, while any element that is not an object makes the
     * whole result null.
     */
    private static ArrayList<Map<String, Object>> parseJsonArrayToMapList(JSONArray jsonArray) {
        try {
            ArrayList<Map<String, Object>> lst = new ArrayList<>();
            for (int j = 0; j < jsonArray.length(); j++) {
                Map<String, Object> map = new HashMap<>();
                JSONObject jsonChild = new JSONObject(jsonArray.get(j).toString());
                Iterator<?> it = jsonChild.keys();
                fillMapFromJson(it, jsonChild, map);
                if (map.size() > 0) {
                    lst.add(map);
                }
            }
            return lst;
        } catch (Exception e) {
            if (NetLogUtil.isHttpLogoutEnable()) {
                e.printStackTrace();
            }
        }
        return null;
    }


}
