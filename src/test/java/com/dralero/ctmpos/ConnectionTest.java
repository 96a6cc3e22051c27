package com.dralero.ctmpos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.dralero.StandInTestBase;
import com.dralero.command.CommandCodes;
import com.dralero.command.MPOSVersion;
import com.dralero.mpos.bluetooth.BLECommandController;
import com.dralero.mpos.bluetooth.BluetoothIO;
import com.dralero.mpos.bluetooth.BluetoothSearchListener;
import com.dralero.mpos.model.DeviceInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class ConnectionTest extends StandInTestBase {

	@Test
	public void discoveryReportsTheAnnouncedReaderOnceThenStops() throws Exception {
		final List<String> found = new CopyOnWriteArrayList<>();
		MPOSController.getInstance(context).discovery(1, new BluetoothSearchListener() {
			public void onSearchDevice(DeviceInfo d) {
				found.add(d.getName() + "@" + d.getAddress());
			}

			public void onStopSearch() {
				found.add("stop");
			}
		});
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("Reader");
		Intent announce = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		// The same device is announced twice; the assertion expects a single entry for it,
		// followed by the stop callback.
		context.sendBroadcast(announce);
		context.sendBroadcast(announce);
		waitFor(() -> found.contains("stop"));
		assertEquals(List.of("Reader@" + ADDRESS, "stop"), found);
	}

	@Test
	public void connectWithoutDiscoveryReachesState3() throws Exception {
		connect();
		// The connection listener records each state change: 2 first, then 3 once the link is up.
		assertEquals(List.of(2, 3), states);
		assertEquals(3, MPOSController.getInstance(context).getState());
		assertTrue(BLECommandController.getInstance(context, BLECommandController.listenerr).isConnected());
	}

	@Test
	public void stopAndCloseBluetoothBringTheStateTo0() throws Exception {
		connect();
		// The link's reading thread is taken before stop so it can be joined after the reader
		// closes its end.
		Thread linkReader = ReflectionHelpers.getField(BluetoothIO.getInstance(), "mConnectedThread");
		MPOSController.getInstance(context).stop();
		assertEquals(0, MPOSController.getInstance(context).getState());
		// The stopped link's reader ends once the reader closes its end, and leaves the state at 0.
		reader.stop();
		linkReader.join();
		assertEquals(0, MPOSController.getInstance(context).getState());
		restartReader();
		connect();
		MPOSController.getInstance(context).closeBluetooth();
		assertEquals(0, MPOSController.getInstance(context).getState());
	}

	@Test
	public void versionIsParsedFromTheReadersAnswer() throws Exception {
		connect();
		final MPOSVersion[] got = new MPOSVersion[1];
		MPOSController.getInstance(context).getMPOSVerion(new MPOSControllerCallback() {
			public void onError(int code, String message) {
			}

			public void onGetMPOSVersionSuc(MPOSVersion v) {
				got[0] = v;
			}
		});
		waitFor(() -> got[0] != null);
		assertEquals("SN2026", got[0].getCMPOSSN());
		// The version bytes 12 03 show up as "1.20 Build 03" and 21 05 as "2.10 Build 05": the
		// first byte's two hex digits form the version, the second byte the build.
		assertEquals("1.20 Build 03", got[0].getHardWarever());
		assertEquals("2.10 Build 05", got[0].getSoftwareVer());
		assertArrayEquals(new byte[] { (byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4, (byte) 0xA5, (byte) 0xA6, (byte) 0xA7 }, got[0].getKSN());
		assertEquals("MPOS-D01", got[0].getMPOSModel());
		// isInit follows byte 32 of the version data, set to 1.
		assertTrue(got[0].isInit());
	}

	@Test
	public void versionErrorFromTheReaderReachesOnError() throws Exception {
		connect();
		// The reader now answers the version command with error code 1; the callback gets that
		// code and the SDK's message for it.
		reader.error(CommandCodes.CMD_1_1, 1);
		final List<String> errors = new CopyOnWriteArrayList<>();
		MPOSController.getInstance(context).getMPOSVerion(new MPOSControllerCallback() {
			public void onError(int code, String message) {
				errors.add(code + " " + message);
			}
		});
		waitFor(() -> !errors.isEmpty());
		assertEquals(List.of("1 主密钥不存在"), errors);
	}
}
