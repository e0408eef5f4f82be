// Stand-in for React Native's CatalystInstance (com.facebook.react.bridge): the running JavaScript side of a
// React context. Whoever runs the script hands it to the context; native calls to JavaScript modules go to it.
package com.facebook.react.bridge;

public interface CatalystInstance
{
    <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface);
}
