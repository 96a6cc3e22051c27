package com.dralero.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dralero.command.CommandCodes;
import com.dralero.command.MPOSVersion;
import com.dralero.ctmpos.MPOSController;
import com.dralero.ctmpos.MPOSControllerCallback;
import com.dralero.mpos.bluetooth.BluetoothSearchListener;
import com.dralero.mpos.model.DeviceInfo;
import com.dralero.standin.CardReaderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * What an app does: find the reader, connect to it and read its version. The host's part (Bluetooth
 * on, the reader announcing itself) is done by hand, and the reader is the stand-in in stubs/.
 * Run with: mvn -B test -Dtest=ReaderExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	private volatile String address;
	private volatile boolean done;

	@Test
	public void findConnectAndReadVersion() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The host: Bluetooth on, and a reader that answers its version request.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		byte[] version = new byte[64];
		System.arraycopy("SN20261216".getBytes(), 0, version, 0, 10);
		version[32] = 1;
		version[33] = 0x10;
		version[34] = 0x02;
		version[35] = 0x23;
		version[36] = 0x07;
		System.arraycopy("MPOS-D01".getBytes(), 0, version, 48, 8);
		CardReaderStandIn reader = new CardReaderStandIn().answer(CommandCodes.CMD_1_1, version).start();

		final MPOSController controller = MPOSController.getInstance(context);
		controller.discovery(1, new BluetoothSearchListener() {
			public void onSearchDevice(DeviceInfo device) {
				System.out.println("found " + device.getName() + " " + device.getAddress());
				address = device.getAddress();
			}

			public void onStopSearch() {
				System.out.println("search stopped");
			}
		});
		BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
		shadowOf(device).setName("card reader");
		context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		while (address == null) {
			idle();
		}

		controller.connect(address, state -> System.out.println("state " + state));
		while (controller.getState() != 3) {
			idle();
		}
		// Right after connecting the SDK reads the reader's type itself; let that exchange end first.
		Thread.sleep(500);
		controller.getMPOSVerion(new MPOSControllerCallback() {
			public void onGetMPOSVersionSuc(MPOSVersion v) {
				System.out.println("SN " + v.getCMPOSSN() + ", hardware " + v.getHardWarever() + ", software "
						+ v.getSoftwareVer() + ", model " + v.getMPOSModel());
				done = true;
			}

			public void onError(int code, String message) {
				System.out.println("error " + code + " " + message);
				done = true;
			}
		});
		while (!done) {
			idle();
		}
		controller.stop();
		reader.stop();
	}

	private static void idle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}
}
