package com.cynonex.Common.Operation.InteractionOperation;

import com.cynonex.EvUtils.EvSDKRequest;

/**
 * 互动操作基类
 */
public abstract class InteractionOperation
        extends EvSDKRequest {

    /**
     * The type defaults to PausePlaySwitch when the no-argument constructor is used.
     */
    public static class InteractionOperationParam extends OperationParam {
        /**
         * Implementations map each value to wire codes by name in their onStart switch, never by
         * ordinal. A value with no case there sends nothing.
         */
        public enum InteractionType {
            PausePlaySwitch, // 暂停/播放 开关
            OriAccSwitch, // 原唱/伴唱 开关
            SkipSong, // 切歌
            ReSong, // 重唱
            MuteSwitch, // 静音开关
            MicVolumeInc, // 话筒音量加
            MicVolumeDec, // 话筒音量减
            MusicVolumeInc, // 音乐音量加
            MusicVolumeDec, // 音乐音量减
            Cheer, // 鼓掌
            Booing, // 喝倒彩
            Drum, // 锣鼓
            Cabasa, // 沙锤
            Blessings, // 祝福语
            MagicFace, // 魔术脸谱
            RecordMV_Start_All, // 开始录制全唱模式
            RecordMV_Start_Part, // 开始录制接唱模式
            RecordMV_Stop, // 结束录制
            RecordMV_Effect, // 设置MV特效
            SwitchGradeMode, // 切换段位模式
            PowerOff, // 断电
            AmplifierAdd,//混响加
            AmplifierDec,//混响减
            ToneBalance,//音调平衡
            SoundEffect_Changjiang,//长江水（音效）
            SoundEffect_Gaoguai,//高怪叫（音效）
            SoundEffect_Hesheng, //和声 （音效）
            SoundEffect_Zhenggu,//阵鼓  （音效）
            Light_BrightnessUp,//彩灯亮度+
            Light_BrightnessDown,//彩灯亮度-
            Light_OpenClose,//彩灯开／关
            Light_Dynamic,//动感模式
            Light_Lightness,//清亮模式
            Light_Lyric,//歌词模式
            Light_Rock,//摇滚模式
            Temperature_Up,//升温
            Temperature_Down,//降温
            WindSpeed,//换气
            ExhaustAir,//排气
            Kmbox_Home,//主页
            Kmbox_Back,//后退
            Kmbox_DirectionUp,//方向键-上
            Kmbox_DirectionDown,//方向键-下
            Kmbox_DirectionLeft,//方向键-左
            Kmbox_DirectionRight,//方向键-右
            Kmbox_DirectionConfirm,//方向键-确定
            Kmbox_Power_Off,//关机
            Kmbox_Menu,//菜单
            Kmbox_Play_Pause,//暂停/播放

            Kmbox_Music_inc,//加音量
            Kmbox_Music_dec,//减音量
        }
        public InteractionType type = InteractionType.PausePlaySwitch;
        public static class MagicFaceInfo {
            // 网络参数
            public static final String FLAG_OFF = "0";
            public static final String FLAG_ON = "1";

            public String type = null;
            public String zipFolder = null;
            public String thumb = null;
            public String image = null;
            public String sound = null;
            public String name = null;
        }

        /**
         * Sent as the blessing text only for the Blessings type.
         */
        public String blessingString = null; // 网络接口需要
        /**
         * Required for the MagicFace type. When it is null, no request is sent.
         */
        public MagicFaceInfo magicFace = null; // 网络接口需要
        /**
         * Sent unchanged as the control value for RecordMV_Effect. If it is left at -1, "-1" goes
         * out.
         */
        public int effectValue = -1; // MV特效值 网络接口需要
        public InteractionOperationParam(InteractionType aType){
            type = aType;
        }
        public InteractionOperationParam(){

        }
    }

    /**
     * In the KME implementation, errorCode 0 goes with Success and any other value goes with
     * Failed.
     */
    public static class InteractionOperationResult extends OperationResult {
        // 网络message
        public int errorCode = 0;
        public String errorMsg = "";
        public String innerErrorCode = null;
    }

    // 单例
    private static InteractionOperation instance = null;
    /**
     * Lazy and unsynchronized. It creates the KME implementation unless setInstance ran first.
     */
    public static InteractionOperation getInstance() {
        if (instance == null) {
            instance = new InteractionOperation_KME();
        }
        return instance;
    }

    /**
     * Affects every later getInstance caller. Passing null makes the next getInstance create a new
     * KME instance.
     */
    public static void setInstance(InteractionOperation aInstance) {
        instance = aInstance;
    }
}
