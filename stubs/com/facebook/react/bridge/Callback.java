// Stand-in for React Native's callback (com.facebook.react.bridge.Callback): a script function a module calls
// back with its arguments.
package com.facebook.react.bridge;

public interface Callback
{
    void invoke(Object... args);
}
