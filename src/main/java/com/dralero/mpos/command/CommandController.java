/*
 * Bridges the app and the Bluetooth command layer in both directions. Requests go straight to a
 * BLECommandController obtained with this object as its CommunicationListener; its results are
 * returned and its exceptions propagate. Device events come back through the CommunicationListener
 * methods and are forwarded one to one to the CommandStateChangedListener given at construction.
 * No state is kept besides these two references.
 */
package com.dralero.mpos.command;

import android.content.Context;

import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.CommunicationListener;
import com.dralero.error.PosException;
import com.dralero.mpos.model.CommandReturn;
import com.dralero.mpos.model.Transactioninfo;

public class CommandController implements CommunicationListener {


	public static final String device_type = "4338323145000000";

	private BLECommandController btContrller;

	private CommandStateChangedListener listener;


	public CommandController(Context context, CommandStateChangedListener listener) {
		this.listener = listener;
		// Handing over this is what routes device events into the callbacks below. The listener is
		// assigned first, so a callback made during getInstance already finds it set.
		this.btContrller = BLECommandController.getInstance(context, this);
	}

	public boolean setKey(String keyMode, String skeyLen, String sKey) throws PosException {
		return btContrller.setSKey(keyMode, skeyLen, sKey);
	}

	public void get_Ksn() throws PosException {
		btContrller.get_Ksn();
	}


	public boolean updateTerminalParameters(int Cfg_flag, int encry_cfg_flag, String jsonParamstring) throws Exception {
		return btContrller.updateTerminalParameters(Cfg_flag, encry_cfg_flag, jsonParamstring);
	}


	public void statEmvSwiper(int timeout, int mode, int keyidx, int pin_limit, int acct_limit, byte[] pinArray, String track, byte[] track_num, int availbEmv, Transactioninfo info) throws PosException {
		btContrller.statEmvSwiper(timeout, mode, keyidx, pin_limit, acct_limit, pinArray, track, track_num,availbEmv,info);
	}

	public int  secondIssuance(String transdata,String signinfo) throws Exception {
		return btContrller.secondIssuance(transdata,signinfo);
	}

	public void releaseAll() {
		btContrller.releaseAll();
	}

	public CommandReturn get_MAC(int macmodel, int keyid, byte[] sourcedata, byte[] sessionkey) throws PosException {
		return btContrller.get_MAC(macmodel, keyid, sourcedata, sessionkey);
	}

	/**
	 * 发送读取账户数据指令
	 */
	public void getCardNoExpiryDate() {

		btContrller.getCardNoExpiryDate();
	}


	@Override
	public void OnError(int errorCode, String errorMsg) {
		// The listener is never null-checked, so constructing with null makes the first forwarded
		// event throw a NullPointerException.
		listener.onError(errorCode, errorMsg);
	}

	/**
	 * Only the lowercase onTimeout reaches the listener; this capitalised variant drops the event.
	 */
	@Override
	public void OnTimeout() {

	}

	@Override
	public void onWaitingcard() {
		listener.onWaitingcard();
	}

	@Override
	public void onIcinsert() {
		listener.onIcinsert();
	}

	@Override
	public void onNFCinsert() {
		listener.onNFCinsert();
	}


	/**
	 * 等待刷卡超时
	 */
	@Override
	public void onTimeout() {
		listener.onTimeout();
	}

	/**
	 * 连接成功
	 */
	@Override
	public void onConnectSuccess() {
		listener.onConnectSuccess();
	}

	/**
	 * 连接失败
	 */
	@Override
	public void onConnectErr() {
		listener.onConnectErr();
	}

	/**
	 * 获取到KSN
	 *
	 * @param ksn
	 */
	@Override
	public void onGetKsn(String ksn) {
		listener.onGetKsn(ksn);

	}


	@Override
	public void onGetCardNoExpiryDate(String card_No, String expiry_date) {
		// The listener's two-argument method is spelled OnGetCardNoExpiryDate, and its
		// three-argument one onGetCardNoExpiryDate.
		listener.OnGetCardNoExpiryDate(card_No, expiry_date);
	}


	@Override
	public void onGetCardNoExpiryDate(String card_No, String expiry_date, String service_code) {
		listener.onGetCardNoExpiryDate(card_No, expiry_date, service_code);
	}
	
	/**
	 * 成功读取到刷卡信息，会回调这个方法
	 * 
	 * @param cardReturn
	 */
	@Override
	public void onReadCard(CommandReturn cardReturn) {
		listener.OnReadCard(cardReturn);

	}

	/**
	 * 重新刷卡
	 */
	@Override
	public void onAgainSwiper() {
		listener.onAgainSwiper();
	}


	@Override
	public void onPinEnterDetected(int pinblocks) {
		// The pinblocks count is passed unchanged as the listener's inputlength argument.
		listener.onPinEnterDetected(pinblocks);
	}

	@Override
	public void onICAfterInputPin() {
		listener.onICAfterInputPin();
	}

	@Override
	public void onCancleStatEmvSwiper() {
		listener.onCancleStatEmvSwiper();
	}
}
