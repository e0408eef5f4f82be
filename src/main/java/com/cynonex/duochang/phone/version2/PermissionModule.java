/*
 * Exposes permission and notification checks to JavaScript as promise-returning methods. Each
 * request method first checks the current grant against the application instance. If the
 * permission is already granted, it resolves true at once. Otherwise it parks the promise in the
 * static field for its kind and asks the platform through MainApplication.topActivity. The result
 * callback reads and clears those same fields, so each request must use the code that the callback
 * maps to that field.
 */
package com.cynonex.duochang.phone.version2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Bridge module for permission checks. A request leaves its promise pending in a static slot,
 * keyed by request code 1 (location), 2 (camera) or 3 (storage); the activity that receives the
 * result for that code settles it through {@link #onRequestPermissionsResult}.
 */
public class PermissionModule extends ReactContextBaseJavaModule {

    /**
     * Pending promises, at most one per kind; null while no request of that kind is waiting for
     * its result.
     */
    public static Promise cameraPermissionsPromise;
    public static Promise locationPermissionsPromise;
    public static Promise storagePermissionsPromise;
    /**
     * Static and overwritten by every construction, so it holds the context of the most recently
     * created module.
     */
    public static ReactApplicationContext sReactApplicationContext;
    private static final String TAG = "PermissionModule";

    public PermissionModule(ReactApplicationContext context) {
        super(context);
        sReactApplicationContext = context;
    }

    @NonNull
    @Override
    public String getName() {
        return "PermissionModule";
    }

    /**
     * Settles the promise pending for the request code: true when every asked permission was
     * granted, false otherwise.
     */
    public static void onRequestPermissionsResult(int requestCode, int[] grantResults) {
        // An empty result array counts as denied. Otherwise every entry must be granted, e.g.
        // {GRANTED, DENIED} gives true, then true && false = false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        Promise promise = null;
        // Each slot is cleared before resolving, so a repeated callback for the same code finds
        // null and settles nothing twice. An unknown code leaves promise null and is ignored.
        if (requestCode == 1) {
            promise = locationPermissionsPromise;
            locationPermissionsPromise = null;
        } else if (requestCode == 2) {
            promise = cameraPermissionsPromise;
            cameraPermissionsPromise = null;
        } else if (requestCode == 3) {
            promise = storagePermissionsPromise;
            storagePermissionsPromise = null;
        }
        if (promise != null) {
            promise.resolve(granted);
        }
    }

    /** A newer request of the same kind takes the slot, so the earlier caller is rejected. */
    private static void rejectReplaced(Promise earlier) {
        if (earlier != null) {
            earlier.reject("E_REQUEST_REPLACED", "Permission request replaced by a newer request");
        }
    }

    @ReactMethod
    public void init(String test) {
        Log.i(TAG, "init");
    }

    @ReactMethod
    public void requestLocationPermission(Promise promise) {
        // Both coarse and fine location must already be granted to resolve without prompting. If
        // either one is missing, both are asked for together.
        if (ContextCompat.checkSelfPermission(MainApplication.getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(MainApplication.getInstance(),
                        Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED) {
            promise.resolve(true);
        } else {
            // 没有位置权限，发起申请
            rejectReplaced(locationPermissionsPromise);
            locationPermissionsPromise = promise;
            // Code 1 selects the location slot in onRequestPermissionsResult. The promise stays
            // pending until something forwards this request's result there.
            ActivityCompat.requestPermissions(MainApplication.topActivity, new String[]{
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION},
                    1);
        }
    }

    @ReactMethod
    public void requestNotificationPermission(Promise promise) {
        // Only reads the current notification setting; no prompt is shown, so a false result is
        // final for this call.
        boolean areNotificationsEnabled = NotificationManagerCompat.from(MainApplication.getInstance()).areNotificationsEnabled();
        promise.resolve(areNotificationsEnabled);
    }

    @ReactMethod
    public void requestCameraPermission(Promise promise) {
        // Inverted compared with the location check: the request path comes first and the granted
        // path is the else branch.
        if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // One slot per kind, so a second call before the result arrives replaces the earlier
            // promise, which is rejected first.
            rejectReplaced(cameraPermissionsPromise);
            cameraPermissionsPromise = promise;
            ActivityCompat.requestPermissions(MainApplication.topActivity, new String[]{Manifest.permission.CAMERA}, 2);
        } else {
            // 摄像头权限已经被授予
            promise.resolve(true);
        }
    }

    @ReactMethod
    public void requestStoragePermission(Promise promise) {
        // From API 33 (TIRAMISU) image access is checked with READ_MEDIA_IMAGES; below that,
        // WRITE_EXTERNAL_STORAGE is checked instead. Both branches share code 3 and the storage
        // slot, so the callback handles them alike.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                rejectReplaced(storagePermissionsPromise);
                storagePermissionsPromise = promise;
                ActivityCompat.requestPermissions(MainApplication.topActivity, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, 3);
            } else {
                // 存储权限已经被授予
                promise.resolve(true);
            }
        } else {
            if (ContextCompat.checkSelfPermission(MainApplication.getInstance(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                rejectReplaced(storagePermissionsPromise);
                storagePermissionsPromise = promise;
                ActivityCompat.requestPermissions(MainApplication.topActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else {
                // 存储权限已经被授予
                promise.resolve(true);
            }
        }

    }

}
