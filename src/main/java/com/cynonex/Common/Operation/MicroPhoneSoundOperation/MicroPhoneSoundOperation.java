/*
 * Defines the request for switching the microphone sound mode. The parameter holds one of four
 * modes, and the result holds the server's error code, message and inner error code. A shared
 * instance is created as MicroPhoneSoundOperation_KME on the first getInstance call.
 */
package com.cynonex.Common.Operation.MicroPhoneSoundOperation;

import com.cynonex.EvUtils.EvSDKRequest;

public class MicroPhoneSoundOperation extends EvSDKRequest {
	//region 参数

	public static class MicroPhoneSoundOperationParam extends OperationParam {
		public enum SoundMode{
			Zhenggu,
			Changjiang,
			Hesheng,
			Gaoguai,
		}
		public SoundMode soundMode = SoundMode.Zhenggu;
		public MicroPhoneSoundOperationParam(SoundMode mode){
			soundMode = mode;
		}
	}

	//endregion

	//region 结果

	public static class MicroPhoneSoundOperationResult extends OperationResult {
		public int errorCode = 0;
		public String errorMsg = "";
		public String innerErrorCode = null; // 内部错误
	}

	//endregion

	private static MicroPhoneSoundOperation instance = null;

	public static MicroPhoneSoundOperation getInstance() {
		if (MicroPhoneSoundOperation.instance == null) {
			MicroPhoneSoundOperation.instance = new MicroPhoneSoundOperation_KME();
		}
		return MicroPhoneSoundOperation.instance;
	}

	/**
	 * Replaces the shared instance; passing null makes the next getInstance call create a fresh
	 * MicroPhoneSoundOperation_KME.
	 */
	public static void setInstance(MicroPhoneSoundOperation ins) {
		MicroPhoneSoundOperation.instance = ins;
	}
}
