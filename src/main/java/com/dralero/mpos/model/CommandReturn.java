/*
 * Holds the values one card operation yields, as eleven private fields with one getter and one
 * setter each and no other logic. Setters store the given reference and getters return it, so byte
 * arrays are shared, not copied: changing an array after setting it changes what the getter later
 * returns. Every field except cardType starts as null and stays so until its setter runs.
 */
package com.dralero.mpos.model;

/**
 * The card data and results BLECommandController hands to the listener.
 */
public class CommandReturn {
    private byte[] return_PSAMRandom;
    /**
     * The card number is the only field kept as text; the other card values stay raw bytes.
     */
    private String return_CardNo;
    private byte[] return_Track2;
    private byte[] return_Track3;
    private byte[] return_DeviceType;
    private byte[] cardexpiryDate;
    /**
     * As an int, cardType reads 0 until set, so 0 cannot tell an unset value from a set one.
     */
    private int cardType;
    private byte[] cardSerial;
    private byte[] emvDataInfo;
    private byte[] return_PSAMPIN;
    private byte[] return_PSAMMAC;

    public byte[] getReturn_PSAMRandom() {
        return return_PSAMRandom;
    }

    /**
     * Passing null clears the field; no setter here checks its argument.
     */
    public void setReturn_PSAMRandom(byte[] return_PSAMRandom) {
        this.return_PSAMRandom = return_PSAMRandom;
    }

    public String getReturn_CardNo() {
        return return_CardNo;
    }

    public void setReturn_CardNo(String return_CardNo) {
        this.return_CardNo = return_CardNo;
    }

    public byte[] getReturn_Track2() {
        return return_Track2;
    }

    public void setReturn_Track2(byte[] return_Track2) {
        this.return_Track2 = return_Track2;
    }

    public byte[] getReturn_Track3() {
        return return_Track3;
    }

    public void setReturn_Track3(byte[] return_Track3) {
        this.return_Track3 = return_Track3;
    }

    public byte[] getReturn_DeviceType() {
        return return_DeviceType;
    }

    public void setReturn_DeviceType(byte[] return_DeviceType) {
        this.return_DeviceType = return_DeviceType;
    }

    public byte[] getCardexpiryDate() {
        return cardexpiryDate;
    }

    public void setCardexpiryDate(byte[] cardexpiryDate) {
        this.cardexpiryDate = cardexpiryDate;
    }

    public int getCardType() {
        return cardType;
    }

    public void setCardType(int cardType) {
        this.cardType = cardType;
    }

    public byte[] getCardSerial() {
        return cardSerial;
    }

    public void setCardSerial(byte[] cardSerial) {
        this.cardSerial = cardSerial;
    }

    public byte[] getEmvDataInfo() {
        return emvDataInfo;
    }

    public void setEmvDataInfo(byte[] emvDataInfo) {
        this.emvDataInfo = emvDataInfo;
    }

    public byte[] getReturn_PSAMPIN() {
        return return_PSAMPIN;
    }

    public void setReturn_PSAMPIN(byte[] return_PSAMPIN) {
        this.return_PSAMPIN = return_PSAMPIN;
    }

    public byte[] getReturn_PSAMMAC() {
        return return_PSAMMAC;
    }

    public void setReturn_PSAMMAC(byte[] return_PSAMMAC) {
        this.return_PSAMMAC = return_PSAMMAC;
    }
}
