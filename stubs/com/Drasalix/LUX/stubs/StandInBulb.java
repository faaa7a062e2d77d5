package com.Drasalix.LUX.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * STAND-IN for a Bluetooth LE light bulb (a device, not rebuilt here). It lives on Robolectric's
 * Bluetooth shadows: it answers LE scans as "1024-ATOM-NIAL", reports a connection after
 * connectGatt and a disconnection after the call or leave(), offers the bulb's services, keeps
 * every frame written to fff1 and applies the ones that change what it reports (on/off, RGB and
 * CW colour, night, set-timer). Its lock text is its own, never the app's pass. It starts off,
 * with zero colours and disabled timers.
 */
public class StandInBulb {
	public static final String NAME = "1024-ATOM-NIAL";
	private static final int R = BluetoothGattCharacteristic.PROPERTY_READ;
	private static final int W = BluetoothGattCharacteristic.PROPERTY_WRITE;

	public final String address;
	public final BluetoothDevice device;
	/** Every frame the app wrote to fff1, in order (copies). */
	public final List<byte[]> frames = Collections.synchronizedList(new ArrayList<byte[]>());
	private final byte[] lock = { 'S', 'T', 'A', 'N', 'D', 'I', 'N', 0 };
	private int on, red, green, blue, cool, warm, sleepMinutes;
	private long sleepSince;
	private final byte[] timers = new byte[20];

	public StandInBulb(String address) {
		this(address, NAME);
	}

	public StandInBulb(String address, String name) {
		this.address = address;
		BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::connected);
	}

	/** Answers the LE scans now running: each registered callback sees this bulb. */
	public void answerScans() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
			// The scan record is empty and the signal strength fixed at -60, whereas a real LE
			// scan hands over the device's advertising data and a measured strength.
			cb.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Goes out of range: every connection to it reports a disconnection. */
	public void leave() {
		for (BluetoothGatt gatt : shadowOf(device).getBluetoothGatts()) {
			shadowOf(gatt).notifyDisconnection(address);
		}
	}

	private static UUID uuid(String id) {
		return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
	}

	private static BluetoothGattService service(String id, String[] ids, int[] props) {
		BluetoothGattService s = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (int i = 0; i < ids.length; i++) {
			BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid(ids[i]), props[i], 0);
			c.setValue(new byte[1]);
			s.addCharacteristic(c);
		}
		return s;
	}

	private void connected(final BluetoothGatt gatt) {
		shadowOf(gatt).addDiscoverableService(service("fff0", new String[] { "fff1", "fff2" }, new int[] { W, R }));
		shadowOf(gatt).addDiscoverableService(service("ffe0", new String[] { "ffe1", "ffe2" }, new int[] { R, R }));
		shadowOf(gatt).addDiscoverableService(service("ffa0", new String[] { "ffa3" }, new int[] { R }));
		final BluetoothGattCallback app = shadowOf(gatt).getGattCallback();
		shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				// a device reports a connection change after the call that makes it, not inside it
				new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(g, status, newState));
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				received(c.getValue().clone());
				app.onCharacteristicWrite(g, c, status);
			}

			@Override
			@SuppressWarnings("deprecation")
			public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				c.setValue(report(c.getUuid().toString().substring(4, 8)));
				app.onCharacteristicRead(g, c, status);
			}
		});
		shadowOf(gatt).notifyConnection(address);
	}

	private synchronized byte[] report(String id) {
		switch (id) {
		case "fff2":
			return new byte[] { (byte) on, 0, (byte) red, (byte) green, (byte) blue, (byte) cool, (byte) warm };
		case "ffe2":
			return new byte[] { (byte) minutesLeft() };
		case "ffe1":
			return timers.clone();
		default:
			return lock.clone();
		}
	}

	private int minutesLeft() {
		long gone = (SystemClock.uptimeMillis() - sleepSince) / 60000;
		return (int) Math.max(0, sleepMinutes - gone);
	}

	/** Applies a frame: [6] is the command, [7] the length of what follows. */
	private synchronized void received(byte[] f) {
		frames.add(f);
		if (f[6] == 10 && f[7] == 1) {
			on = f[8];
		} else if (f[6] == 13 && f[7] == 6 && !(f[9] == -128 && f[13] == -128)) {
			red = f[9] & 0xFF;
			green = f[10] & 0xFF;
			blue = f[11] & 0xFF;
			warm = f[12] & 0xFF;
			cool = f[13] & 0xFF;
		} else if (f[6] == 16 && f[7] == 3) {
			sleepMinutes = f[10] == 1 ? f[9] & 0xFF : 0;
			sleepSince = SystemClock.uptimeMillis();
		} else if (f[6] == 16 && f[7] == 6) {
			int slot = (f[10] >> 4) & 0x0F;
			if (slot >= 1 && slot <= 5) {
				int i = (slot - 1) * 4;
				timers[i] = (byte) (f[10] & 0x0F);
				timers[i + 1] = f[11];
				timers[i + 2] = f[12];
				timers[i + 3] = 0;
			}
		}
	}
}
