/*
 * Callbacks for connect results, errors and timeouts, the KSN, the card number and expiry date
 * (optionally with track 3 data), card reads, and card or PIN prompts. OnTimeout and onTimeout
 * differ only by letter case, so an implementer must supply both.
 */
package com.dralero.mpos.bluetooth;

import com.dralero.mpos.model.CommandReturn;

public interface CommunicationListener {
    public void onConnectSuccess();
    public void onConnectErr();
    public void OnError(int command,String errorMessage);
    public void OnTimeout();
    public void onGetKsn(String ksn);
    public void onGetCardNoExpiryDate(String cardNo, String expiryDate);
    public void onGetCardNoExpiryDate(String cardNo, String expiryDate,String tack3Data);
    public void onReadCard(CommandReturn commandReturn);
    public void onAgainSwiper();//提示刷磁条卡
    public void onPinEnterDetected(int count);
    public void onICAfterInputPin();//请把卡插入IC卡槽
    public void onNFCinsert();//请将卡靠近设备
    public void onIcinsert();//请插入IC卡
    public void onCancleStatEmvSwiper();
    public void onWaitingcard();
    public void onTimeout();
}
