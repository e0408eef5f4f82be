package com.cynonex.duochang.phone.kmbox;

/** A box chosen from the list has been bound, or not (resultCode: 0, or the bind's error). */
public interface KmBoxBindListener {
    void onBindFinish(boolean result, int resultCode);
}
