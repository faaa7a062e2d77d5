package com.Drasalix.LUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.bluetooth.BluetoothGatt;
import android.os.Bundle;

import com.Drasalix.LUX.service.BluetoothLeService;
import com.Drasalix.LUX.service.LightCommand;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
	private final List<Bundle> answers = new ArrayList<Bundle>();

	private void listen() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers.add(new Bundle(intent.getExtras()));
			}
		}, new IntentFilter("com.example.communication.RECEIVER"));
	}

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
		Phone.sendCw(a, 40, 100, 1, 2, 3);
		Phone.waitFor(() -> BluetoothLeService.addressList.size() == 1);
		Phone.idleFor(10);

		Phone.send(47, new Bundle(), a);
		Bundle bulb = answer(1);
		assertEquals(2, bulb.getInt("Type"));
		assertEquals(0, bulb.getInt("BulbON"));
		assertEquals(40, bulb.getInt("BulbC"));
		assertEquals(100, bulb.getInt("BulbW"));
		assertEquals(3, bulb.getInt("BulbB"));

		Phone.send(46, new Bundle(), a);
		Bundle timers = answer(2);
		assertEquals(1, timers.getInt("Type"));
		assertEquals("00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00", timers.getString("TimerRaw"));

		int before = answers.size();
		Phone.send(48, new Bundle(), a);
		Bundle lock = answer(before + 1);
		assertEquals(3, lock.getInt("Type"));
		assertEquals("STANDIN", lock.getString("LOCK"));
	}

	@Test
	public void resetDisconnectAndUnbind() {
		Phone.home();
		listen();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		Phone.send(49, new Bundle(), a);
		assertEquals(8888, answer(1).getInt("BulbC"));

		Phone.connect(a);
		Phone.send(50, new Bundle(), a);
		BluetoothGatt gatt = shadowOf(a.device).getBluetoothGatts().get(0);
		assertTrue(shadowOf(gatt).isClosed());
		Phone.run(50);
		assertEquals(1, shadowOf(a.device).getBluetoothGatts().size());

		StandInBulb[] three = { b, new StandInBulb("C4:BE:84:00:00:03"), new StandInBulb("C4:BE:84:00:00:04") };
		for (StandInBulb bulb : three) {
			Phone.connect(bulb);
		}
		Phone.service.unbind();
		assertTrue(BluetoothLeService.addressList.isEmpty());
		for (StandInBulb bulb : three) {
			assertTrue(shadowOf(shadowOf(bulb.device).getBluetoothGatts().get(0)).isClosed());
		}
	}
}
