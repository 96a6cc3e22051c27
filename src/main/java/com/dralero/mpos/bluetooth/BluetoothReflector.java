/*
 * Looks up, once when the class loads, reflective handles for hidden BluetoothDevice socket and
 * pairing methods and for a non-public BluetoothSocket constructor, and wraps one device per
 * instance. Each lookup swallows its failure and yields null, so any static handle can be null on
 * a platform that lacks that member, and code invoking one must check it first.
 */
package com.dralero.mpos.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BluetoothReflector {

	/**
	 * 根接蓝牙的方法函数。
	 *
	 * @param targetClass 蓝牙类
	 * @param methodName  函数名
	 * @param parameters  参数类型数组
	 * @return 成功返回目标函数，失败则返回null。
	 */
	private static Method findMethod(Class<?> targetClass, String methodName, Class<?>[] parameters) {
		try {
			// getMethod finds only public methods, inherited ones included; a missing method and a
			// security refusal both end in the null return below.
			return targetClass.getMethod(methodName, parameters);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 据提供的信息获取蓝牙的构造函数。
	 *
	 * @param targetClass 蓝牙类
	 * @param parameterTypes 参数类型
	 * @return 对应的构造函数，失败则返回null。
	 */
	private static Constructor<?> findConstructor(Class<?> targetClass, Class<?>[] parameterTypes) {
		try {
			// getDeclaredConstructor also finds non-public constructors, but not inherited ones;
			// setAccessible is what lets a private one be invoked.
			final Constructor<?> ctor = targetClass.getDeclaredConstructor(parameterTypes);
			if (!ctor.isAccessible()) {
				ctor.setAccessible(true);
			}
			return ctor;
		} catch (Exception e) {
			return null;
		}
	}

	public final BluetoothDevice device;

	public BluetoothReflector(BluetoothDevice device) {
		// Rejecting null here means the final device field is never null afterwards.
		if (device == null) {
			throw new NullPointerException();
		}
		this.device = device;
	}

	private static final Method createRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createRfcommSocket",
			new Class<?>[]{int.class});
	private static final Method createInsecureRfcommSocketMethod = findMethod(
			BluetoothDevice.class, "createInsecureRfcommSocket",
			new Class<?>[]{int.class});
	private static final Method setPinMethod = findMethod(
			BluetoothDevice.class, "setPin", new Class<?>[]{byte[].class});
	private static final Method setPasskeyMethod = findMethod(
			BluetoothDevice.class, "setPasskey", new Class<?>[]{int.class});

	private static final Constructor<?> socketConstructor = findConstructor(BluetoothSocket.class, new Class<?>[]{int.class, int.class, boolean.class, boolean.class, BluetoothDevice.class, int.class, ParcelUuid.class});

}
