/*
 * Provides the shared entry point for private-room light control: a singleton created on first
 * use, which defaults to the LightCtrlOperation_KME implementation unless setInstance has
 * installed another. Callers build a LightCtrlOperationParam carrying a light style, a scene mode,
 * or both, and start the request with it. The implementation turns each of those values into a
 * control message and reports the outcome in a LightCtrlOperationResult.
 */
package com.cynonex.Common.Operation.LightCtrlOperation;

import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 包房灯光控制
 *
 *
 */
public class LightCtrlOperation extends EvSDKRequest {

    /**
     * Returns the instance installed through setInstance if there is one; otherwise it creates a
     * LightCtrlOperation_KME and keeps it for later calls.
     */
    public static LightCtrlOperation getInstance() {
        if (sInstance == null) {
            sInstance = new LightCtrlOperation_KME();
        }
        return sInstance;
    }

    /**
     * Replaces the shared instance; passing null makes the next getInstance call create a fresh
     * LightCtrlOperation_KME.
     */
    public static void setInstance(LightCtrlOperation sInstance) {
        LightCtrlOperation.sInstance = sInstance;
    }
    static private LightCtrlOperation sInstance = null;
    //灯光操作操作参数
    static public class LightCtrlOperationParam extends OperationParam {
        public enum LightStyle {
            Dynamic,        //动感
            Soft,           //柔和
            Lightness,      //轻快
            Lyric,          //抒情
            Standard,       //标准
            Rock,           //摇滚
        }

        public enum SceneMode {
            Automatic,      //自动
            Draft,          //草稿
            Karaokeck,      //跟唱
            Downtempo,      //慢歌
            BusinessAffairs,
            //商务
            Clean,          //清洁
            FullyClosed,    //全关
            AirConditioning,//空调
            ExhaustAir,     //排风
            Luminance,      //明度
            Brightness,     //亮度
        }

        /**
         * Each single-argument constructor sets only its own field and leaves the other null, and
         * onStart sends nothing for a null field.
         */
        public LightStyle style = null;                     // 光的风格
        public SceneMode sceneMode = null;                  // 光的模式
        public LightCtrlOperationParam(LightStyle lightStyle) {
            style = lightStyle;
        }
        public LightCtrlOperationParam(SceneMode mode) {
            sceneMode = mode;
        }
        public LightCtrlOperationParam(LightStyle light,SceneMode mode) {
            style = light;
            sceneMode = mode;
        }

    }

    //灯光操作结果
    static public class LightCtrlOperationResult extends OperationResult {
        /**
         * An errorCode of 0 is what the implementation maps to Success.
         */
        public int errorCode = 0;
        public String errorMsg = "";
        public String innerErrorCode = null;
    }

}
