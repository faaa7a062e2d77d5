/*
 * Checks rules that mostly hold without screens. These are LightCommand frame layout and checksum,
 * DatabaseHelper storage of groups and lights, and AllLightsAdapter connect flags and address
 * order. Two further tests need screens: MenuActivity's mapping of cool and warm values to levels,
 * and TimerActivity's twelve-hour display of the raw timer text. Host.reset starts the database
 * and adapter tests clean, while the menu and timer tests go through Phone.home so the service is
 * bound.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.widget.TextView;

import com.Drasalix.LUX.data.AllLightsAdapter;
import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.data.LightDevice;
import com.Drasalix.LUX.service.BluetoothLeService;
import com.Drasalix.LUX.service.LightCommand;
import com.Drasalix.LUX.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	/**
	 * The byte before the last must equal the wrapped sum of bytes 1 through length-3, plus 0x55;
	 * byte 0 and the last byte are left out. Example: if the counted bytes sum to 0x10, that byte
	 * must be 0x65.
	 */
	private static void checksummed(byte[] f) {
		byte sum = 0;
		for (int i = 1; i < f.length - 2; i++) {
			sum += f[i];
		}
		assertEquals((byte) (sum + 0x55), f[f.length - 2]);
	}

	@Test
	public void lightCommandFrames() {
		Calendar now = Calendar.getInstance();
		// Every builder must produce a frame that passes the checksum rule, including boundary
		// inputs such as 300 and 255.
		for (byte[] f : new byte[][] { LightCommand.getOpenCloseCommand(true), LightCommand.getOpenCloseCommand(false),
				LightCommand.getCCTCommand(3), LightCommand.getBrightnessCommand(4), LightCommand.getNightCommand(30, 1),
				LightCommand.getTimerOnCommand(now, 7, 30), LightCommand.getTimerOffCommand(now, 22, 15),
				LightCommand.getWakeupCommand(now, 6, 45), LightCommand.getRGBColor(1, 2, 3, 4, 5),
				LightCommand.getCWColor(4, 5, 1, 2, 3), LightCommand.getCMZColor(81, 255, 0, 0),
				LightCommand.StartCMZColor(243, 9, 10), LightCommand.StartSetTimer(0x35, 13, 5),
				LightCommand.SyncTimer(12, 0, 0), LightCommand.getWhiteReset(), LightCommand.getRGBAddAndDec(300) }) {
			checksummed(f);
		}
		// Index 8 carries the argument plus 2: CCT 0 gives 2 and brightness 9 gives 11.
		assertEquals(2, LightCommand.getCCTCommand(0)[8]);
		assertEquals(11, LightCommand.getBrightnessCommand(9)[8]);
		// Cloned so the comparison does not depend on whether the builder returns a fresh array.
		// Brightness 10 and -1 must give the same frame as 9.
		byte[] kept = LightCommand.getBrightnessCommand(9).clone();
		assertArrayEquals(kept, LightCommand.getBrightnessCommand(10));
		assertArrayEquals(kept, LightCommand.getBrightnessCommand(-1));
		// The last two colour arguments land swapped, the fifth at index 12 and the fourth at 13,
		// in both getRGBColor and getCWColor.
		byte[] rgb = LightCommand.getRGBColor(1, 2, 3, 40, 50);
		assertEquals(50, rgb[12]);
		assertEquals(40, rgb[13]);
		byte[] cw = LightCommand.getCWColor(40, 50, 1, 2, 3);
		assertEquals(50, cw[12]);
		assertEquals(40, cw[13]);
		// The white and colour reset frames differ at index 8, 2 against 1, and agree on indexes 9
		// through 13.
		byte[] white = LightCommand.getWhiteReset().clone();
		byte[] colour = LightCommand.getRGBReset().clone();
		assertEquals(2, white[8]);
		assertEquals(1, colour[8]);
		assertTrue(Arrays.equals(Arrays.copyOfRange(white, 9, 14), Arrays.copyOfRange(colour, 9, 14)));
	}

	@Test
	public void databaseGroupsAndLights() {
		Host.reset();
		DatabaseHelper db = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication());
		DatabaseHelper.GroupData kitchen = db.addGroup("Kitchen");
		// A duplicate group name gives null, and groups come back in the order they were added, so
		// Hall is at index 1.
		assertNull(db.addGroup("Kitchen"));
		db.addGroup("Hall");
		assertEquals(2, db.getAllGroupData().size());
		assertEquals("Hall", db.getAllGroupData().get(1).groupname);
		assertNull(db.searchLight("C4:BE:84:00:00:09"));
		// An address never stored gives null from searchLight and -1 from searchLightMValue.
		assertEquals(-1, db.searchLightMValue("C4:BE:84:00:00:09"));

		LightDevice light = new LightDevice();
		light.btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("C4:BE:84:00:00:01");
		// addLight returns the stored record; it is then given a group id and written back with
		// updateLightGroupId.
		light.ld = db.addLight(light);
		light.ld.groupid = kitchen.id;
		db.updateLightGroupId(light);
		assertEquals(kitchen.id, db.searchLight("C4:BE:84:00:00:01").groupid);
		// deleteGroup on its own leaves the light's stored group id unchanged. In HomeTest, the
		// grid's delete path is what sets it back to -1.
		db.deleteGroup("Kitchen");
		assertEquals(1, db.getAllGroupData().size());
		assertEquals(kitchen.id, db.searchLight("C4:BE:84:00:00:01").groupid);
	}

	private static LightDevice light(String address) {
		LightDevice ld = new LightDevice();
		ld.btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		return ld;
	}

	@Test
	public void adapterFlagsAndOrder() {
		Host.reset();
		AllLightsAdapter adapter = new AllLightsAdapter(RuntimeEnvironment.getApplication());
		LightDevice a = light("C4:BE:84:00:00:01");
		LightDevice b = light("C4:BE:84:00:00:02");
		LightDevice c = light("C4:BE:84:00:00:03");
		LightDevice group = new LightDevice();
		group.isGroup = true;
		group.addLightDevice(b);
		group.addLightDevice(c);
		// A new LightDevice with an address the group already holds is refused, so membership is
		// matched by address.
		assertFalse(group.addLightDevice(light("C4:BE:84:00:00:02")));
		adapter.addDevice(a);
		adapter.addDevice(group);

		// A member connecting marks the group as connected, and a later disconnect event for that
		// member leaves the group's flag set.
		adapter.deviceConnectStateChange(true, c.btDevice.getAddress());
		assertTrue(group.isConnect);
		adapter.deviceConnectStateChange(false, c.btDevice.getAddress());
		assertTrue(group.isConnect);
		// The flags are set from the given list: a is in it, c is not, and the group becomes false
		// along with its members.
		adapter.deviceAllConnectStateChange(Arrays.asList(a.btDevice.getAddress()));
		assertTrue(a.isConnect);
		assertFalse(group.isConnect);
		assertFalse(c.isConnect);

		// Groups are flattened into their members, in the order they were added.
		assertArrayEquals(new String[] { "C4:BE:84:00:00:01", "C4:BE:84:00:00:02", "C4:BE:84:00:00:03" },
				adapter.getAllDevices());
		// With b in the service's static addressList, clearing keeps only b: a, the new light and
		// c go, leaving one cell, the group holding b alone.
		BluetoothLeService.addressList.add(b.btDevice.getAddress());
		adapter.addDevice(light("C4:BE:84:00:00:04"));
		adapter.clearAllNoConnectDevice();
		assertEquals(1, adapter.getCount());
		assertEquals(Arrays.asList(b), group.ldList);
	}

	private static MenuActivity menu() {
		Phone.home();
		return Phone.screen(MenuActivity.class, "C4:BE:84:00:00:09").get();
	}

	private static void bulbState(MenuActivity menu, int c, int w) {
		// A broadcast with Type 2, BulbC and BulbW reaches the menu's receiver; idling delivers
		// it.
		Intent state = new Intent("com.example.communication.RECEIVER").putExtra("Type", 2)
				.putExtra("BulbC", c).putExtra("BulbW", w);
		menu.sendBroadcast(state);
		Phone.idle();
	}

	@Test
	public void menuMapsCoolAndWarmToLevels() {
		MenuActivity menu = menu();
		// Each row is cool, warm, expected brightness and expected CW level. Brightness is the
		// larger of the two in every row. Equal values give CW level 6; with cool at 100 and warm
		// falling, 40, 19 and 0 give 9, 10 and 11; with warm at 100 and cool falling, 40, 19 and 0
		// give 3, 2 and 1.
		int[][] cases = { { 100, 40, 100, 9 }, { 100, 19, 100, 10 }, { 30, 20, 30, 7 }, { 100, 0, 100, 11 },
				{ 40, 100, 100, 3 }, { 19, 100, 100, 2 }, { 0, 100, 100, 1 }, { 60, 60, 60, 6 } };
		for (int[] c : cases) {
			bulbState(menu, c[0], c[1]);
			assertEquals("C " + c[0] + " W " + c[1], c[2], MySingleton.getInstance().getLightlv());
			assertEquals("C " + c[0] + " W " + c[1], c[3], MySingleton.getInstance().getCWlv());
		}
	}

	@Test
	public void timerListStatusAndTwelveHours() {
		Phone.home();
		// timer 1: 00:00 status 9; 2: 12:00 status 8; 3: 13:05 status 5; 4: 23:59 status 4; 5: 11:30 status 0
		MySingleton.getInstance().setTimerRaw("09:00:00:00:08:0c:00:00:05:0d:05:00:04:17:3b:00:00:0b:1e:00");
		TimerActivity timers = Phone.screen(TimerActivity.class, "C4:BE:84:00:00:09").get();
		// Twelve-hour display with two-digit hours: 0:00 is 12:00 AM, 12:00 is 12:00 PM, 13:05 is
		// 01:05 PM and 23:59 is 11:59 PM.
		String[] times = { "12:00", "12:00", "01:05", "11:59", "11:30" };
		String[] ampm = { "AM", "PM", "PM", "PM", "AM" };
		String[] on = { "OFF", "OFF", "ON", "ON", "ON" };
		// Only timers 1 and 3 are switched on, while only 1 and 2 show OFF, so the switch and the
		// ON/OFF text follow different parts of the status.
		boolean[] enabled = { true, false, true, false, false };
		int[][] ids = { { R.id.txtTimer_1, R.id.txtAM_1, R.id.txtON_1, R.id.swTimer_1 },
				{ R.id.txtTimer_2, R.id.txtAM_2, R.id.txtON_2, R.id.swTimer_2 },
				{ R.id.txtTimer_3, R.id.txtAM_3, R.id.txtON_3, R.id.swTimer_3 },
				{ R.id.txtTimer_4, R.id.txtAM_4, R.id.txtON_4, R.id.swTimer_4 },
				{ R.id.txtTimer_5, R.id.txtAM_5, R.id.txtON_5, R.id.swTimer_5 } };
		for (int i = 0; i < 5; i++) {
			assertEquals(times[i], ((TextView) timers.findViewById(ids[i][0])).getText().toString());
			assertEquals(ampm[i], ((TextView) timers.findViewById(ids[i][1])).getText().toString());
			assertEquals(on[i], ((TextView) timers.findViewById(ids[i][2])).getText().toString());
			assertEquals(enabled[i], ((android.widget.Switch) timers.findViewById(ids[i][3])).isChecked());
		}
	}
}
