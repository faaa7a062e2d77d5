/*
 * Checks BluetoothLeService through numbered commands that Phone.send addresses to one or more
 * StandInBulb objects. A command makes the service connect each bulb it names and write a frame to
 * fff1, and read commands come back as broadcasts on the RECEIVER action, which listen() gathers
 * into answers. The tests also cover a failed write, a failed connection, a reset, a disconnect
 * and unbinding, checking the bulbs' Robolectric GATT objects and the service's static
 * addressList.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.os.Bundle;

import com.Drasalix.LUX.service.BluetoothLeService;
import com.Drasalix.LUX.service.LightCommand;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	/**
	 * The control service StandInBulb offers, fff1 for writes and fff2 for reads.
	 */
	private static final UUID FFF0 = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private final List<Bundle> answers = new ArrayList<Bundle>();

	private void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Each broadcast's extras are kept in arrival order.
				answers.add(new Bundle(intent.getExtras()));
			}
		}, new IntentFilter("com.example.communication.RECEIVER"));
	}

	/**
	 * n counts from 1: waits until n broadcasts have arrived and returns the nth.
	 */
	private Bundle answer(int n) {
		Phone.waitFor(() -> answers.size() >= n);
		return answers.get(n - 1);
	}

	@Test
	public void commandConnectsEachBulbAndWritesTheFrame() {
		Phone.home();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		Bundle on = new Bundle();
		on.putBoolean("light", true);
		Phone.send(21, on, a, b);
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), Phone.frame(a, 1));
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), Phone.frame(b, 1));
		// Each bulb the service connected adds its address, two here.
		assertEquals(2, BluetoothLeService.addressList.size());
	}

	@Test
	public void allOnOffWritesWhatItsLightSays() {
		Phone.home();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		Bundle off = new Bundle();
		off.putBoolean("light", false);
		Phone.send(11, off, a, b);
		assertArrayEquals(LightCommand.getOpenCloseCommand(false), Phone.frame(a, 1));
		assertArrayEquals(LightCommand.getOpenCloseCommand(false), Phone.frame(b, 1));
	}

	@Test
	public void readsComeBackAsBroadcasts() {
		Phone.home();
		listen();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		Phone.sendCw(a, 200, 100, 1, 2, 3);
		// The reads wait until the bulb is connected.
		Phone.waitFor(() -> BluetoothLeService.addressList.size() == 1);
		Phone.idleFor(10);

		Phone.send(47, new Bundle(), a);
		Bundle bulb = answer(1);
		assertEquals(2, bulb.getInt("Type"));
		// BulbON is 0 because StandInBulb starts off and no on frame was sent; BulbC 200 and BulbW
		// 100 come back from the CW frame it applied.
		assertEquals(0, bulb.getInt("BulbON"));
		assertEquals(200, bulb.getInt("BulbC"));
		assertEquals(100, bulb.getInt("BulbW"));
		assertEquals(3, bulb.getInt("BulbB"));

		Phone.send(46, new Bundle(), a);
		Bundle timers = answer(2);
		assertEquals(1, timers.getInt("Type"));
		// StandInBulb's twenty timer bytes, never set here, come back as zero hex pairs.
		assertEquals("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00", timers.getString("TimerRaw"));

		// Counted rather than taken as 3, so the lock answer is the first one after this send
		// whatever else has arrived.
		int before = answers.size();
		Phone.send(48, new Bundle(), a);
		Bundle lock = answer(before + 1);
		assertEquals(3, lock.getInt("Type"));
		// StandInBulb's lock bytes end in a 0 byte, which the expected text leaves out.
		assertEquals("STANDIN", lock.getString("LOCK"));
	}

	@Test
	public void failuresCloseTheBulbAndFreeTheService() {
		Phone.home();
		Bundle on = new Bundle();
		on.putBoolean("light", true);
		// a write the bulb answers with a failure: the bulb is dropped and closed
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		Phone.send(21, on, a);
		Phone.frame(a, 1);
		BluetoothGatt gatt = shadowOf(a.device).getBluetoothGatts().get(0);
		BluetoothGattCharacteristic fff1 = gatt.getService(FFF0).getCharacteristics().get(0);
		// The callback held by the GATT is StandInBulb's wrapper, so the failure reaches the app,
		// which is expected to close the GATT and drop the address.
		shadowOf(gatt).getGattCallback().onCharacteristicWrite(gatt, fff1, BluetoothGatt.GATT_FAILURE);
		Phone.idle();
		assertTrue(shadowOf(gatt).isClosed());
		assertFalse(BluetoothLeService.addressList.contains(a.address));

		// a connection that fails before its services are found ends that command
		StandInBulb far = new StandInBulb("C4:BE:84:00:00:09");
		// Without the interceptor StandInBulb never reports a connection nor offers services, so
		// this connection stays pending until the failure below.
		shadowOf(far.device).setGattConnectionInterceptor(null);
		Phone.send(21, on, far);
		BluetoothGatt pending = shadowOf(far.device).getBluetoothGatts().get(0);
		// Status 133 with DISCONNECTED goes straight to the app's own callback, since StandInBulb
		// never wrapped it.
		shadowOf(pending).getGattCallback().onConnectionStateChange(pending, 133, BluetoothProfile.STATE_DISCONNECTED);
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		Phone.send(21, on, b);
		// A later command to another bulb still gets through, and the pending GATT ends up closed.
		assertArrayEquals(LightCommand.getOpenCloseCommand(true), Phone.frame(b, 1));
		assertTrue(shadowOf(pending).isClosed());

		// a bulb whose control characteristic is not listed first gets nothing, and reads go on
		StandInBulb c = new StandInBulb("C4:BE:84:00:00:03");
		Phone.connect(c);
		// Reversed, fff2 comes before fff1 in the service's list.
		Collections.reverse(shadowOf(c.device).getBluetoothGatts().get(0).getService(FFF0).getCharacteristics());
		Phone.send(21, on, c);
		Phone.run(50);
		// Registered only now, so answer(1) is the reply to this read.
		listen();
		Phone.send(47, new Bundle(), c);
		assertEquals(2, answer(1).getInt("Type"));
		assertEquals(0, c.frames.size());
	}

	@Test
	public void resetDisconnectAndUnbind() {
		Phone.home();
		listen();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		Phone.send(13, new Bundle(), a);
		Phone.send(49, new Bundle(), a);
		// Command 13 followed by read 49 is expected to answer with BulbC 8888.
		assertEquals(8888, answer(1).getInt("BulbC"));

		Phone.connect(a);
		Phone.send(50, new Bundle(), a);
		BluetoothGatt gatt = shadowOf(a.device).getBluetoothGatts().get(0);
		assertTrue(shadowOf(gatt).isClosed());
		Phone.run(50);
		// Command 50 closed the GATT, and 50 ms later there is still only that one, so nothing
		// reconnected.
		assertEquals(1, shadowOf(a.device).getBluetoothGatts().size());

		StandInBulb[] three = { b, new StandInBulb("C4:BE:84:00:00:03"), new StandInBulb("C4:BE:84:00:00:04") };
		for (StandInBulb bulb : three) {
			Phone.connect(bulb);
		}
		// Unbinding empties addressList and closes the GATT of every connected bulb.
		Phone.service.unbind();
		assertTrue(BluetoothLeService.addressList.isEmpty());
		for (StandInBulb bulb : three) {
			assertTrue(shadowOf(shadowOf(bulb.device).getBluetoothGatts().get(0)).isClosed());
		}
	}
}
