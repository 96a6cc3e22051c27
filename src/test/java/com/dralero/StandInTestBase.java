package com.dralero;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;

import com.dralero.command.CommandCodes;
import com.dralero.ctmpos.MPOSController;
import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.command.CorresponseUtil;
import com.dralero.mpos.util.StringUtil;
import com.dralero.standin.CardReaderStandIn;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Bluetooth on, a stand-in reader with version data, and waits that run the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
	protected static final String ADDRESS = "00:11:22:AA:BB:CC";
	protected Context context;
	protected CardReaderStandIn reader;
	protected final List<Integer> states = new CopyOnWriteArrayList<>();

	/** SN "SN2026", initialised, hardware 1203, software 2105, KSN, product, vendor, model "MPOS-D01". */
	protected static byte[] versionData() {
		byte[] v = new byte[64];
		System.arraycopy("SN2026".getBytes(), 0, v, 0, 6);
		v[32] = 1;
		v[33] = 0x12;
		v[34] = 0x03;
		v[35] = 0x21;
		v[36] = 0x05;
		for (int i = 0; i < 8; i++) {
			v[37 + i] = (byte) (0xA0 + i);
		}
		System.arraycopy("MPOS-D01".getBytes(), 0, v, 48, 8);
		return v;
	}

	@Before
	public void startReader() {
		context = RuntimeEnvironment.getApplication();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// Each test has a new BluetoothAdapter, so the controller that holds the last one goes.
		ReflectionHelpers.setStaticField(BLECommandController.class, "mController", null);
		reader = new CardReaderStandIn().answer(CommandCodes.CMD_1_1, versionData()).start();
	}

	/** A fresh stand-in for the next connection. */
	protected void restartReader() throws Exception {
		reader.stop();
		reader = new CardReaderStandIn().answer(CommandCodes.CMD_1_1, versionData()).start();
	}

	@After
	public void stopReader() throws Exception {
		MPOSController.getInstance(context).stop();
		reader.stop();
	}

	/** Connects through MPOSController and waits until the SDK's own first request is answered. */
	protected void connect() throws Exception {
		MPOSController.getInstance(context).connect(ADDRESS, states::add);
		// The request clears lastResponse before it is written; its answer sets it again.
		waitFor(() -> BluetoothIO.getInstance().getState() == 3 && reader.lastData(CommandCodes.CMD_1_1) != null
				&& CorresponseUtil.lastResponse != null);
	}

	/** "name value..." with byte arrays in hex, as the tests record callbacks. */
	protected static String event(String name, Object... values) {
		StringBuilder sb = new StringBuilder(name);
		for (Object v : values) {
			sb.append(' ').append(v instanceof byte[] ? StringUtil.byte2HexStr((byte[]) v) : v);
		}
		return sb.toString();
	}

	protected static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
