/*
 * Callback contract through which CommandController passes device events, connection results, the
 * KSN, card data, PIN entry and errors to the app.
 */
package com.dralero.mpos.command;

import com.dralero.mpos.model.CommandReturn;

public interface CommandStateChangedListener {


	public void onWaitingcard();

	public void onIcinsert();

	public void onNFCinsert();


    public void onTimeout();

    public void onConnectSuccess();
    
    public void onConnectErr();

    public void onGetKsn(String ksn);

	/**
	 * Both card-number callbacks must be implemented; only the capital-O one receives the
	 * two-argument form.
	 */
	public void OnGetCardNoExpiryDate(String card_No, String expiry_date);

	public void onGetCardNoExpiryDate(String card_No, String expiry_date, String service_code);


	public void OnReadCard(CommandReturn cardReturn);

	public void onAgainSwiper();

	public void onPinEnterDetected(int inputlength);
	public void onICAfterInputPin();

	public void  onCancleStatEmvSwiper();
	/**
	 * 错误的信息的回调
	 * @param errorCode 错误码。
	 * @param errorMsg 错误信息。
	 */
	 public void onError(int errorCode, String errorMsg);
	
	
	
}
