package com.dralero.ctmpos;

import com.dralero.command.MPOSVersion;

import java.util.Map;

/**
 * Only onError is abstract. Every other hook has an empty body, so a subclass overrides just the
 * results it handles and any other success passes unnoticed. In onStartPbocSuc the argument order
 * is tlvData, pinBlock, randomNum, KSNC, isInputCode, and implementers must follow that order
 * whatever the parameter notes list.
 */
public abstract class MPOSControllerCallback {
	/**
	 * 错误回调
	 */
	public abstract void onError(int errorCode, String message);

	/**
	 * 获取MPOS版本号成功
	 */
	public void onGetMPOSVersionSuc(MPOSVersion mesVersion) {
	}

	/**
	 * 下载TMK成功
	 */
	public void onDisperseTMKSuc() {
	}

	/**
	 * 下载工作秘钥成功
	 */
	public void onDisperseWKSuc() {
	}

	/**
	 * 计算Mac成功
	 */
	public void onCalMACSuc(byte[] mac) {
	}

	/**
	 * 获取时间成功
	 */
	public void onGetTimeSuc(String time) {
	}

	/**
	 * 设置时间成功
	 */
	public void onSetTimeSuc() {
	}

	/**
	 * 重置MPOS成功
	 */
	public void onResetSuc() {
	}

	/**
	 * 下载CA公钥成功
	 */
	public void onUpCASuc() {
	}

	/**
	 * 下载AID参数成功
	 */
	public void onUpAIDSuc() {
	}

	/**
	 * 结束PBOC成功
	 */
	public void onEndPBOCSuc() {
	}

	/**
	 * 设置自定义数据1成功
	 */
	public void onSetDataOneSuc() {
	}

	/**
	 * 获取自定义数据1成功
	 */
	public void onGetDataOneSuc(String data) {
	}

	/**
	 * 设置自定义数据2成功
	 */
	public void onSetDataTwoSuc() {
	}

	/**
	 * 获取自定义数据2成功
	 */
	public void onGetDataTwoSuc(String data) {
	}

	/**
	 * 检测秘钥是否存在
	 */
	public void onCheckKeySuc(Map<String, Object> keyState) {
	}

	/**
	 * 终端信息展示成功
	 */
	public void onTerminalShowSuc() {
	}

	/**
	 * 刷卡事件中间状态回调
	 */
	public void onCardSwipeDetected(int swipeState) {
	}

	/**
	 * 密码输入事件中间状态回调
	 */
	public void onPinEnterDetected(int pinState) {
	}

	/**
	 * 刷卡成功
	 */
	public void onCardSwipeSuc(String mod, String cardNO, String expirydate,
			String track2, String track3) {
	}

	/**
	 * 输入密码成功
	 */
	public void onPinInputSuc(int state, byte[] encrytedPin) {
	}

    /**
     * 启动PBOC成功回调
     *
     * @param pinBlock    密码加密数据
     * @param randomNum   随机数
     * @param tlvData     第一次获取的IC卡数据
     * @param isInputCode 是否有输入密码
     */
    public void onStartPbocSuc(byte[]tlvData, String pinBlock, String randomNum, String KSNC, boolean isInputCode) {
    }

    /**
     * 二次启动PBOC成功回调
     *
     * @param iccData IC卡数据
     */
    public void onSecondPbocSuc(byte[] iccData) {
    }

    /**
     * 升级结果
     */
    public void onUpdateResult(int resultCode, boolean result){}
}
