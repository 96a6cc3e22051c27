package com.dralero.standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import com.dralero.mpos.bluetooth.BluetoothIO;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Stand-in for the absent Bluetooth card reader, not a rebuild of it. It serves the next socket the
 * SDK connects (BluetoothIO's, through Robolectric's ShadowBluetoothSocket streams) from one
 * long-lived thread: each request frame (55 AA 51 seq lenLo lenHi cmd0 cmd1 data XOR CC 33) is
 * answered with a 0x41 frame carrying the data its caller set for that command, or with a 0x45
 * frame carrying the caller's error code, and is followed by the 0x51 report frames the caller
 * queued for that command. Frames are built and checked here, not with the SDK's FrameCodec.
 */
public class CardReaderStandIn {
	private final Map<String, Function<byte[], byte[]>> answers = new HashMap<>();
	private final Map<String, Integer> errors = new HashMap<>();
	private final Map<String, LinkedList<byte[]>> reports = new HashMap<>();
	private final List<byte[]> requests = new ArrayList<>();
	private volatile boolean running = true;
	private volatile OutputStream feeder;
	private Thread thread;

	/** Answers each request for cmd with data. */
	public CardReaderStandIn answer(byte[] cmd, byte[] data) {
		return answer(cmd, request -> data);
	}

	/** Answers each request for cmd with what the function makes of the request's data. */
	public synchronized CardReaderStandIn answer(byte[] cmd, Function<byte[], byte[]> reply) {
		answers.put(key(cmd), reply);
		return this;
	}

	/** Answers each request for cmd with a 0x45 error frame carrying code. */
	public synchronized CardReaderStandIn error(byte[] cmd, int code) {
		errors.put(key(cmd), code);
		return this;
	}

	/** Queues one 0x51 report frame (reportCmd, data) to follow the next request for cmd. */
	public synchronized CardReaderStandIn report(byte[] cmd, byte[] reportCmd, byte[] data) {
		reports.computeIfAbsent(key(cmd), k -> new LinkedList<>()).add(concat(reportCmd, data));
		return this;
	}

	/** The data of the last request for cmd, or null. */
	public synchronized byte[] lastData(byte[] cmd) {
		for (int i = requests.size() - 1; i >= 0; i--) {
			byte[] r = requests.get(i);
			if (r[0] == cmd[0] && r[1] == cmd[1]) {
				return java.util.Arrays.copyOfRange(r, 2, r.length);
			}
		}
		return null;
	}

	/** How many requests for cmd the reader has received. */
	public synchronized int count(byte[] cmd) {
		int n = 0;
		for (byte[] r : requests) {
			if (r[0] == cmd[0] && r[1] == cmd[1]) {
				n++;
			}
		}
		return n;
	}

	/** Serves the next socket that BluetoothIO gets, from now on. */
	public CardReaderStandIn start() {
		final BluetoothSocket before = BluetoothIO.getInstance().getSocket();
		thread = new Thread(() -> {
			BluetoothSocket socket;
			while ((socket = BluetoothIO.getInstance().getSocket()) == before || socket == null) {
				if (!pause()) {
					return;
				}
			}
			feeder = shadowOf(socket).getInputStreamFeeder();
			InputStream sink = shadowOf(socket).getOutputStreamSink();
			try {
				while (running) {
					serve(sink);
				}
			} catch (IOException e) {
				running = false;
			}
		}, "CardReaderStandIn");
		thread.start();
		return this;
	}

	/** Ends the thread and closes the stream the SDK reads, which ends BluetoothIO's reader. */
	public void stop() throws IOException {
		running = false;
		thread.interrupt();
		if (feeder != null) {
			feeder.close();
		}
	}

	private void serve(InputStream sink) throws IOException {
		if (read(sink, 1)[0] != 0x55 || read(sink, 1)[0] != (byte) 0xAA) {
			return;
		}
		byte[] head = read(sink, 4);
		int len = (head[2] & 0xFF) | (head[3] & 0xFF) << 8;
		byte[] rest = read(sink, len + 3);
		byte xor = 0;
		for (byte b : head) {
			xor ^= b;
		}
		for (int i = 0; i < len; i++) {
			xor ^= rest[i];
		}
		if (head[0] != 0x51 || xor != rest[len] || rest[len + 1] != (byte) 0xCC || rest[len + 2] != 0x33) {
			return;
		}
		byte[] request = java.util.Arrays.copyOf(rest, len);
		String key = key(request);
		LinkedList<byte[]> queued;
		byte[] reply;
		Integer code;
		synchronized (this) {
			requests.add(request);
			code = errors.get(key);
			Function<byte[], byte[]> answer = answers.get(key);
			reply = answer == null ? new byte[0] : answer.apply(java.util.Arrays.copyOfRange(request, 2, len));
			queued = reports.remove(key);
		}
		if (code != null) {
			send(0x45, head[1], new byte[] { request[0], request[1], (byte) (int) code });
		} else {
			send(0x41, head[1], concat(new byte[] { request[0], request[1] }, reply));
		}
		while (queued != null && !queued.isEmpty()) {
			send(0x51, (byte) (head[1] + 1), queued.removeFirst());
		}
	}

	private void send(int type, byte seq, byte[] body) throws IOException {
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		frame.write(new byte[] { 0x55, (byte) 0xAA, (byte) type, seq, (byte) body.length, (byte) (body.length >> 8) });
		frame.write(body);
		byte xor = 0;
		byte[] sum = frame.toByteArray();
		for (int i = 2; i < sum.length; i++) {
			xor ^= sum[i];
		}
		frame.write(new byte[] { xor, (byte) 0xCC, 0x33 });
		feeder.write(frame.toByteArray());
		feeder.flush();
	}

	/** Reads n bytes; the sink throws while the SDK's last writer thread is gone, so it retries. */
	private byte[] read(InputStream sink, int n) throws IOException {
		byte[] out = new byte[n];
		int got = 0;
		while (got < n) {
			int r;
			try {
				r = sink.read(out, got, n - got);
			} catch (IOException e) {
				if (!pause()) {
					throw e;
				}
				continue;
			}
			if (r < 0) {
				throw new IOException("socket closed");
			}
			got += r;
		}
		return out;
	}

	private boolean pause() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			return false;
		}
		return running;
	}

	private static String key(byte[] cmd) {
		return (cmd[0] & 0xFF) + "." + (cmd[1] & 0xFF);
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] out = java.util.Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}
}
