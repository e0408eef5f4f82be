// Stand-in for React Native's ReactPackage (com.facebook.react): a set of native modules an app registers with
// its React host.
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public interface ReactPackage
{
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);
}
