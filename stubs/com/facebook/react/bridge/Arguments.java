// Stand-in for React Native's Arguments (com.facebook.react.bridge): makes the maps and arrays that go to
// JavaScript.
package com.facebook.react.bridge;

public class Arguments
{
    public static WritableMap createMap()
    {
        return new WritableNativeMap();
    }

    public static WritableArray createArray()
    {
        return new WritableNativeArray();
    }
}
