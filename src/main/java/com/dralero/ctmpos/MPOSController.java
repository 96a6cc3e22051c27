/*
 * Exposes card-reader operations to an app. Operations that take a callback do their device work
 * on a new worker thread through the shared MposCommands object, then post a Message to one static
 * Handler. That Handler unpacks the Bundle and calls the matching method on the
 * MPOSControllerCallback carried in msg.obj. Swipe, PIN and chip-card replies are parsed by byte
 * offset, and readField turns short replies into a PosException that reaches onError. Firmware
 * update is a three-step state machine whose progress lives in instance fields shared by loadData,
 * downloadData and dealResult. The Bluetooth methods delegate to the BLECommandController that
 * getInstance fetches, so getInstance must run first.
 */
package com.dralero.ctmpos;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dralero.command.MPOSVersion;
import com.dralero.command.MposCommands;
import com.dralero.command.CommandSender;
import com.dralero.error.PosException;
import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothSearchListener;
import com.dralero.mpos.bluetooth.BluetoothStateListener;
import com.dralero.mpos.util.ByteUtil;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;
import com.dralero.mpos.util.TlvUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MPOSController implements MPOSControllerInf{
	private MPOSControllerInf.CMPOSControllerState mCMPOSControllerState;	
	/**
	 * Shared by every worker thread. The first constructor call creates it, so all device commands
	 * from this class go through this one object.
	 */
	private static MposCommands command;
	private MPOSController(){
		if(command == null){
			command = new MposCommands();
		}
	}
	private static MPOSController mposController = new MPOSController();
	private static BLECommandController bController;
	private static Context mContext;
	/**
	 * Stores the context for discovery and fetches the BLE controller again on every call. The
	 * controller returned is the instance created when the class loads.
	 */
	public static MPOSController getInstance(Context context){
		mContext = context;
		if(mposController == null){
			mposController = new MPOSController();
		}
		bController = BLECommandController.getInstance(context, BLECommandController.listenerr);
		return mposController;
	}
	
	@Override
	public CMPOSControllerState getCMPOSState(){
		return mCMPOSControllerState;
	}
	
	
	@Override
	public void getMPOSVerion(final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					MPOSVersion mposVersion = command.getVersion();
					Bundle bundle = new Bundle();
					// The version object travels in the Bundle as a Serializable, and
					// handleMessage casts it back to MPOSVersion.
					bundle.putSerializable("version", mposVersion);
					sendResult(MSG_GET_MPOSVERSIONSUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	
	@Override
	public void disperseTMK(final int tmkIndex,final byte[] tmkData,final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Only null is checked here; the key's length and content go unchanged to
					// loadMasterKey.
					if(tmkData == null)
						throw new PosException((byte)4,"参数主密钥为空");
					command.loadMasterKey((byte)0x07, tmkIndex, tmkData);
					
					sendResult(MSG_DISPERSETMKSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	@Override
	public void startSwipe(final int transType, final int tracks,final int workKeyIdx,final int inputPwdMethod,
			final String transTypeStr,final String transAmount,
			final MPOSControllerCallback handler){
		
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					Bundle bundle = new Bundle();
					// Eight zero bytes are sent as the transaction number.
					byte[] transNumber = new byte[8];
					Arrays.fill(transNumber , (byte)0x00);
					byte[] tempTransType = null;
					// transTypeStr is optional: null sends no type bytes. The limit counts
					// characters, not GBK bytes, so ten Chinese characters pass the check and
					// encode to about 20 bytes.
					if(transTypeStr != null){
						if(transTypeStr.length() > 10){
							throw new PosException((byte)4,"非法参数：交易类型");
						}else{
							try {
								tempTransType = transTypeStr.getBytes("GBK");
							} catch (UnsupportedEncodingException e) {
								throw new PosException((byte)4,"非法参数：交易类型");
							}
						}
					}
					if(transAmount == null){
						throw new PosException((byte)4,"非法参数：金额");
					}
					// The amount is converted from its hex-digit text by hexStringToByte; only
					// null is rejected beforehand.
					byte[] tempTransAmount = StringUtil.hexStringToByte(transAmount);
					int timeoutLen = 0;
					byte[] amountOther = null;
					byte pwdLen = (byte)0xFF;
					int otherData = 0x63;
					boolean res = command.sendTransaction((byte)transType, transNumber, tracks, workKeyIdx, tempTransType, tempTransAmount,timeoutLen,amountOther,(byte)inputPwdMethod,pwdLen, otherData);
					// A false result ends the thread with no callback at all.
					if(!res) 
						return;
					// Status 4, 3 and 5 report resEvent 2, 3 and 1 and stop without reading card
					// data. Status 51 stops with no callback.
					int result = command.getKeyStatus(workKeyIdx);
					if(result == 4){
						bundle.putInt("resEvent", 2);
						sendResult(MSG_SWIPE_DETECTED, bundle, handler);
						return;
					}else if(result == 3){
						bundle.putInt("resEvent", 3);
						sendResult(MSG_SWIPE_DETECTED, bundle, handler);
						return;
					}else if(result == 5){
						bundle.putInt("resEvent", 1);
						sendResult(MSG_SWIPE_DETECTED, bundle, handler);
						return;
					}else if(result == 51){
						return;
					}else if(result == 6 || result == 0){
						bundle.putInt("resEvent", 0);
					}
					// Reached for status 6 or 0 with resEvent 0, and for any unlisted status,
					// where the Bundle has no resEvent and getInt yields 0. In both cases the card
					// data is read next.
					sendResult(MSG_SWIPE_DETECTED, bundle, handler);
					// Layout: PAN(10) | expiry(2) | len+track1 | len+track2 | len+track3
					byte[] swipeData = command.getSignature();
					int index = 0;
					// Each read moves index past what it consumed. The PAN takes bytes 0-9 and
					// expiry bytes 10-11, so the track-one length byte sits at 12. With a length
					// of 30, track one fills bytes 13-42 and the next length byte is at 43.
					byte[] temp = readField(swipeData, index, 10);
					byte[] panBytes = temp;
					index += temp.length;
					temp = readField(swipeData, index, 2);
					byte[] expiryDate = temp;
					index +=temp.length;
					// The length byte is signed: a value above 127 becomes negative, and readField
					// rejects it with a PosException.
					int trackOneLen = readField(swipeData, index, 1)[0];
					index++;
					temp = readField(swipeData, index, trackOneLen);
					byte[] trackOne = temp;
					index += temp.length;
					int trackTwoLen = readField(swipeData, index, 1)[0];
					index++;
					temp = readField(swipeData, index, trackTwoLen);
					byte[] trackTwo = temp;
					index += temp.length;
					int trackThreeLen = readField(swipeData, index, 1)[0];
					index++;
					String trackTwoHex = null;
					String panHex = null;
					if(trackTwo != null) {
						trackTwoHex = HexUtil.toString(trackTwo);
					}
					temp = readField(swipeData, index, trackThreeLen);
					byte[] trackThree = temp;
					Bundle data = new Bundle();
					// Removing every uppercase F strips padding nibbles, e.g. 6222021234567890123F
					// becomes 6222021234567890123.
					panHex = HexUtil.toString(panBytes).replace("F", "");
					data.putString("pan", panHex);
					data.putString("expire", HexUtil.toString(expiryDate));
					data.putString("one", HexUtil.toString(trackOne));
					data.putString("two", trackTwoHex);
					data.putString("three", HexUtil.toString(trackThree));
					sendResult(MSG_SWIPE_COMPLETED, data, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void startInputPIN(final int inputPwdMethod, final int workKeyType, final int workKeyIdx, final int pwdLen,
			final String cardNo, final String data,
			final String keyInfo, final String displayContent,
			final MPOSControllerCallback handler){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					byte[] randomNumber = new byte[8];
					Arrays.fill(randomNumber, (byte)0x00);
					// pwdData is always 10 bytes. Shorter data is zero-padded by the new array,
					// null data sends 10 zero bytes, and more than 10 GBK bytes is rejected.
					byte lens = 10;
					byte[] pwdData = new byte[lens];
					byte[] tempData ;
					if(data == null){
						tempData = new byte[lens];
					}else{
						try {
							tempData = data.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new PosException((byte)4,"非法数据：交易类型");
						}
					}
					int tempLen = tempData.length;
					if(tempLen > lens){
						throw new PosException((byte)4,"非法数据：交易类型");
					}
					System.arraycopy(tempData, 0, pwdData, 0, tempLen);
					// cardNo must be non-null and at least 13 characters long. Example: a length
					// of 19 gives substring(6, 18), the 12 digits before the last one. Prefixed
					// with 0000 that is 16 hex digits, which hexStr2Bytes turns into 8 bytes.
					int cardNoLen = cardNo.length();
					// 12 digits of the card number, excluding the check digit
					String mcpCardNo = 
							"0000"+cardNo.substring(cardNoLen-13, cardNoLen-1);
					// The device index is 99 minus the work-key index, e.g. 2 becomes 97.
					// disperseWKey and calMac map the index the same way.
					int keyIndex = 99-workKeyIdx;
					Bundle bundle = new Bundle();
					byte[] ownerId = null; 
					ownerId = StringUtil.hexStr2Bytes(mcpCardNo);
					byte[] mackey = StringUtil.hexStr2Bytes(keyInfo);
					byte[] termcapability = null;
					if(displayContent == null){
						throw new PosException((byte)4,"非法参数：显示卡号");
					}else{
						try {
							termcapability = displayContent.getBytes("GBK");
						} catch (UnsupportedEncodingException e) {
							throw new PosException((byte)4,"显示卡号错误");
						}
					}
					boolean res = command.sendPinRequest(randomNumber, inputPwdMethod, workKeyType, pwdLen, keyIndex, ownerId, pwdData, mackey, (byte)0x01, termcapability);
					if(!res)
						return;
					// Status 2 and 3 report resEvent 2 and 3 and stop. Status 51 stops with no
					// callback.
					int result = command.getKeyCount(pwdLen);
					if(result == 2){
						bundle.putInt("resEvent", 2);
						sendResult(MSG_PIN_DETECTED, bundle, handler);
						return;
					}else if(result == 3){
						bundle.putInt("resEvent", 3);
						sendResult(MSG_PIN_DETECTED, bundle, handler);
						return;
					}else if(result == 51){
						return;
					}else if(result == 1){
						// Status 1 completes at once with pinLen 0 and eight 0xFF bytes as the
						// block, without reading anything from the device.
						bundle.putInt("pinLen", 0);
						byte[] cardNoByte = new byte[8];
						Arrays.fill(cardNoByte,(byte)0xFF);
						bundle.putByteArray("pinBlock", cardNoByte);
						sendResult(MSG_PIN_COMPLETED, bundle, handler);
						return;
					}else if(result == 0){
						bundle.putInt("resEvent", 0);
					}
					// Status 0 and any unlisted status report resEvent 0 and then fetch the PIN
					// block.
					sendResult(MSG_PIN_DETECTED, bundle, handler);
					byte[] pinblockTemp = command.getPinBlock();
					// In the reply, byte 0 is the PIN length and bytes 1-8 are the block; a reply
					// shorter than 9 bytes raises a PosException.
					byte pinLenTemp = readField(pinblockTemp, 0, 1)[0];
					byte[] pinBlock = readField(pinblockTemp, 1, 8);
					Bundle pinBundle = new Bundle();
					pinBundle.putInt("pinLen", pinLenTemp);
					pinBundle.putByteArray("pinBlock", pinBlock);
					sendResult(MSG_PIN_COMPLETED, pinBundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	
	
	/**
	 * Copies len bytes starting at offset and rejects null input, negative values and any range
	 * past the end. Testing len > length - offset keeps offset + len from overflowing. Example: a
	 * 12-byte source accepts (10, 2) but rejects (11, 2).
	 */
	private static byte[] readField(byte[] src, int offset, int len) throws PosException {
		if(src == null || offset < 0 || len < 0 || offset > src.length || len > src.length - offset)
			throw new PosException((byte)4,"设备返回数据错误");
		byte[] out = new byte[len];
		System.arraycopy(src, offset, out, 0, len);
		return out;
	}
	
	/**
	 * A Bundle is attached even when e is null; onError then gets errCode 0 and a null message.
	 * errMsg is left out when the exception has no message.
	 */
	private void sendError(PosException e, MPOSControllerCallback handler) {
		Message msg = Message.obtain();
		msg.what = MSG_ERROR;
		msg.obj = handler;
		Bundle data = new Bundle();
		if(e != null) {
			if(e.getMessage() != null)
				data.putString("errMsg", e.getMessage());
			data.putInt("errCode", e.getCode());
		}
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	
	@Override
	public void getTime(final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					// The time comes back as bytes from getChallenge and is decoded as GBK text
					// for onGetTimeSuc.
					byte[] time = command.getChallenge();
					String timeST = StringUtil.byteTostrGBK(time);
					Bundle bundle = new Bundle();
					bundle.putString("time", timeST);
					sendResult(MSG_GETTIMESUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void setTime(final byte[] time,final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					if(time == null)
						throw new PosException((byte)4,"非法参数：时间");
					// Only null is checked; the time bytes go to the device as given.
					command.setTime(time);
					sendResult(MSG_SETTIMESUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void reset(final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					command.initialize();
					sendResult(MSG_RESETSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void updateCA(final int type,final byte[] caTlv,final MPOSControllerCallback handler){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					command.enableFunction(type, caTlv);
					
					sendResult(MSG_UPCASUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
				
			}
		}).start();
	}
	
	@Override
	public void updateAID(final int type,final byte[] aidTlv,final MPOSControllerCallback handler){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					command.disableFunction(type, aidTlv);
					
					sendResult(MSG_UPAIDSUC, null, handler);
					
				} catch (PosException e) {
					sendError(e, handler);
				}
				
			}
		}).start();
	}

	@Override
	public void startPBOC(final byte[] emvData,final MPOSControllerCallback handler){
		new Thread(new Runnable(){
			@Override
			public void run() {
				try {
					if(emvData == null)
						throw new PosException((byte)4,"非法参数：tlv数据");
					// A false send, or a failed checkStatus(60), ends the thread with no callback.
					boolean res = command.sendTlv(emvData);
					if(!res || !command.checkStatus(60)) {
						return;
					}
					byte[] data = command.getDeviceInfo();
					boolean isFallback = false;
					// A first reply byte of FE marks fallback. In that case no TLV is parsed, and
					// the callback gets null for result, PAN, track two and expiry.
					String fallbackFI = StringUtil.byte2HexStr(ByteUtil.cut(data,0,1));
					if("FE".equalsIgnoreCase(fallbackFI)){
						isFallback = true;	
					}
					String pan = null;
					String exp = null;
					String trackTwo = null;
					byte[] tlvData = null;
					if(!isFallback) {
						// The TLV data starts 9 bytes into the reply; the PAN comes from tag 5A
						// and track two from tag 57.
						Map<String, String> emvMap = TlvUtil.tlvToMap(ByteUtil.cut(data, 9, data.length - 9));
						pan = emvMap.get("5A");
						trackTwo = emvMap.get("57");
						
						// Only this fixed tag set goes back in result. A tag absent from the card
						// data is still put in the map, with a null value.
						Map<String, String>emvWantedMap = new HashMap();
						emvWantedMap.put("9F26", emvMap.get("9F26"));
						emvWantedMap.put("9F27", emvMap.get("9F27"));
						emvWantedMap.put("9F10", emvMap.get("9F10"));
						emvWantedMap.put("9F37", emvMap.get("9F37"));
						emvWantedMap.put("9F36", emvMap.get("9F36"));
						emvWantedMap.put("95", emvMap.get("95"));
						emvWantedMap.put("9A", emvMap.get("9A"));
						emvWantedMap.put("9C", emvMap.get("9C"));
						emvWantedMap.put("9F02", emvMap.get("9F02"));
						emvWantedMap.put("5F2A", emvMap.get("5F2A"));
						emvWantedMap.put("82", emvMap.get("82"));
						emvWantedMap.put("9F1A", emvMap.get("9F1A"));
						emvWantedMap.put("9F03", emvMap.get("9F03"));
						emvWantedMap.put("9F33", emvMap.get("9F33"));
						emvWantedMap.put("9F34", emvMap.get("9F34"));
						emvWantedMap.put("9F35", emvMap.get("9F35"));
						emvWantedMap.put("9F1E", emvMap.get("9F1E"));
						emvWantedMap.put("84", emvMap.get("84"));
						emvWantedMap.put("9F09", emvMap.get("9F09"));
						emvWantedMap.put("9F41", emvMap.get("9F41"));
						
						// Expiry date follows the 'D' separator in track two
						if(trackTwo != null) {
							// At least four characters must follow the D, or substring throws.
							// Example: 6222021234567890123D2512201 yields 2512.
							int idx = trackTwo.indexOf("D");
							if(idx != -1) {
								exp = trackTwo.substring(idx+1,idx + 5);
							}
						}
						
						tlvData = TlvUtil.mapToTlv(emvWantedMap);
						
					}
					
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", tlvData);
					bundle.putString("pan", pan);
					bundle.putString("two", trackTwo);
					bundle.putString("expire", exp);
					bundle.putBoolean("isFallback", isFallback);
					sendResult(MSG_PBOC_RESULT, bundle, handler);
				} catch (PosException e) {
					sendError(e,handler);
				}
			}
		}).start();
	}
	
	/**
	 * A null Bundle is allowed, because Message.getData() then returns an empty Bundle, so
	 * callbacks with no data still run.
	 */
	private void sendResult(int what,Bundle data,MPOSControllerCallback handler){
		Message msg = Message.obtain();
		msg.what = what;
		msg.obj = handler;
		msg.setData(data);
		mHandler.sendMessage(msg);
	}
	
	@Override
	public void secondPBOC(final byte[] field39,final byte[] emvData,final MPOSControllerCallback handler){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					if(field39 == null) {
						throw new PosException((byte)4,"非法参数：39域");
					}
				Map<String, String> recieveDataMap = null;
				if(emvData != null) {
					// The caller's TLV is parsed, tag 9F36 is dropped and tag 8A is set to the hex
					// of field39, e.g. bytes 0x30 0x30 become 3030. With no emvData, only 8A is
					// sent.
					recieveDataMap = TlvUtil.tlvToMap(emvData);
					recieveDataMap.remove("9F36");
					recieveDataMap.put("8A",StringUtil.byte2HexStr(field39));
				} else {
					recieveDataMap = new HashMap<String, String>();
					recieveDataMap.put("8A",StringUtil.byte2HexStr(field39));
				}
				
				byte[] emvDataSend = TlvUtil.mapToTlv(recieveDataMap);
					
					boolean res = command.writeData(emvDataSend);
					// As in startPBOC, a false write or a failed checkFlag(60) ends with no
					// callback. On success the readData bytes are passed back unparsed.
					if(!res || !command.checkFlag(60)) {
						return;
					}
					byte[] returnData = command.readData();
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", returnData);
					sendResult(MSG_SECOND_PBOC_RESULT, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
			
		}).start();
	}
	
	@Override
	public void endPBOC(final int closeReaderMode,final MPOSControllerCallback handler){
		new Thread(new Runnable(){

			@Override
			public void run() {
				try {
					// The close mode goes straight to setMode; the success callback carries no
					// data.
					command.setMode(closeReaderMode);
					sendResult(MSG_ENDPBOCSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
			
		}).start();
	}
	
	@Override
	public byte[] query_e_cash(byte otherAccount) throws Exception{
		return null;
	}
	
	/**
	 * Runs on the caller's thread, unlike the callback operations, and lets PosException
	 * propagate. Both request arrays are two bytes, with only the second byte set.
	 */
	@Override
	public String getPsam() throws Exception,PosException{
		String psam = "";
		byte parameTypeLen[] = new byte[2];
		byte firstLen[] = new byte[2];
		firstLen[1] = 0x11;
		byte[] queryData = command.queryTerminalParams(parameTypeLen, firstLen);
		Log.d("CMPOSController", "读取PSAM成功");
		Log.d(getClass(), StringUtil.byte2HexStr(queryData));
		psam = StringUtil.byteTostrGBK(queryData);
		return psam;
	}
	
	/**
	 * Same query as getPsam, except the second type byte is 0x11; the reply is decoded as GBK.
	 */
	@Override
	public String getMchntCD() throws Exception{
		String mchntCD = "";
		byte parameTypeLen[] = new byte[2];
		parameTypeLen[1] = 0x11;
		byte firstLen[] = new byte[2];
		firstLen[1] = 0x11;
		byte[] queryData = command.queryTerminalParams(parameTypeLen, firstLen);
		mchntCD = StringUtil.byteTostrGBK(queryData);
		return mchntCD;
	}
	
	/**
	 * Same as getMchntCD, with 0x22 as the second type byte.
	 */
	@Override
	public String getTermID() throws Exception{
		String termID = "";
		byte parameTypeLen[] = new byte[2];
		parameTypeLen[1] = 0x22;
		byte firstLen[] = new byte[2];
		firstLen[1] = 0x11;
		byte[] queryData = command.queryTerminalParams(parameTypeLen, firstLen);
		termID = StringUtil.byteTostrGBK(queryData);
		return termID;
	}
	
	@Override
	public void setUserDefinedDataOne(final String setData,final MPOSControllerCallback handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(setData == null)
						throw new PosException((byte)4,"非法参数：数据一");
					byte[] value = null;
					try {
						value = setData.getBytes("GBK");
					} catch (UnsupportedEncodingException e) {
					}
					// Builds a length-prefixed payload, e.g. AB becomes {2, 'A', 'B'}, and sends
					// its total length, 3, in the second byte of setDate_len.
					byte[] data = new byte[value.length + 1];
					data[0] = (byte)value.length;
					System.arraycopy(value, 0, data, 1, value.length);
					byte setDataOneType[] = new byte[2];
					setDataOneType[1] = 0x33;
					byte setDate_len[] = new byte[2];
					setDate_len[1] = (byte)(value.length + 1);
					command.updateTerminalParams(setDataOneType, setDate_len, data);
					sendResult(MSG_SETDATAONESUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void getUserDefinedDataOne(final MPOSControllerCallback handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String getData = "";
					byte parameTypeLen[] = new byte[2];
					parameTypeLen[1] = 0x33;
					byte firstLen[] = new byte[2];
					firstLen[1] = 0x21;
					byte[] queryData = command.queryTerminalParams(parameTypeLen, firstLen);
					// Byte 2 of the reply holds the stored length. A length outside 0-32 reports a
					// fixed string as success, not as an error.
					int dataLen = queryData[2];
					if((dataLen > 32 ) || (dataLen < 0)) {
						Bundle bundle = new Bundle();
						bundle.putString("data", "000001000001");
						sendResult(MSG_GETDATAONESUC, bundle, handler);
						return;
					}
					// The text is cut from CommandSender.lastResponse starting at byte 3, not from
					// queryData, so it depends on that shared response still holding this query's
					// reply.
					queryData = ByteUtil.cut(CommandSender.lastResponse,3,dataLen);
					
					getData = StringUtil.byteTostrGBK(queryData);
					Bundle bundle = new Bundle();
					bundle.putString("data", getData);
					sendResult(MSG_GETDATAONESUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void setUserDefinedDataTwo(final String setData,final MPOSControllerCallback handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					if(setData == null)
						throw new PosException((byte)4,"非法参数：数据二");
					byte[] value = null;
					try {
						value = setData.getBytes("GBK");
					} catch (UnsupportedEncodingException e) 	{
						throw new PosException((byte)4,"数据格式转换出错");
					}
					byte[] data = new byte[value.length + 1];
					data[0] = (byte)value.length;
					System.arraycopy(value, 0, data, 1, value.length);
					byte setDataOneType[] = new byte[2];
					setDataOneType[1] = 0x54;
					byte setDate_len[] = new byte[2];
					setDate_len[1] = (byte)(value.length + 1);
					command.updateTerminalParams(setDataOneType, setDate_len, data);
					sendResult(MSG_SETDATATWOSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void getUserDefinedDataTwo(final MPOSControllerCallback handler) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					String getData = "";
					byte parameTypeLen[] = new byte[2];
					parameTypeLen[1] = 0x54;
					byte firstLen[] = new byte[2];
					firstLen[1] = 0x21;
					byte[] queryData = command.queryTerminalParams(parameTypeLen, firstLen);
					int dataLen = queryData[2];
					// Unlike getUserDefinedDataOne, a length outside 0-32 is reported through
					// onError.
					if((dataLen > 32 ) || (dataLen < 0))
						throw new PosException((byte)4,"未设置数据");
					queryData = ByteUtil.cut(CommandSender.lastResponse,3,dataLen);
					
					getData = StringUtil.byteTostrGBK(queryData);
					Bundle bundle = new Bundle();
					bundle.putString("data", getData);
					sendResult(MSG_GETDATATWOSUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void disperseWKey(final int workKeyIdx,final byte[] macKey,final byte[] pinKey,final byte[] tdKey,final MPOSControllerCallback handler){
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					byte encoded = (byte) 0x80;
					int oldLen1 = macKey == null ? 0 : macKey.length;
					int oldLen2 = pinKey == null ? 0 : pinKey.length;
					int oldLen3 = tdKey == null ? 0 : tdKey.length;
					byte[] key1 = macKey;
					byte[] key2 = pinKey;
					byte[] key3 = tdKey;
					byte[] check1 = new byte[4];
					byte[] check2 = new byte[4];
					byte[] check3 = new byte[4];
					// All three keys go to one device index, 99 minus workKeyIdx.
					int mkeyEncoded = 99 - workKeyIdx;
					int pkeyEncoded = mkeyEncoded;
					int dkeyEncoded = mkeyEncoded;
					
					// 20 bytes: 16-byte key + 4-byte check value; 12 bytes: 8-byte key (doubled) + check value
					if(oldLen1 == 20){	
						oldLen1 = 16; 
						check1 = ByteUtil.cut(macKey, oldLen1, macKey.length - oldLen1);
						key1 = ByteUtil.cut(macKey, 0, oldLen1);
					}else if(oldLen1 == 12){
						oldLen1 = 16;
						check1 = ByteUtil.cut(macKey, 8, 4);
						byte[] key = ByteUtil.cut(macKey, 0, 8);
						key1 = ByteUtil.append(key, key);
					}else if(oldLen1 == 16 || oldLen1 == 0){
					}else{
						// A length of 16 or 0 passes unchanged with a new 4-byte check array. Any
						// length other than 0, 12, 16 or 20, e.g. 8, raises a PosException before
						// anything is sent.
						throw new PosException((byte)4,"非法参数");
					}
					// The PIN key and the third key follow the same length rules, each with its
					// own check array.
					if(oldLen2 == 20){	
						oldLen2 = 16; 
						check2 = ByteUtil.cut(pinKey, oldLen2, pinKey.length - oldLen2);
						key2 = ByteUtil.cut(pinKey, 0, oldLen2);
					}else if(oldLen2 == 12){
						oldLen2 = 16;
						check2 = ByteUtil.cut(pinKey, 8, 4);
						byte[] key = ByteUtil.cut(pinKey, 0, 8);
						key2 = ByteUtil.append(key, key);
					}else if(oldLen2 == 16 || oldLen2 == 0){
					}else{
						throw new PosException((byte)4,"非法参数");
					}
					if(oldLen3 == 20){	
						oldLen3 = 16; 
						check3 = ByteUtil.cut(tdKey, oldLen3, tdKey.length - oldLen3);
						key3 = ByteUtil.cut(tdKey, 0, oldLen3);
					}else if(oldLen3 == 12){
						oldLen3 = 16;
						check3 = ByteUtil.cut(tdKey, 8, 4);
						byte[] key = ByteUtil.cut(tdKey, 0, 8);
						key3 = ByteUtil.append(key, key);
					}else if(oldLen3 == 16 || oldLen3 == 0){
					}else{
						throw new PosException((byte)4,"非法参数");
					}
					command.loadWorkingKeys(encoded, workKeyIdx, mkeyEncoded, oldLen1, key1, check1, pkeyEncoded, oldLen2, key2, check2, dkeyEncoded, oldLen3, key3, check3);
					sendResult(MSG_DISPERSEWKSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void calMac(final int workKeyIdx,final byte[] dataMac,final MPOSControllerCallback handler){
		// The index is mapped on the caller's thread before the worker starts; data type 0x03 goes
		// to calculateMac unchanged.
		final int keyIndex = 99 - workKeyIdx;
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					int dataType = 0x03;
					if(dataMac == null)
						throw new PosException((byte)4,"非法参数：计算数据");
					byte[] macResult = command.calculateMac(dataType, keyIndex, dataMac);
					Bundle bundle = new Bundle();
					bundle.putByteArray("result", macResult);
					sendResult(MSG_CALMACSUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	@Override
	public void terminalShow(final int lineOne,final String contentOne,
			final int lineTwo,final String contentTwo,
			final int lineThree,final String contentThree,final int second,
			final MPOSControllerCallback handler){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// All three texts must be non-null; each is GBK-encoded and sent with its line
					// number and the seconds value.
					if(contentOne == null)
						throw new PosException((byte)4,"非法参数：二");
					if(contentTwo == null)
						throw new PosException((byte)4,"非法参数：三");
					if(contentThree == null)
						throw new PosException((byte)4,"非法参数：四");
					
					try {
						command.showDisplay(lineOne, contentOne.getBytes("GBK"), lineTwo, contentTwo.getBytes("GBK"), lineThree, contentThree.getBytes("GBK"), second);
					} catch (UnsupportedEncodingException e) {
						
					}
					
					sendResult(MSG_TERMINALSHOWSUC, null, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	/**
	 * Update state used by loadData, downloadData and dealResult. Step 0 sends operation 1, step 1
	 * sends data chunks as operation 2, and step 2 sends operation 3. expectedOffset is the next
	 * byte the device asked for, and lastPro is the last percent reported.
	 */
	private int step;
	/**
	 * Chunk size in bytes used during step 1.
	 */
	private int loadLen = 1000;
	private int expectedOffset;
	private int lastPro = 0;
	/**
	 * Set on a failed reply to end the update loop.
	 */
	private boolean isExist = false;
	/**
	 * Set while an update thread runs, so that overlapping calls are ignored.
	 */
	private boolean isDownload = false;
	
	/**
	 * Message codes dispatched by mHandler; each sender fills exactly the Bundle keys its case
	 * reads.
	 */
	private static final int MSG_ERROR = 0; 					
	private static final int MSG_SWIPE_DETECTED = 1;  			
	private static final int MSG_SWIPE_COMPLETED = 2; 			
	private static final int MSG_UPDATERESULT = 3;				
	private static final int MSG_PIN_DETECTED = 4;			
	private static final int MSG_PIN_COMPLETED = 5;			
	private static final int MSG_PBOC_RESULT = 6;				
	private static final int MSG_SECOND_PBOC_RESULT = 7;		
	private static final int MSG_GET_MPOSVERSIONSUC = 8;	   
	private static final int MSG_DISPERSETMKSUC = 9;			
	private static final int MSG_DISPERSEWKSUC = 10;	
	private static final int MSG_CALMACSUC = 11;
	private static final int MSG_GETTIMESUC = 12;
	private static final int MSG_SETTIMESUC = 13;
	private static final int MSG_RESETSUC = 14;
	private static final int MSG_UPCASUC = 15;
	private static final int MSG_UPAIDSUC = 16;
	private static final int MSG_ENDPBOCSUC = 17;
	private static final int MSG_SETDATAONESUC = 18;
	private static final int MSG_GETDATAONESUC = 19;
	private static final int MSG_SETDATATWOSUC = 20;
	private static final int MSG_GETDATATWOSUC = 21;
	private static final int MSG_CHECKKEYSUC = 22;
	private static final int MSG_TERMINALSHOWSUC = 23;
	
	@Override
	public void updateApp(final InputStream updateData,final MPOSControllerCallback handler) {
		// While an update runs, further calls return without a callback. The loop below calls
		// loadData until step passes 2 or a failure sets isExist.
		if(!isDownload){
			isDownload = true;
			new Thread(){
				@Override
				public void run() {
					try {
						if(updateData == null)
							throw new PosException((byte)4,"非法参数");
						// The whole stream is read into memory first. The state is then reset so
						// each update starts at step 0 and offset 0.
						byte[] updateByte = getUpdateData(updateData);
						isExist = false;
						step = 0;
						lastPro = 0;
						expectedOffset = 0;
						loadData(updateByte, handler);
						while(step<=2&&!isExist){
							loadData(updateByte, handler);
						}
						isDownload = false;
					} catch (PosException e) {
						e.printStackTrace();
						isDownload = false;
						sendError(e, handler);
					}
				}
			}.start();
		}
		
	}
	private void loadData(final byte[] updateByte,MPOSControllerCallback handler) throws PosException{
		byte[] result = null;
			switch (step) {
			case 0:
				result = update_app((byte)0x01, new byte[4],null);
				break;
			case 1:
				result = downloadData(updateByte, handler);
				break;
			case 2:
				result = update_app((byte)0x03,new byte[4],null);
				break;
			default:
				break;
			}
			// A null device reply reports failure at the current progress and stops the loop.
			if(result == null){
				// Example: offset 1000 of a 2500-byte image gives 40.
				int pro = (expectedOffset*100)/updateByte.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, handler);
				isExist = true;
				return;
			}else{
				dealResult(updateByte,result,handler);
			}
	}
	/**
	 * Sends the chunk at expectedOffset, with the offset packed into 4 bytes. With loadLen 1000
	 * and 2500 bytes, offsets 0 and 1000 send full chunks; at 2000, 3000 > 2500, so 2500 % 1000 =
	 * 500 bytes go. For a 3000-byte image this branch never runs, since 2000 + 1000 equals the
	 * length.
	 */
	private byte[] downloadData(final byte[] dataOfAllAid,MPOSControllerCallback handler) throws PosException{
		byte[] downLoadData = null;
		if((expectedOffset+loadLen) > dataOfAllAid.length){
			int lastLen = dataOfAllAid.length % loadLen;
			downLoadData = new byte[lastLen];
			System.arraycopy(dataOfAllAid, expectedOffset, downLoadData, 0, lastLen);
		}else{
			downLoadData = new byte[loadLen];
			System.arraycopy(dataOfAllAid, expectedOffset, downLoadData, 0, loadLen);
		}
		byte[] downloadOffset = StringUtil.intToByteArray(expectedOffset);
		return update_app((byte)0x02,downloadOffset,downLoadData);
	}
	/**
	 * In the reply, byte 0 echoes the operation, bytes 1-2 hold the status and the last 4 bytes
	 * give the next offset. The status must decode, with the default charset, to the text 00.
	 */
	private void dealResult(final byte[] dataOfAllAid,byte[] command,MPOSControllerCallback handler){
		byte result = command[0];
		byte[] statusByte = {command[1],command[2]};
		if("00".equals(new String(statusByte))){
			// An operation byte other than step + 1 reports failure but leaves isExist false, so
			// the loop sends the same step again.
			if(result!=(step+1)){
				int pro = (expectedOffset*100)/dataOfAllAid.length;
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", false);
				bundle.putInt("pro", pro);
				sendResult(MSG_UPDATERESULT, bundle, handler);
				return;
			}
			byte[] offsetByte = new byte[4];
			System.arraycopy(command, (command.length-4), offsetByte, 0, 4);
			expectedOffset = StringUtil.byteArrayToInt(offsetByte);
			// The first else belongs to the offset test and the second to step == 1, so outside
			// step 1 each acknowledgement advances step. In step 1, step advances only when the
			// device's offset reaches the image length. Before that, progress is sent only when
			// the percent rises above lastPro.
			if(step == 1)
				if(expectedOffset == dataOfAllAid.length){
					step += 1;
				}else{
					int pro = (expectedOffset*100)/dataOfAllAid.length;
					if(pro>lastPro){
						Bundle bundle = new Bundle();
						bundle.putBoolean("suc", true);
						bundle.putInt("pro", pro);
						sendResult(MSG_UPDATERESULT, bundle, handler);
						lastPro = pro;
					}
				}
			else
				step +=1;
			// Reaching step 2 reports 100 percent before the finishing operation is sent.
			if(step == 2){
				Bundle bundle = new Bundle();
				bundle.putBoolean("suc", true);
				bundle.putInt("pro", 100);
				sendResult(MSG_UPDATERESULT, bundle, handler);
			}
		}else{
			// A status other than 00 reports failure at the current progress and ends the loop.
			int pro = (expectedOffset*100)/dataOfAllAid.length;
			Bundle bundle = new Bundle();
			bundle.putBoolean("suc", false);
			bundle.putInt("pro", pro);
			sendResult(MSG_UPDATERESULT, bundle, handler);
			isExist = true;
		}
	}
	/**
	 * The array is sized by available(), so the stream must report its full length there. Data is
	 * copied in reads of up to 1024 bytes until read returns -1.
	 */
	private byte[] getUpdateData(final InputStream updateStream) throws PosException{
		
		byte[] updataData = null;
		byte[] buffer = null;
		try {
			updataData = new byte[updateStream.available()];
			int n = 0;
			int readCount = 0;
			while (n!=-1) {  
			    buffer = new byte[1024];
			    n = updateStream.read(buffer,0,1024);
			    if(n>0){
				    System.arraycopy(buffer, 0, updataData, readCount, n);
					readCount += n;
			    }
			}
			// This method closes the stream once it has been read to the end, or once a read fails.
			updateStream.close();
		}
		catch (IOException e) {
			e.printStackTrace();
			try {
				updateStream.close();
			} catch (IOException ignored) {
			}
			// A failed read leaves the firmware short or missing, so nothing is sent.
			throw new PosException((byte)4,"非法参数");
		}
		return updataData;
	}
	/**
	 * Sends one update packet: the operation code, a 4-byte offset and optional data. It returns
	 * the device reply, and loadData treats a null reply as failure.
	 */
	public byte[] update_app(final byte operatorCode,byte[] offset,byte[] data) throws PosException {
		return command.transmitPacket(operatorCode, offset, data);
	}

	@Override
	public void checkKey(final int pinKeyIndex, final MPOSControllerCallback handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					byte[] messageAuthCode = new byte[4];
					boolean isExist = false;
					// Reply byte 0 equal to 1 means the key exists, and bytes 1-4 are passed back
					// as cv. This local isExist is separate from the update field.
					byte[] ret = command.getKeyInfo(pinKeyIndex, 0x82);
					isExist = (ret[0] == 1 ? true : false);
					messageAuthCode = ByteUtil.cut(ret, 1, 4);
					Bundle bundle = new Bundle();
					bundle.putBoolean("exist", isExist);
					bundle.putByteArray("cv", messageAuthCode);
					sendResult(MSG_CHECKKEYSUC, bundle, handler);
				} catch (PosException e) {
					sendError(e, handler);
				}
			}
		}).start();
	}
	
	/**
	 * Created without a Looper, so it binds to the looper of the thread that initializes this
	 * class, and every callback runs there. msg.obj holds the caller's callback and must be
	 * non-null.
	 */
	private static Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			MPOSControllerCallback handler = (MPOSControllerCallback)msg.obj;
			Bundle data = msg.getData();
			switch (msg.what) {
			case MSG_ERROR:
				handler.onError(data.getInt("errCode"), data.getString("errMsg"));
				break;
			case MSG_SWIPE_DETECTED:
				handler.onCardSwipeDetected(data.getInt("resEvent"));
				break;
			case MSG_SWIPE_COMPLETED:
				handler.onCardSwipeSuc(data.getString("pan"),data.getString("expire"),data.getString("one"),data.getString("two"),data.getString("three"));
				break;
			case MSG_UPDATERESULT:
				handler.onUpdateResult(data.getInt("pro"),data.getBoolean("suc"));
				break;
			case MSG_PIN_DETECTED:
				handler.onPinEnterDetected(data.getInt("resEvent"));
				break;
			case MSG_PIN_COMPLETED:
				handler.onPinInputSuc(data.getInt("pinLen"), data.getByteArray("pinBlock"));
				break;
			case MSG_PBOC_RESULT:
				handler.onStartPbocSuc(data.getByteArray("result"),data.getString("pan"),data.getString("two"),data.getString("expire"),data.getBoolean("isFallback"));
				break;
			case MSG_SECOND_PBOC_RESULT:
				handler.onSecondPbocSuc(data.getByteArray("result"));
				break;
			case MSG_GET_MPOSVERSIONSUC:
				handler.onGetMPOSVersionSuc((MPOSVersion)data.getSerializable("version"));
				break;
			case MSG_DISPERSETMKSUC:
				handler.onDisperseTMKSuc();
				break;
			case MSG_DISPERSEWKSUC:
				handler.onDisperseWKSuc();
				break;
			case MSG_CALMACSUC:
				handler.onCalMACSuc(data.getByteArray("result"));
				break;
			case MSG_GETTIMESUC:
				handler.onGetTimeSuc(data.getString("time"));
				break;
			case MSG_SETTIMESUC:
				handler.onSetTimeSuc();
				break;
			case MSG_RESETSUC:
				handler.onResetSuc();
				break;
			case MSG_UPCASUC:
				handler.onUpCASuc();
				break;
			case MSG_UPAIDSUC:
				handler.onUpAIDSuc();
				break;
			case MSG_ENDPBOCSUC:
				handler.onEndPBOCSuc();
				break;
			case MSG_SETDATAONESUC:
				handler.onSetDataOneSuc();
				break;
			case MSG_GETDATAONESUC:
				handler.onGetDataOneSuc(data.getString("data"));
				break;
			case MSG_SETDATATWOSUC:
				handler.onSetDataTwoSuc();
				break;
			case MSG_GETDATATWOSUC:
				handler.onGetDataTwoSuc(data.getString("data"));
				break;
			case MSG_CHECKKEYSUC:
				// The two values are repacked into a Map under the keys exist and cv.
				Map<String, Object> result = new HashMap<String, Object>();
				result.put("exist", data.getBoolean("exist"));
				result.put("cv", data.getByteArray("cv"));
				handler.onCheckKeySuc(result);
				break;
			case MSG_TERMINALSHOWSUC:
				handler.onTerminalShowSuc();
				break;
			default:
				break;
			}
			
		};
	};
	
	@Override
	public void discovery(int discoveryMode,BluetoothSearchListener listener) {
		// bController and mContext are set by getInstance, so it must have run before any of these
		// Bluetooth calls.
		bController.discovery(mContext,discoveryMode, listener);
	}
	@Override
	public void connect(String deviceAddress,BluetoothStateListener listener) {
		bController.openDevice(deviceAddress, listener);
	}
	
	@Override
	public void stop() {
		bController.release();
	}
	
	@Override
	public int getState() {
		
		return bController.getState();
	}
	
	@Override
	public void stopDiscovery() {
		bController.stopDiscovery();
	}
	@Override
	public void closeBluetooth() {
		bController.closeBluetooth();
	}
}
