package com.cynonex.duochang.phone.version2;

import android.app.Activity;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Dark status-bar icons on Meizu's Flyme, whose window attributes carry the flag in meizuFlags.
 */
public class FlymeStatusbarColorUtils {

    /** Sets or clears Flyme's dark-icon flag; throws where the window has no Flyme fields. */
    public static void setStatusBarDarkIcon(Activity activity, boolean dark) throws Exception {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        Field darkFlag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DARK_STATUS_BAR_ICON");
        Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
        darkFlag.setAccessible(true);
        meizuFlags.setAccessible(true);
        int bit = darkFlag.getInt(null);
        int value = meizuFlags.getInt(lp);
        meizuFlags.setInt(lp, dark ? value | bit : value & ~bit);
        activity.getWindow().setAttributes(lp);
    }
}
