/*
 * Helpers that switch status bar text and icons between dark and light. The public
 * setStatusBarLightMode only logs the SDK level. One private helper sets a window extra flag by
 * reflection on a class looked up by name. FlymeSetStatusBarLightMode delegates to
 * FlymeStatusbarColorUtils. Both helpers report failure by returning false rather than throwing.
 */
package com.cynonex.duochang.phone.version2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.util.Log;
import android.view.Window;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class StatusBarUtil {
    private static final String TAG = "StatusBarUtil";

    /**
     * 设置状态栏是否为浅色模式（目前仅记录系统版本）
     *
     * @param activity 页面
     * @param bLight   true 时状态栏黑色文字，false 时反之
     */
    public static void setStatusBarLightMode(Activity activity, boolean bLight) {

        Log.d(TAG, "setStatusBarLightMode " + "Version:" + Build.VERSION.SDK_INT);
    }

    /**
     * 设置小米状态栏是否为浅色模式
     *
     * @param activity 页面
     * @param bLight   true 时状态栏黑色文字，false 时反之
     */
    @SuppressLint("PrivateApi")
    private static boolean setMIUILightStatusBar(Activity activity, boolean bLight) {
        boolean result = false;
        Window window = activity.getWindow();
        if (window != null) {

            Class clazz = window.getClass();
            try {
                int darkModeFlag = 0;
                // The class and field are found by name at run time, so on a system without them
                // forName or getField throws and the catch leaves result false.
                Class layoutParams = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                Field field = layoutParams.getField("EXTRA_FLAG_STATUS_BAR_DARK_MODE");
                // The field is read as static, so the object passed to getInt is not used to find
                // the value.
                darkModeFlag = field.getInt(layoutParams);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                // Both calls pass darkModeFlag as the second argument; only the first argument,
                // the flag or 0, differs between light and dark.
                if (bLight) {
                    //状态栏亮色且黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                // Reached only when the lookup and the invoke all succeed. A null window also ends
                // with false.
                result = true;
            } catch (Exception e) {
                Log.e(TAG, "MIUISetStatusBarLightMode Exception:" + e);
            }
        }
        Log.d(TAG, "result==" + result);
        return result;
    }

    /**
     * 设置魅族的状态栏字体图标深色浅色
     *
     * @param activity 页面
     * @param dark     是否使用深色图标
     * @return 设置成功返回 true
     */
    public static boolean FlymeSetStatusBarLightMode(Activity activity, boolean dark) {
        boolean result = false;
        // Any Exception from the helper is printed and becomes a false return; Errors are not
        // caught.
        try {
            FlymeStatusbarColorUtils.setStatusBarDarkIcon(activity, dark);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
