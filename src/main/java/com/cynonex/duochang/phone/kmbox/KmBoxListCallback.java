package com.cynonex.duochang.phone.kmbox;

import java.util.List;
import java.util.Map;

/** The boxes a search found on the LAN (each: name, ip, deviceId, bindCode, roombindingcode, isSelect). */
public interface KmBoxListCallback {
    void onResult(List<Map<String, String>> list);
}
