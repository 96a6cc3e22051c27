/*
 * Wraps a raw device version reply and decodes its fixed offsets on demand: the constructor only
 * stores the array, and each getter copies its slice, converts it, logs it and caches it in a
 * field. Getters re-read the buffer on every call, and the KSN is read from the buffer only until
 * setKSN supplies a value. The buffer must hold at least 64 bytes, or the array copies throw.
 */
package com.dralero.command;

import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.io.Serializable;

/**
 * 设备传回的版本信息实体类<br>
 * 数据布局：MPOS的SN号0-31(ASCII，不足部分用00填充)+ 个性化标志位32(01-已初始化)+ <br>
 * 硬件版本号33-34 + 软件版本号35-36 + KSN37-44 + Product ID45-46 + <br>
 * 厂商标识47 + 设备型号48-55 + 硬件模块状态56-63<br>
 */
public class MPOSVersion implements Serializable {

	private static final long serialVersionUID = 1L;

	private byte[] verInfo;
	private static final String TAG = "MPOSVersion";

	private String MPOSSN;
	private String MPOSModel;
	private String hardwareVer;
	private String softwareVer;
	private int vendorID;
	private boolean isInit;
	private byte[] productId;
	private byte[] KSN;
	private byte[] modulesStatus;

	public MPOSVersion(byte[] versionData) {
		super();
		Log.d(TAG, "版本信息数据源:" + HexUtil.toString(versionData));
		// The reference is kept as passed, so later changes to the caller's array show up in every
		// getter.
		this.verInfo = versionData;
	}

	/**
	 * Expects at least four characters, sliced as major digit, minor digits and build digit; for
	 * example "1203" becomes "1.20 Build 03", while a shorter string throws
	 * StringIndexOutOfBoundsException.
	 */
	private String formatVer(String s) {
		return s.substring(0, 1) + "." + s.substring(1, 3) + " Build 0"
				+ s.substring(3, 4);
	}

	/**
	 * MPOSSN的长度最大为32个字节，不足部分用00来填充
	 */
	public String getCMPOSSN() {
		byte[] rightData = new byte[32];
		System.arraycopy(this.verInfo, 0, rightData, 0, 32);
		byte[] convertData = new byte[0];
		// Every zero byte is dropped, not only the trailing padding, and the remaining bytes are
		// joined before decoding.
		for (int i = 0; i < rightData.length; i++) {
			if (rightData[i] != 0x00) {
				convertData = ByteUtil.append(convertData, rightData[i]);
			}
		}
		Log.d(HexUtil.toString(convertData));
		this.MPOSSN = StringUtil.byteTostrGBK(convertData);
		Log.d(TAG, "解析出 MPOSSN:" + MPOSSN);
		return MPOSSN;
	}

	public int getVendorID() {
		// The byte is widened with its sign, so values 0x80 to 0xFF come back as negative ints.
		this.vendorID = this.verInfo[47];
		Log.d(TAG, "解析出 厂商标识:" + this.vendorID);

		return vendorID;
	}

	public byte[] getProductId() {
		this.productId = new byte[2];
		System.arraycopy(this.verInfo, 45, this.productId, 0, 2);
		Log.d(TAG, "解析出 产品标识:" + StringUtil.byte2HexStr(this.productId));
		return this.productId;
	}

	public String getHardWarever() {
		byte[] temp = new byte[2];
		System.arraycopy(this.verInfo, 33, temp, 0, 2);
		Log.d(TAG, "解析出 Ver:" + HexUtil.toString(temp));
		this.hardwareVer = formatVer(HexUtil.toString(temp));
		Log.d(TAG, "解析出 hardwareVer:" + this.hardwareVer);
		return this.hardwareVer;
	}

	public String getSoftwareVer() {
		byte[] temp = new byte[2];
		System.arraycopy(this.verInfo, 35, temp, 0, 2);
		this.softwareVer = formatVer(HexUtil.toString(temp));
		Log.d(TAG, "解析出 softwareVer:" + this.softwareVer);
		return this.softwareVer;
	}

	public byte[] getKSN() {
		// Read from the buffer until setKSN has set a value.
		if (this.KSN == null) {
			this.KSN = new byte[8];
			System.arraycopy(this.verInfo, 37, this.KSN, 0, 8);
		}
		Log.d(TAG, "解析出密钥序列号:" + HexUtil.toString(this.KSN));
		return this.KSN;
	}

	public void setKSN(byte[] ksn){
		this.KSN = ksn;
	}

	public byte[] getModulesStatus() {
		// A fresh array is copied on each call, so callers may change the result without touching
		// the buffer.
		this.modulesStatus = new byte[8];
		System.arraycopy(this.verInfo, 56, this.modulesStatus, 0, 8);
		Log.d(TAG, "解析出硬件模块状态:" + HexUtil.toString(this.modulesStatus));
		return this.modulesStatus;
	}

	public boolean isInit() {
		if (this.verInfo[32] == 0x01) {
			// The field is only ever set to true here, so once a call has seen 0x01 later calls
			// keep returning true.
			this.isInit = true;
		}
		Log.d(TAG, "个性化标志位 = " + this.verInfo[32] + "\n    解析出 isInit:"
				+ this.isInit);
		return this.isInit;
	}

	public String getMPOSModel() {
		byte[] rightData = new byte[8];
		// Unlike the SN, zero bytes are kept and passed to the decoder as they are.
		System.arraycopy(this.verInfo, 48, rightData, 0, 8);

		Log.d(TAG, "解析出设备型号:" + StringUtil.byte2HexStr(rightData));
		this.MPOSModel = StringUtil.byteTostrGBK(rightData);
		Log.d(TAG, "解析出设备型号:" + MPOSModel);
		return this.MPOSModel;
	}
}
