// Stand-in for React Native's native module type (com.facebook.react.bridge.NativeModule): a module that
// JavaScript reaches by its name. Only what the app's modules and the host call.
package com.facebook.react.bridge;

public interface NativeModule
{
    String getName();

    /** Called once the module's context runs the script (its instance is set up). */
    default void initialize()
    {
    }

    /** Called when the module's context is torn down. */
    default void invalidate()
    {
    }
}
