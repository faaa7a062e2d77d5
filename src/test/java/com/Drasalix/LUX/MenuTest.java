/*
 * Covers MenuActivity in three tests. The first reads a bulb's state into MySingleton and then
 * hands over to LockActivity. The second shows the timeout dialogs when a bulb never answers. The
 * third checks the hold before the mode buttons are enabled and the screen each one opens.
 * Phone.run and Phone.idleFor move the looper clock, so the menu's timed steps fire without
 * waiting real time.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@Test
	public void menuReadsTheBulbIntoTheSingletonAndTheLockStaysInForce() {
		Phone.home();
		StandInBulb a = new StandInBulb("C4:BE:84:00:00:01");
		// Gives the bulb values for the menu to read back. Cool 40 with warm 100 maps to
		// brightness 100 and CW level 3, the same as the matching row in
		// RulesTest.menuMapsCoolAndWarmToLevels.
		Phone.sendCw(a, 40, 100, 7, 8, 9);
		Phone.run(20);
		Bundle on = new Bundle();
		on.putBoolean("light", true);
		Phone.send(21, on, a);
		Phone.frame(a, 2);
		MySingleton.getInstance().setDeviceName("Desk");

		MenuActivity menu = Phone.screen(MenuActivity.class, a.address).get();
		assertEquals("Desk", ((TextView) menu.findViewById(R.id.MenuHBtn)).getText().toString());
		// 1.5 s of clock lets the menu finish its reads before the singleton is checked.
		Phone.run(1500);
		MySingleton s = MySingleton.getInstance();
		assertEquals(1, s.getBulbON());
		assertEquals(7, s.getR());
		assertEquals(9, s.getB());
		assertEquals(100, s.getLightlv());
		assertEquals(3, s.getCWlv());
		// 59 characters is 20 two-character fields with 19 colons between them, the same shape as
		// the string set in RulesTest.
		assertEquals(59, s.getTimerRaw().length());

		// the stand-in's lock text is not the pass: the lock screen opens and the menu closes
		Intent lock = shadowOf(menu).getNextStartedActivity();
		assertEquals(LockActivity.class.getName(), lock.getComponent().getClassName());
		assertTrue(menu.isFinishing());
		LockActivity locked = Phone.screen(LockActivity.class, a.address).get();
		assertEquals("Desk", ((TextView) locked.findViewById(R.id.lockHomeBtn)).getText().toString());
		locked.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(locked.isFinishing());
	}

	@Test
	public void noAnswerTimesOutThenAsksToReset() {
		Phone.home();
		String gone = "C4:BE:84:00:00:09";
		MenuActivity menu = Phone.screen(MenuActivity.class, gone).get();
		// 8 s of clock with no answer brings up the first dialog, and its OK closes the menu.
		Phone.idleFor(8000);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please connect again", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.idle();
		assertTrue(menu.isFinishing());

		// A second timeout for the same address shows the reset message instead.
		Phone.screen(MenuActivity.class, gone);
		Phone.idleFor(8000);
		dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Resetting the connection", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void buttonsOpenTheirScreensAfterTheHold() {
		Phone.home();
		String nobody = "C4:BE:84:00:00:09";
		MenuActivity menu = Phone.screen(MenuActivity.class, nobody).get();
		int[] ids = { R.id.LigBtn, R.id.ColBtn, R.id.SoundBtn, R.id.SunBtn, R.id.SlpBtn, R.id.TimBtn };
		Class<?>[] screens = { LightTouchActivity.class, RGBModeTouchActivity.class, SoundActivity.class,
				SafeFlashActivity.class, SleepActivity.class, TimerActivity.class };
		// The buttons start disabled and are enabled once 1.2 s of clock has passed.
		assertFalse(menu.findViewById(R.id.LigBtn).isEnabled());
		Phone.idleFor(1200);
		for (int i = 0; i < ids.length; i++) {
			assertTrue(menu.findViewById(ids[i]).isEnabled());
			menu.findViewById(ids[i]).performClick();
			Intent started = shadowOf(menu).getNextStartedActivity();
			assertEquals(screens[i].getName(), started.getComponent().getClassName());
			// Every screen receives the menu's address array unchanged.
			assertArrayEquals(new String[] { nobody }, started.getStringArrayExtra("address"));
		}
	}
}
