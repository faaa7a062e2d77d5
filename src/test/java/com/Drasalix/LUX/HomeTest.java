/*
 * Drives LuxActivity the way a user does. It covers launch, the exits when BLE is missing or
 * Bluetooth stays off, a scan that lists and stores each named bulb once, the grid icon following
 * connect and leave, and the long-press menus for renaming lights and for adding, renaming,
 * filling and deleting groups. The shared fields home, grid and bulb are filled by homeWithLight.
 * The helpers click dialog buttons and menu items, then idle the main looper so handlers and
 * database writes finish before the asserts.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.GridView;

import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.stubs.Host;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	@Test
	public void launcherOpensHomeWithGridAndButtons() {
		LuxActivity home = Phone.home().get();
		assertNotNull(home.findViewById(R.id.homeGridView));
		assertNotNull(home.findViewById(R.id.homeBtnAddGroup));
		assertNotNull(home.findViewById(R.id.homeBtnAutoLink));
		assertNotNull(LuxActivity.mBluetoothLeService);
	}

	@Test
	public void withoutBleOrBluetoothTheHomeCloses() {
		// Starts from Host.reset, because the activities here are built directly and not through
		// Phone.home.
		Host.reset();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		// With BLE reported missing, setup alone is enough for the home screen to toast and
		// finish.
		LuxActivity noBle = Robolectric.buildActivity(LuxActivity.class).setup().get();
		assertEquals(noBle.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(noBle.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// BLE is present but the adapter is off, so the home screen asks to enable Bluetooth; a
		// cancelled answer leads to a toast and finish.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		LuxActivity off = Robolectric.buildActivity(LuxActivity.class).setup().get();
		Intent request = shadowOf(off).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
		shadowOf(off).receiveResult(request, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(off.getString(R.string.error_bluetooth_not_open), ShadowToast.getTextOfLatestToast());
		assertTrue(off.isFinishing());
	}

	@Test
	public void scanListsEachBulbOnceAndStoresIt() {
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		LuxActivity home = Phone.home().get();
		StandInBulb b = new StandInBulb("C4:BE:84:00:00:02");
		StandInBulb other = new StandInBulb("C4:BE:84:00:00:03", "Headphones");
		a.answerScans();
		b.answerScans();
		// a answers twice and still shows once. other carries the name Headphones and is left out,
		// both from the grid and from the database.
		a.answerScans();
		other.answerScans();
		Phone.idle();
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		assertEquals(2, grid.getAdapter().getCount());
		// A new light is shown as Atom and stored with group id -1, the value a light also gets
		// back when its group is deleted below.
		assertEquals("Atom", Phone.name(grid, 0));
		DatabaseHelper db = DatabaseHelper.getInstance(home);
		assertEquals(-1, db.searchLight(a.address).groupid);
		assertNotNull(db.searchLight(b.address));
		assertNull(db.searchLight(other.address));

		// auto-link while scanning stops the scan; the next one first drops lights not connected
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// A click while the scan runs stops it, leaving no scan callbacks registered.
		home.findViewById(R.id.homeBtnAutoLink).performClick();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
		// Neither bulb was connected, so the grid ends empty and exactly one scan callback is
		// registered again.
		home.findViewById(R.id.homeBtnAutoLink).performClick();
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
	}

	@Test
	public void gridShowsWhenABulbConnectsAndLeaves() {
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		LuxActivity home = Phone.home().get();
		a.answerScans();
		Phone.idle();
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		assertEquals(R.drawable.light, Phone.image(grid, 0));
		android.os.Bundle on = new android.os.Bundle();
		on.putBoolean("light", true);
		// Message 21 with light true leads the service to write a frame to the bulb. The icon
		// change is awaited because the service also works off the main thread.
		Phone.send(21, on, a);
		Phone.frame(a, 1);
		Phone.waitFor(() -> Phone.image(grid, 0) == R.drawable.light_hl);
		// Once the bulb leaves, the plain icon returns and the device's GATT client is closed.
		a.leave();
		Phone.idle();
		assertEquals(R.drawable.light, Phone.image(grid, 0));
		assertTrue(shadowOf(shadowOf(a.device).getBluetoothGatts().get(0)).isClosed());
	}

	/**
	 * Shared by the tests below; homeWithLight fills home and grid.
	 */
	private LuxActivity home;
	private GridView grid;
	private final StandInBulb bulb = new StandInBulb("C4:BE:84:00:00:01");

	private void homeWithLight() {
		home = Phone.home().get();
		bulb.answerScans();
		Phone.idle();
		grid = (GridView) home.findViewById(R.id.homeGridView);
	}

	private void addGroup(String name) {
		home.findViewById(R.id.homeBtnAddGroup).performClick();
		dialogText(name);
	}

	/**
	 * Types into the latest dialog's EditText, presses the positive button and idles so the
	 * handler runs.
	 */
	private void dialogText(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
	}

	private void longPress(int position, int item) {
		// Calls the grid's long-click listener directly, then the activity's context item handler
		// with the given item id, as a long press and a menu choice would.
		grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
		home.onContextItemSelected(new RoboMenuItem(item));
		Phone.idle();
	}

	/**
	 * Picks a list item in the latest dialog. A button of 0 means the item click alone acts, so no
	 * button is pressed.
	 */
	private void choose(int item, int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(item);
		if (button != 0) {
			dialog.getButton(button).performClick();
		}
		Phone.idle();
	}

	@Test
	public void addGroupStoresAndShowsItOnce() {
		homeWithLight();
		addGroup("Kitchen");
		assertEquals(home.getString(R.string.add_group_ok), ShadowToast.getTextOfLatestToast());
		// Groups are listed after lights, so with one light the new group sits at position 1.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Kitchen", Phone.name(grid, 1));
		assertEquals(1, DatabaseHelper.getInstance(home).getAllGroupData().size());
		// The same name a second time is refused with an error toast, and the grid keeps two
		// cells.
		addGroup("Kitchen");
		assertEquals(home.getString(R.string.add_group_error), ShadowToast.getTextOfLatestToast());
		assertEquals(2, grid.getAdapter().getCount());
	}

	@Test
	public void longPressLightRenamesAndMovesItIntoAGroup() {
		homeWithLight();
		longPress(0, 201);
		dialogText("Desk Lamp 2");
		DatabaseHelper db = DatabaseHelper.getInstance(home);
		assertEquals("Desk Lamp", db.searchLight(bulb.address).name);
		// The stored record and the grid cell must agree on the name after the rename dialog.
		assertEquals("Desk Lamp", Phone.name(grid, 0));

		addGroup("Kitchen");
		longPress(0, 202);
		choose(0, 0);
		// With its only light moved into the group, the grid shows one cell, the group, and the
		// light stores the group's id.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Kitchen", Phone.name(grid, 0));
		assertEquals(db.getAllGroupData().get(0).id, db.searchLight(bulb.address).groupid);
	}

	@Test
	public void longPressGroupRenamesListsAndDeletes() {
		homeWithLight();
		addGroup("Kitchen");
		longPress(1, 301);
		dialogText("Hall");
		DatabaseHelper db = DatabaseHelper.getInstance(home);
		assertEquals("Hall", db.getAllGroupData().get(0).groupname);
		assertEquals("Hall", Phone.name(grid, 1));

		longPress(0, 202);
		choose(0, 0);
		longPress(0, 302);
		choose(0, DialogInterface.BUTTON_POSITIVE);
		// The light moved into Hall, then a group action confirmed with OK put it back at top
		// level: two cells again and group id -1.
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals(-1, db.searchLight(bulb.address).groupid);

		longPress(1, 202);
		choose(0, 0);
		// Deleting the group that holds the light toasts, removes the group from the grid and the
		// database, and sets the light back to group -1 under the name Atom.
		longPress(0, 303);
		assertEquals(home.getString(R.string.delete_group), ShadowToast.getTextOfLatestToast());
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals("Atom", Phone.name(grid, 0));
		assertEquals(-1, db.searchLight(bulb.address).groupid);
		assertTrue(db.getAllGroupData().isEmpty());
	}

	@Test
	public void tapOpensTheMenuForALightNotForAnEmptyGroup() {
		homeWithLight();
		addGroup("Kitchen");
		// Tapping the empty group at position 1 only toasts and starts nothing.
		grid.performItemClick(null, 1, 1);
		assertEquals(home.getString(R.string.group_has_np_device), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).getNextStartedActivity());
		// Tapping the light starts MenuActivity with its address as a one-element array and puts
		// its name into the singleton.
		grid.performItemClick(null, 0, 0);
		Intent menu = shadowOf(home).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
		assertArrayEquals(new String[] { bulb.address }, menu.getStringArrayExtra("address"));
		assertEquals("Atom", MySingleton.getInstance().getDeviceName());
	}
}
