/*
 * Exception that carries a one-byte device error code, with a message either given by the caller
 * or looked up in one of two static code tables. The static block fills both tables when the class
 * loads, so the type-and-code constructor always sees them filled. Codes missing from a table get
 * a generic fallback text.
 */
package com.dralero.error;

import java.util.HashMap;

public class PosException extends Exception
{
	/**
	 * Holds packet-level codes 17 to 20; commandErrors holds command codes 1 to 13.
	 */
	private static HashMap<Byte, String> packetErrors = new HashMap();
	private static HashMap<Byte, String> commandErrors;
	private byte code;

	/**
	 * type 1 selects the packet error table; any other value selects the command error table.
	 */
	public PosException(int type, byte code)
	{
		super(lookupMessage(type, code));
		this.code = code;
	}

	public PosException(byte code, String message)
	{
		super(message);
		this.code = code;
	}

	public byte getCode()
	{
		return this.code;
	}

	/**
	 * For example, type 1 with code 18 returns the checksum text, while type 2 with code 18 finds
	 * nothing in the command table and returns the generic command error.
	 */
	private static String lookupMessage(int type, byte code) {

		if (type == 1)
		{
			String s = packetErrors.get(Byte.valueOf(code));
			return s == null ? "其他包通讯错误" : s;
		}

		String s = commandErrors.get(Byte.valueOf(code));
		return s == null ? "其他指令操作错误" : s;
	}

	static
	{
		packetErrors.put(Byte.valueOf((byte) 17), "不可识别的包类型");
		packetErrors.put(Byte.valueOf((byte) 18), "校验和错误");
		packetErrors.put(Byte.valueOf((byte) 19), "包序号重复");
		packetErrors.put(Byte.valueOf((byte) 20), "不识别的指令");

		commandErrors = new HashMap();
		commandErrors.put(Byte.valueOf((byte) 1), "主密钥不存在");
		commandErrors.put(Byte.valueOf((byte) 2), "工作密钥不存在");
		commandErrors.put(Byte.valueOf((byte) 3), "CHECKVALUE错误");
		commandErrors.put(Byte.valueOf((byte) 4), "参数错误");
		commandErrors.put(Byte.valueOf((byte) 5), "可变数据域长度错误");
		commandErrors.put(Byte.valueOf((byte) 6), "帧格式错误");
		commandErrors.put(Byte.valueOf((byte) 7), "执行异常");
		commandErrors.put(Byte.valueOf((byte) 8), "数据库操作失败");
		commandErrors.put(Byte.valueOf((byte) 9), "无打印机");
		commandErrors.put(Byte.valueOf((byte) 10), "未知指令");
		commandErrors.put(Byte.valueOf((byte) 11), "LRC校验失败");
		commandErrors.put(Byte.valueOf((byte) 12), "交易超时");
		commandErrors.put(Byte.valueOf((byte) 13), "其它异常");
	}
}
