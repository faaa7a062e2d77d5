package com.Drasalix.LUX.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.Drasalix.LUX.LuxActivity;
import com.Drasalix.LUX.MySingleton;
import com.Drasalix.LUX.data.AllLightsAdapter;
import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;

/**
 * STAND-IN for what a phone gives the app and Robolectric does not by itself: the BLE feature,
 * Bluetooth switched on, and the app's real BluetoothLeService bound through its own onBind. It
 * also resets the app's statics, which outlive one run in a JVM. Used by the tests and the start.
 */
public final class Host {
	private Host() {
	}

	/** Resets the statics, then gives the app a phone with BLE on and its service to bind. */
	public static ServiceController<BluetoothLeService> phone() {
		reset();
		Application app = RuntimeEnvironment.getApplication();
		// BLE is always reported and Bluetooth always switched on here, unlike a real phone, where
		// BLE may be absent or Bluetooth off.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Intent intent = new Intent(app, BluetoothLeService.class);
		ServiceController<BluetoothLeService> service = Robolectric.buildService(BluetoothLeService.class, intent)
				.create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, BluetoothLeService.class), service.get().onBind(intent));
		return service;
	}

	/** Starts LuxActivity as its user does, through the manifest's launcher intent. */
	public static ActivityController<LuxActivity> launch() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.Drasalix.LUX");
		return Robolectric.buildActivity(LuxActivity.class, launch).setup();
	}

	public static void reset() {
		set(MySingleton.class, "mInstance", null);
		set(DatabaseHelper.class, "dbHelper", null);
		if (DatabaseHelper.sqliteDatabase != null) {
			DatabaseHelper.sqliteDatabase.close();
		}
		DatabaseHelper.sqliteDatabase = null;
		LuxActivity.mBluetoothLeService = null;
		BluetoothLeService.mHomeClient = null;
		BluetoothLeService.addressList.clear();
		AllLightsAdapter.allDevices.clear();
	}

	private static void set(Class<?> type, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
