/*
 * A React Native module whose synchronous install method loads the quickmd5 native library and
 * hands the JavaScript runtime pointer and the app's files directory to native code. It returns
 * true on success, or false if loading or setup throws.
 */
package com.calnovel;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class QuickMd5Module extends ReactContextBaseJavaModule {
  public static final String NAME = "QuickMd5";

  public QuickMd5Module(ReactApplicationContext context) {
    super(context);
  }

  @Override
  @NonNull
  public String getName() {
    return NAME;
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  public boolean install() {
    try {
      System.loadLibrary("quickmd5");
      ReactApplicationContext context = getReactApplicationContext();
      // The JS context holder yields the runtime address as a long, which is passed to the native
      // side along with the absolute files path.
      initialize(
        context.getJavaScriptContextHolder().get(),
        context.getFilesDir().getAbsolutePath()
      );

      return true;
    } catch (Exception | UnsatisfiedLinkError exception) {
      return false;
    }
  }

  private static native void initialize(long jsiPtr, String documentDirectoryPath);
}
