// Stand-in for React Native's ReadableMapKeySetIterator (com.facebook.react.bridge): walks a map's keys.
package com.facebook.react.bridge;

public interface ReadableMapKeySetIterator
{
    boolean hasNextKey();

    String nextKey();
}
