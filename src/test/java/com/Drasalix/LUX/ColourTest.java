/*
 * Checks that a touch on the colour wheel reaches a StandInBulb as a new frame while the
 * singleton's bulb flag is 1, and that no frame follows while it is 0. Each test opens the home
 * screen first so the service is bound, waits for the screen's opening frame, then taps and counts
 * frames.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ColourTest {
	private final StandInBulb bulb = new StandInBulb("C4:BE:84:00:00:01");

	/**
	 * Sends only ACTION_DOWN, which onTouchEvent handles like a move, then runs the main looper so
	 * the listener's work is done.
	 */
	private void touch(View picker, float x, float y) {
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		Phone.idle();
	}

	@Test
	public void touchOnTheWheelSendsItsColourToTheBulb() {
		Phone.home();
		MySingleton.getInstance().setBulbON(1);
		RGBModeActivity screen = Phone.screen(RGBModeActivity.class, bulb.address).get();
		Phone.frame(bulb, 1);
		View picker = screen.findViewById(R.id.picker);
		// the right edge of the wheel is red at full saturation
		touch(picker, picker.getWidth(), picker.getHeight() / 2f);
		byte[] frame = Phone.frame(bulb, 2);
		assertEquals(13, frame[6]);
		assertEquals(255, frame[9] & 0xFF);
		assertEquals(0, frame[11] & 0xFF);
		// the centre is white
		touch(picker, picker.getWidth() / 2f, picker.getHeight() / 2f);
		frame = Phone.frame(bulb, 3);
		assertEquals(255, frame[10] & 0xFF);
		assertEquals(255, frame[11] & 0xFF);
	}

	@Test
	public void touchWithTheBulbOffSendsNothing() {
		Phone.home();
		MySingleton.getInstance().setBulbON(0);
		RGBModeTouchActivity screen = Phone.screen(RGBModeTouchActivity.class, bulb.address).get();
		Phone.frame(bulb, 1);
		// Counted after the opening frame, so only frames caused by the touch could change it.
		int sent = bulb.frames.size();
		View picker = screen.findViewById(R.id.picker_T);
		touch(picker, picker.getWidth(), picker.getHeight() / 2f);
		// Gives the service time to send anything the touch might have started before the count is
		// compared.
		Phone.run(100);
		assertEquals(sent, bulb.frames.size());
	}
}
