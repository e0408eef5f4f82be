// Stand-in for React Native's ViewManager (com.facebook.react.uimanager): makes the native views that a script
// names. The stand-in host draws no script views, so it holds nothing.
package com.facebook.react.uimanager;

public abstract class ViewManager
{
}
