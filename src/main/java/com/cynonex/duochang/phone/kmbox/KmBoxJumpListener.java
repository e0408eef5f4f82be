package com.cynonex.duochang.phone.kmbox;

import java.util.List;
import java.util.Map;

/** A search at start found boxes: the screen may show the page that offers them. */
public interface KmBoxJumpListener {
    void onJump(List<Map<String, String>> list);
}
