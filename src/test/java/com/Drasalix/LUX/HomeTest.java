package com.Drasalix.LUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.GridView;

import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.stubs.Host;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
		Host.reset();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		LuxActivity noBle = Robolectric.buildActivity(LuxActivity.class).setup().get();
		assertEquals(noBle.getString(R.string.ble_not_supported), ShadowToast.getTextOfLatestToast());
		assertTrue(noBle.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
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
		a.answerScans();
		other.answerScans();
		Phone.idle();
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		assertEquals(2, grid.getAdapter().getCount());
		assertEquals("Atom", Phone.name(grid, 0));
		DatabaseHelper db = DatabaseHelper.getInstance(home);
		assertEquals(-1, db.searchLight(a.address).groupid);
		assertNotNull(db.searchLight(b.address));
		assertNull(db.searchLight(other.address));

		// auto-link while scanning stops the scan; the next one first drops lights not connected
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		home.findViewById(R.id.homeBtnAutoLink).performClick();
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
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
		Phone.send(21, on, a);
		Phone.frame(a, 1);
		Phone.waitFor(() -> Phone.image(grid, 0) == R.drawable.light_hl);
		a.leave();
		Phone.idle();
		assertEquals(R.drawable.light, Phone.image(grid, 0));
	}
}
