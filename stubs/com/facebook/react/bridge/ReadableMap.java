// Stand-in for React Native's ReadableMap (com.facebook.react.bridge): a JavaScript object handed to native
// code. Numbers are doubles, as in JavaScript.
package com.facebook.react.bridge;

public interface ReadableMap
{
    ReadableType getType(String name);

    String getString(String name);

    int getInt(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();
}
