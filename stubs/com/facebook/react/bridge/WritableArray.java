// Stand-in for React Native's WritableArray (com.facebook.react.bridge): a JavaScript array built by native code.
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray
{
    void pushMap(ReadableMap value);
}
