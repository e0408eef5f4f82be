// Stand-in for React Native's DefaultNewArchitectureEntryPoint (com.facebook.react.defaults): whether the New
// Architecture's renderer (Fabric) is on; it is a native renderer, which this stand-in does not have.
package com.facebook.react.defaults;

public class DefaultNewArchitectureEntryPoint
{
    public static boolean fabricEnabled = false;
}
