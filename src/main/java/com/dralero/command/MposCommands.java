/*
 * Builds request payloads for a card terminal and sends them through one shared CommandSender,
 * turning the result into a return value or a PosException. Most methods check their arguments,
 * pack them into a byte array at fixed offsets and call sendCommand, where a zero return means
 * success. Some status queries go through a ReportController that wraps the same channel and read
 * the status byte at index 2 of the reply. Every reply, good or bad, is read from the static
 * CommandSender.lastResponse, so it must be read before the next command is sent. Failures go
 * through buildError, which turns the reply into a PosException.
 */
package com.dralero.command;

import com.dralero.command.CommandSender.TimeoutType;
import com.dralero.error.PosException;
import com.dralero.mpos.util.HexUtil;
import com.dralero.mpos.util.Log;
import com.dralero.mpos.util.StringUtil;

import java.util.Arrays;

/**
 * 
 * 类说明：MobilePos接口
 */
public class MposCommands {
	/**
	 * Single channel used by every method here; each ReportController built below wraps this same
	 * instance.
	 */
	private CommandSender channel = new CommandSender();

	/**
	 * 获取版本信息
	 * @return 版本信息
	 * @throws PosException
	 */
	public MPOSVersion getVersion() throws PosException {
		// A zero from sendCommand means the terminal accepted the command; any other value sends
		// the reply in lastResponse to buildError.
		if (channel.sendCommand(CommandCodes.CMD_1_1, null,
				0, TimeoutType.MIDDLE)==0) {
			return new MPOSVersion(CommandSender.lastResponse);
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 灌装主密钥
	 * @param keyType	主密钥类型，值为“1、3、7”
	 * @param keyIndex	主密钥索引，值为“0至100”
	 * @param MK		主密钥数据，长度为16
	 * @return 成功返回true
	 * @throws PosException
	 */
	public boolean loadMasterKey(byte keyType, int keyIndex, byte[] MK)
			throws PosException {
		// keyType is compared as an unsigned byte, so only 1, 3 and 7 pass; a negative byte such
		// as (byte)0x81 becomes 129 and is rejected.
		if ((keyType&0xff) != 1 && (keyType&0xff) != 3 && (keyType&0xff) != 7) {
			throw new PosException((byte) 4,
					"非法数据：主密钥类型只能为1,3,7");
		}
		if (MK==null) {
			throw new PosException((byte) 4,
					"非法数据：主密钥不能为空");
		}
		int mklength=MK.length;
		if(mklength!=16){
			throw new PosException((byte) 4,
					"非法数据：主密钥长度只能为16");
		}
		int pos = 0;
		// Payload is 19 bytes: type at 0, index at 1, the key length (always 16 here) at 2, and
		// the key at 3 to 18.
		byte[] dataBuf = new byte[3+mklength];
		dataBuf[pos] = keyType;
		pos++;
		// The index is checked after the type byte is written but before anything is sent, so an
		// index outside 0 to 100 sends nothing.
		if (keyIndex < 0 || keyIndex > 100) {
			throw new PosException((byte) 4,
					"非法数据：主密钥索引只能在0到100");
		}
		dataBuf[pos] = (byte) keyIndex;
		pos++;
		dataBuf[pos] = (byte) mklength;
		pos++;
		
		System.arraycopy(MK, 0, dataBuf, pos, mklength);
		if (channel.sendCommand(CommandCodes.CMD_2_1, dataBuf,
				mklength, TimeoutType.MIDDLE)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 灌装MPOS工作密钥
	 * 
	 * @return　成功返回true
	 * @throws PosException
	 */
	public boolean loadWorkingKeys(byte master_key_type, int pikIndex,
			int tdkIndex, int tdkLength, byte[] tdk, byte[] tdkCheck,
			int makIndex, int makLength, byte[] mak, byte[] makCheck,
			int dukptIndex, int dukptlength, byte[] dukpt, byte[] dukptCheck)
			throws PosException {
		// Each key group is index, length, 16 key bytes and 4 check bytes. A null key or check
		// value is replaced by a zero-filled array, and an empty key leaves its slot zero-filled,
		// so each slot keeps its width.
		byte[] dataBuf = new byte[68];
		// 68 bytes is 1 type byte, 1 pik index byte and three groups of 22 bytes (index, length,
		// 16 key bytes, 4 check bytes).
		int pos = 0;
		dataBuf[pos] = master_key_type;
		pos++;

		// Every index in this method is accepted only from 0 to 99 inclusive.
		if (pikIndex < 0 || pikIndex > 99) {
			throw new PosException((byte) 4,
					"非法数据：主密钥索引只能在0到100");
		}
		dataBuf[pos] = (byte) pikIndex;
		pos++;
		if (tdkIndex < 0 || tdkIndex > 99) {
			throw new PosException((byte) 4,
					"非法数据：tdk索引只能在0到100");
		}
		dataBuf[pos] = (byte) tdkIndex;
		pos++;

		// The length byte is checked on its own, apart from the key array, and may be only 0 or
		// 16.
		if (tdkLength == 0 || tdkLength == 16) {
			dataBuf[pos] = (byte) tdkLength;
			pos++;
		} else {
			throw new PosException((byte) 4,
					"非法数据：tdk长度只能为0和16");
		}
		if (tdk != null) {
			if (tdk.length != 0 && tdk.length != 16) {
				throw new PosException((byte) 4,
						"非法数据：tdk长度只能为0和16");
			}
		} else {
			tdk = new byte[16];
		}
		System.arraycopy(tdk, 0, dataBuf, pos, tdk.length);
		// pos moves 16 even when tdk is empty, so the check value always starts at offset 20.
		pos += 16;

		if (tdkCheck != null) {
			if (tdkCheck.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：tdk校验值长度只能为4");
			}
		} else {
			tdkCheck = new byte[4];
		}
		System.arraycopy(tdkCheck, 0, dataBuf, pos, tdkCheck.length);
		pos += tdkCheck.length;
		if (makIndex < 0 || makIndex > 99) {
			throw new PosException((byte) 4,
					"非法数据：mdk索引只能在0到100");
		}
		dataBuf[pos] = (byte) makIndex;
		pos++;

		if (makLength == 0 || makLength == 16) {
			dataBuf[pos] = (byte) makLength;
			pos++;
		} else {
			throw new PosException((byte) 4,
					"非法数据：mak长度只能是0或16");
		}
		if (mak != null) {
			if (mak.length != 0 && mak.length != 16) {
				throw new PosException((byte) 4,
						"非法数据：mak长度只能是0或16");
			}
		} else {
			mak = new byte[16];
		}
		System.arraycopy(mak, 0, dataBuf, pos, mak.length);
		pos += 16;

		if (makCheck != null) {
			if (makCheck.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：mdk校验值长度只能为4");
			}
		} else {
			makCheck = new byte[4];
		}
		System.arraycopy(makCheck, 0, dataBuf, pos, makCheck.length);
		pos += makCheck.length;

		if (dukptIndex < 0 || dukptIndex > 99) {
			throw new PosException((byte) 4,
					"非法数据：pik索引只能在0到100");
		}
		dataBuf[pos] = (byte) dukptIndex;
		pos++;
		if (dukptlength == 0 || dukptlength == 16) {
			dataBuf[pos] = (byte) dukptlength;
			pos++;
		} else {
			throw new PosException((byte) 4,
					"非法数据：pik长度只能是0或16");
		}
		if (dukpt != null) {
			if (dukpt.length != 0 && dukpt.length != 16) {
				throw new PosException((byte) 4,
						"非法数据：pik长度只能是0或16");
			}
		} else {
			dukpt = new byte[16];
		}

		System.arraycopy(dukpt, 0, dataBuf, pos, dukpt.length);
		pos += 16;

		if (dukptCheck != null) {
			if (dukptCheck.length != 4) {
				throw new PosException((byte) 4,
						"非法数据：pik校验值长度只能为4");
			}
		} else {
			dukptCheck = new byte[4];
		}

		System.arraycopy(dukptCheck, 0, dataBuf, pos, dukptCheck.length);
		pos += dukptCheck.length;
		// By now pos is 68: tdk group at offsets 2 to 23, mak group at 24 to 45, dukpt group at 46
		// to 67.
		if (channel.sendCommand(CommandCodes.CMD_2_2,
				dataBuf, 12, TimeoutType.MIDDLE)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * MAC计算
	 * 
	 * @param keyType
	 *            参与计算mac的工作密钥类型
	 * @param macIndex
	 *            工作密钥索引
	 * @param data
	 *            待计算的数据
	 * @return MAC数据
	 * @throws PosException
	 */
	public byte[] calculateMac(int keyType, int macIndex, byte[] data)
			throws PosException {
		if (data == null) {
			throw new PosException((byte) 4,
					"非法数据：用于计算mac的数据不能为空");
		}
		int pos = 0;
		// Four header bytes come before the data: key type, key index and the data length in two
		// big-endian bytes.
		byte[] dataBuf = new byte[data.length + 4];
		dataBuf[pos] = (byte) keyType;
		pos++;
		dataBuf[pos] = (byte) macIndex;
		pos++;
		// A 300-byte input gives 0x01 then 0x2C; only the low 16 bits of the length are sent.
		dataBuf[pos] = (byte) (data.length >> 8 & 0xff);
		pos++;
		dataBuf[pos] = (byte) (data.length & 0xff);
		pos++;
		System.arraycopy(data, 0, dataBuf, pos, data.length);
		if (channel.sendCommand(CommandCodes.CMD_2_3,
				dataBuf, 0, TimeoutType.SHORT)==0) {
			// The reply array itself is returned, not a new array built from it.
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 获得按键信息
	 * 
	 * @return
	 */
	public byte[] getKeyInfo(int dll_or_mpos, int supportkey) throws PosException {
		// Two-byte request, each int cut to its low byte.
		byte[] data = new byte[2];
		data[0] = (byte) dll_or_mpos;
		data[1] = (byte) supportkey;
		if (channel.sendCommand(CommandCodes.CMD_2_5, data,
				0, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 获取密钥状态标志
	 * 
	 * @return 状态值，失败返回-1
	 * 
	 */
	public int getKeyStatus(int dll_or_mpos) {
		// Unlike the sendCommand methods, a failed report gives -1 instead of an exception; on
		// success the status is byte 2 of the reply, read as 0 to 255.
		ReportController rc = new ReportController(channel);
		if (rc.sendReport(CommandCodes.CMD_3_2, dll_or_mpos)) {
			return this.channel.lastResponse[2] & 0xFF;
		}
		return -1;
	}

	/**
	 * 获取当前模块中主密钥存储的条数
	 * @return >=0:模块中存在的密钥个数  -1：错误
	 */
	public int getKeyCount(int dll_or_mpos) {
		ReportController rc = new ReportController(channel);
		if (rc.sendReport(CommandCodes.CMD_4_2, dll_or_mpos)) {
			// The count is byte 2 of the reply read unsigned, so it ranges 0 to 255.
			return this.channel.lastResponse[2]&0xff;
		}
		return -1;
	}

	/**
	 * 获取随机数
	 * 
	 * @return 随机数
	 * @throws PosException
	 */
	public byte[] getChallenge() throws PosException {
		if (channel.sendCommand(CommandCodes.CMD_1_8, null,
				0, TimeoutType.MIDDLE)==0) {
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 修改mpos时钟
	 * 
	 * @param systime 时间数据，长度必须为14
	 * @return
	 * @throws PosException
	 */
	public boolean setTime(byte[] systime) throws PosException {

		// A null systime throws NullPointerException here, before anything is sent.
		if (systime.length != 14) {
			throw new PosException((byte) 4,
					"非法数据：时间长度必须为14");
		}
		if (channel.sendCommand(CommandCodes.CMD_1_9,
				systime, 0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 更新终端参数
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean updateTerminalParams(byte[] EmvConfig, byte[] ReaderConfig,
			byte[] data) throws PosException {
		// Layout: first two bytes of EmvConfig, first two bytes of ReaderConfig, then data; each
		// config array needs at least 2 bytes or arraycopy throws.
		byte[] dataBuf = new byte[data.length + 4];
		System.arraycopy(EmvConfig, 0, dataBuf, 0, 2);
		System.arraycopy(ReaderConfig, 0, dataBuf, 2, 2);
		System.arraycopy(data, 0, dataBuf, 4, data.length);
		if (channel.sendCommand(CommandCodes.CMD_1_4,
				dataBuf, 10*3, TimeoutType.MIDDLE)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 获取终端参数
	 * 
	 * @return 终端返回的数据
	 *         
	 * @throws PosException
	 */
	public byte[] queryTerminalParams(byte[] EmvConfig, byte[] ReaderConfig)
			throws PosException {
		// Same 4-byte config prefix as updateTerminalParams, with no data after it.
		byte[] dataBuf = new byte[4];
		System.arraycopy(EmvConfig, 0, dataBuf, 0, 2);
		System.arraycopy(ReaderConfig, 0, dataBuf, 2, 2);
		if (channel.sendCommand(CommandCodes.CMD_1_5, dataBuf,
				10*3, TimeoutType.MIDDLE)==0) {
			// Logs the reply as hex before returning it.
			Log.d(HexUtil.toString(CommandSender.lastResponse));
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}
	

	/**
	 * 初始化终端
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean initialize() throws PosException {
		// The channel's timeout is cancelled before this command, which alone uses
		// TimeoutType.ONE.
		channel.cancelTimeout();
		if (channel.sendCommand(CommandCodes.CMD_1_7, null,
				0, TimeoutType.ONE)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 功能使能
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean enableFunction(int functionCode, byte[] param)
			throws PosException {
		byte[] dataBuf;
		// functionCode takes byte 0 and param follows from byte 1; a null param gives a one-byte
		// payload.
		if (param != null) {
			dataBuf = new byte[param.length + 1];
			System.arraycopy(param, 0, dataBuf, 1, param.length);
		} else {
			dataBuf = new byte[1];
		}
		dataBuf[0] = (byte) functionCode;
		if (channel.sendCommand(CommandCodes.CMD_5_1,
				dataBuf, 0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 功能禁止
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean disableFunction(int functionCode, byte[] param)
			throws PosException {
		byte[] dataBuf;
		// Same layout as enableFunction, sent with a different command code.
		if (param != null) {
			dataBuf = new byte[param.length + 1];
			System.arraycopy(param, 0, dataBuf, 1, param.length);
		} else {
			dataBuf = new byte[1];
		}
		dataBuf[0] = (byte) functionCode;
		if (channel.sendCommand(CommandCodes.CMD_5_2,
				dataBuf, 0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 向终端发送TLV数据
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean sendTlv(byte[] tlvData) throws PosException {
		// Only null is rejected; the TLV bytes are sent as given.
		if (tlvData == null) {
			throw new PosException((byte) 4,
					"非法数据：tlv数据不能为空");
		}
		if (channel.sendCommand(CommandCodes.CMD_5_3,
				tlvData, 0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 获取终端状态
	 * 
	 * @return 状态为0返回true，状态为0x33（AE）返回false
	 * @throws PosException
	 *             其他状态
	 */
	public boolean checkStatus(int secondCommand) throws PosException {
		ReportController rc = new ReportController(channel);
		if (rc.sendReport(CommandCodes.CMD_5_4, secondCommand)) {
			// Status byte 0 gives true, 0x33 gives false, any other value throws.
			byte status = this.channel.lastResponse[2];
			Log.d("", status + "");
			if (status == 0)
				return true;
			if (status == 0x33) {
				Log.d("", "AE");
				return false;
			} else {
				throw this.buildError(CommandSender.lastResponse);
			}
		}
		// A failed report also gives false, the same result as status 0x33.
		return false;
	}

	/**
	 * 获取终端信息
	 * 
	 * @return 
	 * @throws PosException
	 */
	public byte[] getDeviceInfo() throws PosException {
		if (channel.sendCommand(CommandCodes.CMD_5_5, null,
				0, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 保存数据
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean writeData(byte[] data) throws PosException {
		// data is passed to sendCommand unchanged, with no check here.
		if (channel.sendCommand(CommandCodes.CMD_5_6, data, 0,
				TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 检查标志
	 * 
	 * @return 状态为0返回true
	 * @throws PosException
	 */
	public boolean checkFlag(int flag) throws PosException {
		ReportController rc = new ReportController(channel);
		if (rc.sendReport(CommandCodes.CMD_5_7, flag)) {
			// Any nonzero status throws; a failed report gives false instead.
			byte status = this.channel.lastResponse[2];
			if (status == 0)
				return true;
			else {
				throw this.buildError(CommandSender.lastResponse);
			}
		}
		return false;
	}

	/**
	 * 读取数据
	 * 
	 * @return byte[]
	 * @throws PosException
	 */
	public byte[] readData() throws PosException {
		if (channel.sendCommand(CommandCodes.CMD_5_8, null,
				0, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 设置mpos模式
	 * 
	 * @return 
	 * @throws PosException
	 */
	public boolean setMode(int mode) throws PosException {
		byte[] dataBuf = new byte[1];
		// mode is cut to its low byte.
		dataBuf[0] = (byte) mode;
		if (channel.sendCommand(CommandCodes.CMD_5_9,
				dataBuf, 0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * mpos传输数据包
	 * @return 传输数据 
	 * @throws PosException
	 */
	public byte[] transmitPacket(byte scanType, byte[] timeoutMinorDelay, byte [] message)
			throws PosException {
        // timeoutMinorDelay must be exactly 4 bytes; a null array throws NullPointerException
        // here.
        if (timeoutMinorDelay.length != 4)  throw new PosException((byte) 4,"非法参数");
        byte[] lenBuf = new byte[2];
        byte[] dataBuf=null;
        // With a null message, both length bytes stay zero and the payload is just the 7 header
        // bytes.
        if(message!=null){
	        // 长度的十进制数字按hex解析，取最后两个字节
	        byte[] len= StringUtil.hexStr2Bytes("0000" + message.length);
	        // For a 12-byte message the string passed is "000012"; the last two converted bytes
	        // are used as the length field.
	        lenBuf[0]=len[len.length-2];
	        lenBuf[1]=len[len.length-1];
	        dataBuf=new byte[7+message.length];
        }else{
        	 dataBuf=new byte[7];
        }
		// Layout: scanType at 0, timeoutMinorDelay at 1 to 4, length at 5 to 6, message from 7.
		int pos=0;
		dataBuf[pos] =scanType;
		pos++;
        System.arraycopy(timeoutMinorDelay,0,dataBuf,pos,timeoutMinorDelay.length);
        pos+=timeoutMinorDelay.length;
        System.arraycopy(lenBuf,0,dataBuf,pos,lenBuf.length);
        pos+=lenBuf.length;
        if(message!=null) System.arraycopy(message,0,dataBuf,pos,message.length);
		if (channel.sendCommand(CommandCodes.CMD_3_1,
				dataBuf, 5*4, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * 交易请求
	 * @param transType:	交易类型
	 * @param transNum:		业务激活码，8字节，为空时填充0xFF
	 * @param homeTimes
	 * @param phoneTimes
	 * @param reserve:		保留域，不足10字节时以空格补齐
	 * @param amount:		交易金额 长度为6
	 * @param messageFlag:	0或1，为1时附带报文域
	 * @param messageBuf:	报文域
	 * @param feePattern	取值1或2，其他值按1处理
	 * @param feeErrorCode
	 * @param feeDetailCode
	 * @return 
	 * @throws PosException
	 */
	public boolean sendTransaction(byte transType, byte[] transNum,
			int homeTimes, int phoneTimes, byte [] reserve,
			byte[] amount, int messageFlag, byte[] messageBuf,
			int feePattern, int feeErrorCode, int feeDetailCode) throws PosException {
        // amount must be exactly 6 bytes; the check runs before any buffer is built.
        if (amount.length != 6) {
            throw new PosException((byte) 4,
                    "非法数据：金额长度必须为6");
        }
        byte[] dataBuf = null;
        // messageFlag must be 0 or 1, as no buffer is allocated for other values.
        if (messageFlag == 0) {
            dataBuf = new byte[32];
            dataBuf[28] = 0x00;
        }
        if (messageFlag == 1) {
            // 32 fixed bytes plus the message, which starts at offset 29 with its length byte at
            // 28.
            dataBuf = new byte[32 + messageBuf.length];
            dataBuf[28] = (byte) (messageBuf.length);
            System.arraycopy(messageBuf, 0, dataBuf, 29, messageBuf.length);
        }
        dataBuf[0] = transType;
        // A null transNum is sent as eight 0xFF bytes; any other length than 8 is rejected.
        if(transNum == null) {
        	transNum = new byte[8];
        	Arrays.fill(transNum , (byte)0xff);
        } else if (transNum.length != 8) {
        	throw new PosException((byte) 4,
                    "非法数据：业务激活码长度必须为8");
        }
        System.arraycopy(transNum,0,dataBuf,1,transNum.length);
        dataBuf[9] = (byte) (homeTimes);
        dataBuf[10] = (byte) (phoneTimes);

        // reserve starts at offset 11 and is padded with spaces (0x20) to 10 bytes; a 4-byte
        // reserve fills 11 to 14 and spaces fill 15 to 20.
        if(reserve != null) {
            System.arraycopy(reserve, 0, dataBuf, 11, reserve.length);
            int fillLen = 10 - reserve.length;
            if(fillLen > 0) {
            	byte[] filldata = new byte[fillLen];
            	Arrays.fill(filldata, (byte)0x20);
	            System.arraycopy(filldata, 0, dataBuf, 11 + reserve.length, filldata.length);
            }
        } else {
	        byte[] filldata = new byte[10];
            Arrays.fill(filldata, (byte)0x20);
            System.arraycopy(filldata, 0, dataBuf, 11, filldata.length);
        }
        // amount goes at 21 to 26 and messageFlag at 27.
        System.arraycopy(amount, 0, dataBuf, 21, amount.length);
        dataBuf[27] = (byte) (messageFlag);
        // Any fee pattern other than 1 or 2 is sent as 1.
        if(feePattern != 1 && feePattern != 2) {
        	feePattern = 1;
        }
        // The three fee bytes are always the last three: 29 to 31 with no message, or 34 to 36
        // with a 5-byte message.
        dataBuf[dataBuf.length-3] = (byte) (feePattern);
        dataBuf[dataBuf.length-2] = (byte) (feeErrorCode);
        dataBuf[dataBuf.length-1] = (byte) (feeDetailCode);
        if (channel.sendCommand(CommandCodes.CMD_3_3,
                dataBuf, 0, TimeoutType.SHORT)==0) {
            return true;
        } else {
            throw this.buildError(CommandSender.lastResponse);
        }
    }

	/**
	 * 取签名
	 * @return 签名数据
	 * @throws PosException 
	 */
	public byte[] getSignature() throws PosException {
		// The reply array is returned as is.
		if(channel.sendCommand(CommandCodes.CMD_4_3,
	           null, 0, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
	    } else {
	       throw this.buildError(CommandSender.lastResponse);
	    }
	}

	/**
	 * 获得数据
	 * @return 终端返回的数据
	 * @throws PosException
	 */
	public byte[] getPinBlock() throws PosException {
		// Sends no payload and returns the reply array as is.
		if(channel.sendCommand(CommandCodes.CMD_4_4,
	           null, 0, TimeoutType.SHORT)==0) {
			return CommandSender.lastResponse;
	    } else {
	       throw this.buildError(CommandSender.lastResponse);
	    }
	}
	
	
	/**
	 * @describe 发送输入命令，控制密码键盘
	 * @param changeFlag	数据替换标识，8字节
	 * @param maxLen 	pin允许输入的最大个数
	 * @param minLen	pin允许输入的最小个数
	 * @param onlyPin
	 * @param pik		
	 * @param cardNo	8字节
	 * @param InputType	交易类型 长度为10
	 * @param amount	交易金额 长度为6
	 * @param canBypass
	 * @param noPinCmd
	 * @return 
	 * @throws PosException
	 */
	public boolean sendPinRequest(byte[] changeFlag, int maxLen, int minLen,
			int onlyPin, int pik, byte[] cardNo, byte[] InputType, byte[] amount,
			byte canBypass, byte[] noPinCmd
			) throws PosException {
		// Accepted only when 4 <= minLen <= maxLen <= 12.
		if (maxLen > 12 || minLen < 4 || maxLen < minLen) {
			throw new PosException((byte) 4,
					"非法数据：pin允许输入个数的参数有误");
		}
		if (InputType.length != 10) {
			throw new PosException((byte) 4,
					"非法数据：交易类型长度必须为10");
		}
		if (amount.length != 6) {
			throw new PosException((byte) 4,
					"非法数据：金额长度必须为6");
		}
		byte[] dataBuf = null;
		// 38 fixed bytes; when noPinCmd is null, byte 37 stays 0, meaning no trailing data.
		if (noPinCmd == null) {
			dataBuf = new byte[38];
		} else {
			dataBuf = new byte[38+noPinCmd.length];
			dataBuf[37] = (byte) (noPinCmd.length);
		}
		// Layout: changeFlag 0 to 7, onlyPin 8, minLen 9, maxLen 10, pik 11, cardNo 12 to 19,
		// InputType 20 to 29, amount 30 to 35, canBypass 36; changeFlag and cardNo must hold at
		// least 8 bytes.
		System.arraycopy(changeFlag, 0, dataBuf, 0, 8);
		dataBuf[8] = (byte) (onlyPin);
		dataBuf[9] = (byte) (minLen);
		dataBuf[10] = (byte) (maxLen);
		dataBuf[11] = (byte) (pik);
		System.arraycopy(cardNo, 0, dataBuf, 12, 8);
		System.arraycopy(InputType, 0, dataBuf, 20, 10);
		System.arraycopy(amount, 0, dataBuf, 30, 6);
		dataBuf[36] = canBypass;
		if(noPinCmd != null){
			System.arraycopy(noPinCmd, 0, dataBuf, 38, noPinCmd.length);
		}
		if (channel.sendCommand(CommandCodes.CMD_4_6, dataBuf,
				0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * @describe 显示控制命令
	 * @param alignment2 line2的对齐方式
	 * @param Line2 
	 * @param alignment3 line3的对齐方式 
	 * @param Line3 
	 * @param alignment4 line4的对齐方式 
	 * @param Line4  
	 * @return
	 * @throws PosException
	 */
	public boolean showDisplay(
			int alignment2, byte[] Line2,
			int alignment3, byte[] Line3,
			int alignment4, byte[] Line4,
			int AppPosition
			) throws PosException {
		// Each alignment value is accepted only from 0 to 0x16 (22) inclusive.
		if(!(alignment2<=0x16&&alignment2>=0)){
			throw new PosException((byte) 4,
					"非法数据：第二行显示数据长度非法");
		}
		if(!(alignment3<=0x16&&alignment3>=0)){
			throw new PosException((byte) 4,
					"非法数据：第三行显示数据长度非法");
		}
		if(!(alignment4<=0x16&&alignment4>=0)){
			throw new PosException((byte) 4,
					"非法数据：第四行显示数据长度非法");
		}
		int pos=0;
		int lengthline2 = 0;
		if (Line2 != null) lengthline2 = Line2.length;
		int lengthline3 = 0;
		if (Line3 != null) lengthline3 = Line3.length;
		int lengthline4 = 0;
		if (Line4 != null) lengthline4 = Line4.length;
		// 7 bytes are an alignment and a length byte for each of the three lines, plus the
		// AppPosition byte; a null line counts as length 0.
		byte[] dataBuf = new byte[7+lengthline2+lengthline3+lengthline4];
		dataBuf[pos] = (byte)alignment2;
		pos++;
		dataBuf[pos] = (byte)lengthline2;
		pos++;
		if(lengthline2>0){
			System.arraycopy(Line2, 0, dataBuf, pos, lengthline2);
		}
		pos=pos+lengthline2;
		dataBuf[pos] = (byte)alignment3;
		pos++;
		// 3 + lengthline2 is the same offset as pos at this step; for a 3-byte Line2, Line3's
		// alignment goes at 5 and its length at 6.
		dataBuf[3+lengthline2] =(byte) lengthline3;
		pos++;
		if(lengthline3>0){
			System.arraycopy(Line3, 0, dataBuf, pos, lengthline3);
		}
		pos=pos+lengthline3;
		dataBuf[pos] = (byte)alignment4;
		pos++;
		// 5 + lengthline2 + lengthline3 again equals pos; with Line2 of 3 bytes and Line3 null,
		// Line4's alignment is at 7 and its length at 8.
		dataBuf[5+lengthline2+lengthline3] =(byte) lengthline4;
		pos++;
		if(lengthline4>0){
			System.arraycopy(Line4, 0, dataBuf, pos, lengthline4);
		}
		pos=pos+lengthline4;
		// AppPosition is always the last byte; in the example above, with a 2-byte Line4, the
		// buffer is 12 bytes and this is offset 11.
		dataBuf[pos] = (byte)AppPosition;
		if (channel.sendCommand(CommandCodes.CMD_7_1, dataBuf,
				0, TimeoutType.SHORT)==0) {
			return true;
		} else {
			throw this.buildError(CommandSender.lastResponse);
		}
	}

	/**
	 * Every caller passes CommandSender.lastResponse, so the check below and the read of data[2]
	 * use the same array.
	 */
	private PosException buildError(byte[] data) {
        // A non-empty reply gives a PosException with code 2 and the terminal's status byte at
        // index 2.
        if (this.channel.lastResponse != null && this.channel.lastResponse.length > 0) {
            Log.d("MPOSException", HexUtil.toString(this.channel.lastResponse));
            return new PosException(2, 
            		data[2]);
		}
        // A null or empty reply gives code 21, a communication error.
        return new PosException((byte) 21, "通讯异常");
	}

}
