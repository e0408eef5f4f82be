// Stand-in for React Native's JavaScriptModule (com.facebook.react.bridge): the type of a module that lives in
// the script, whose calls from native code go to JavaScript.
package com.facebook.react.bridge;

public interface JavaScriptModule
{
}
