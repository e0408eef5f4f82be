// Stand-in for React Native's ReadableArray (com.facebook.react.bridge): a JavaScript array.
package com.facebook.react.bridge;

public interface ReadableArray
{
    int size();

    ReadableMap getMap(int index);
}
