/*
 * Drives the app's light screens under Robolectric against a StandInBulb and checks the frames
 * each control writes, read by StandInBulb's layout: [6] the command, [7] the length, data from
 * [8]. Each test first makes the home and a connection through connected() or tiltScreen(), and
 * sets the bulb's on state in MySingleton. It then opens a screen for bulb.address and acts on
 * views, the accelerometer, key presses or dialogs, while Phone.next, Phone.frame and bulb.frames
 * pick out what was written. State in MySingleton and in the bulb carries from step to step within
 * a test, so the order of steps matters.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Drasalix.LUX.stubs.Host;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Twenty zero bytes as colon-separated hex pairs, the same string ServiceTest expects as
	 * TimerRaw when StandInBulb's five four-byte timer slots are all zero.
	 */
	private static final String ZERO_TIMERS = "00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00";
	/**
	 * JUnit builds a new test object for every test, so each test starts with a fresh bulb and an
	 * empty frames list.
	 */
	private final StandInBulb bulb = new StandInBulb("C4:BE:84:00:00:01");

	/**
	 * Home first, then the connection, then the on state; setBulbON sets only the app's record
	 * while StandInBulb itself still starts off, so a screen opens believing the bulb is on or off
	 * as bulbOn says.
	 */
	private void connected(int bulbOn) {
		Phone.home();
		Phone.connect(bulb);
		MySingleton.getInstance().setBulbON(bulbOn);
	}

	private static String text(android.app.Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Sends one reading to every registered listener, stamped with the current elapsed realtime;
	 * getDefaultSensor finds an accelerometer only after tiltScreen has added one.
	 */
	private static void accelerometer(float x, float y, float z) {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] { x, y, z })
				.setTimestamp(SystemClock.elapsedRealtimeNanos()).build());
	}

	/**
	 * One touch at (1, 1) with equal down and event times; dispatchTouchEvent reaches the view's
	 * touch handling, which performClick would skip, and the touch screens act on the press
	 * itself.
	 */
	private static void touch(View v, int action) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1, 1, 0));
	}

	/**
	 * An interrupt becomes an AssertionError, so the test fails instead of going on after a
	 * shorter pause.
	 */
	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Calls onKeyDown directly, so only the screen's own back handling runs; TimerSettingActivity
	 * is expected to write its frame from there, and only after a change.
	 */
	private static void back(android.app.Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A touch screen opened on a phone with an accelerometer, the bulb off. */
	private <T extends android.app.Activity> T tiltScreen(Class<T> cls) {
		connected(0);
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		// Added before the screen opens, because Robolectric's SensorManager offers no
		// accelerometer until one is added, and both the screen and accelerometer() look it up
		// through getDefaultSensor.
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		T screen = Phone.screen(cls, bulb.address).get();
		Phone.run(100);
		return screen;
	}

	@Test
	public void lightTouchTurnsOnTiltsWarmsAndShakes() {
		LightTouchActivity screen = tiltScreen(LightTouchActivity.class);
		View button = screen.findViewById(R.id.BtnLight);
		// Pressing down alone switches the bulb on: the on/off frame carries 1 at [8].
		byte[] on = Phone.next(bulb, () -> touch(button, MotionEvent.ACTION_DOWN));
		assertEquals(1, on[8]);
		Phone.run(300);
		// A flat reading first, then y = 5: that tilt is expected as 50 in both byte 12 and byte
		// 13, which StandInBulb stores as warm and cool.
		accelerometer(0, 0, 9);
		Phone.run(100);
		byte[] tilt = Phone.next(bulb, () -> accelerometer(0, 5, 9));
		assertEquals(50, tilt[12]);
		assertEquals(50, tilt[13]);
		// The cool button keeps 50 in byte 13, puts 0 in byte 12 and shows 6000K.
		byte[] cool = Phone.next(bulb, () -> screen.findViewById(R.id.TCool_T).performClick());
		assertEquals(0, cool[12]);
		assertEquals(50, cool[13]);
		assertEquals("6000K", text(screen, R.id.TK_T));

		// the shake detector measures real time between readings
		touch(button, MotionEvent.ACTION_UP);
		sleep(150);
		accelerometer(0, 0, 9);
		sleep(150);
		// Two readings 150 ms apart with x jumping from 0 to 60 count as a shake: an on/off frame
		// (command 10) with 0 at [8], and MySingleton records the bulb as off.
		byte[] off = Phone.next(bulb, () -> accelerometer(60, 0, 9));
		assertEquals(10, off[6]);
		assertEquals(0, off[8]);
		assertEquals(0, MySingleton.getInstance().getBulbON());
	}

	@Test
	public void lightBarsAndOnOffSendTheirFrames() {
		connected(1);
		LightActivity screen = Phone.screen(LightActivity.class, bulb.address).get();
		SeekBar light = (SeekBar) screen.findViewById(R.id.LightBightnessSeekBar);
		// Brightness progress 45 is expected as 50 in both bytes and progress 0 as 5, which fits a
		// level of progress + 5.
		byte[] half = Phone.next(bulb, () -> light.setProgress(45));
		assertEquals(50, half[12]);
		assertEquals(50, half[13]);
		Phone.next(bulb, () -> light.setProgress(95));
		// 95 is the top of the bar and shows MAX, 0 shows MIN.
		assertEquals("MAX", text(screen, R.id.TLight));
		byte[] min = Phone.next(bulb, () -> light.setProgress(0));
		assertEquals(5, min[13]);
		assertEquals("MIN", text(screen, R.id.TLight));
		// Colour-temperature progress 11 puts the whole level, still 5 from the bar at 0, into
		// byte 13 and shows 6000K.
		byte[] cool = Phone.next(bulb, () -> ((SeekBar) screen.findViewById(R.id.KSeekBar)).setProgress(11));
		assertEquals(0, cool[12]);
		assertEquals(5, cool[13]);
		assertEquals("6000K", text(screen, R.id.TK));
		byte[] off = Phone.next(bulb, () -> screen.findViewById(R.id.Btn_ONOFFBtn).performClick());
		assertEquals(0, off[8]);

		// opened with the bulb off, switching on sends the saved level again
		MySingleton.getInstance().setLightlv(50);
		MySingleton.getInstance().setCWlv(6);
		// The new screen starts from the level saved in MySingleton, Lightlv 50 and CWlv 6, with
		// the bulb left off by the click before.
		LightActivity reopened = Phone.screen(LightActivity.class, bulb.address).get();
		// Phone.frame counts from 1 as the tests use it, so n + 1 is the first frame after the
		// click (the on frame) and n + 2 the level frame after it.
		int n = bulb.frames.size();
		reopened.findViewById(R.id.Btn_ONOFFBtn).performClick();
		Phone.run(50);
		assertEquals(1, Phone.frame(bulb, n + 1)[8]);
		byte[] level = Phone.frame(bulb, n + 2);
		// CWlv 6 is expected as the even split, 50 in both bytes.
		assertEquals(50, level[12]);
		assertEquals(50, level[13]);
	}

	@Test
	public void rgbTouchTiltsOnlyWhileTheButtonIsHeld() {
		RGBModeTouchActivity screen = tiltScreen(RGBModeTouchActivity.class);
		View button = screen.findViewById(R.id.Btn_RGBTouchBtn);
		// a short tap switches the bulb on; tilting after the release changes nothing
		assertEquals(1, Phone.next(bulb, () -> touch(button, MotionEvent.ACTION_DOWN))[8]);
		touch(button, MotionEvent.ACTION_UP);
		Phone.run(300);
		// Counted after the release and 300 ms, so every frame from the tap is already in.
		int n = bulb.frames.size();
		accelerometer(0, 0, 9);
		sleep(50);
		accelerometer(0, 5, 9);
		Phone.run(100);
		assertEquals(n, bulb.frames.size());
		// held, the tilt sets the brightness of the colour
		touch(button, MotionEvent.ACTION_DOWN);
		accelerometer(0, 0, 9);
		sleep(50);
		byte[] half = Phone.next(bulb, () -> accelerometer(0, 5, 9));
		// While held, y = 5 sends a colour frame (command 13) with byte 9, which StandInBulb
		// stores as red, at 127 of 255; & 0xFF reads the signed byte as unsigned.
		assertEquals(13, half[6]);
		assertEquals(127, half[9] & 0xFF);
	}

	@Test
	public void safeFlashLoadsSlotsThenStartsAndCyclesModes() {
		connected(1);
		int n = bulb.frames.size();
		SafeFlashActivity screen = Phone.screen(SafeFlashActivity.class, bulb.address).get();
		// Opening is expected to write exactly four frames within 600 ms; only the first three are
		// checked: 81 at [9], then 0 at [12], then the start frame with length 4 and 11 at [11].
		Phone.run(600);
		assertEquals(n + 4, bulb.frames.size());
		assertEquals(81, bulb.frames.get(n)[9]);
		assertEquals(0, bulb.frames.get(n + 1)[12]);
		byte[] start = bulb.frames.get(n + 2);
		assertEquals(4, start[7]);
		assertEquals(11, start[11]);
		n = bulb.frames.size();
		// A click on the image changes the mode and is expected to write three frames within 400
		// ms.
		screen.findViewById(R.id.safImg).performClick();
		Phone.run(400);
		assertEquals(n + 3, bulb.frames.size());
		// Java bytes are signed, so 160 is compared as 160 - 256 = -96, while the third frame's 9
		// * 16 + 10 = 154 is read back unsigned with & 0xFF.
		assertEquals(160 - 256, bulb.frames.get(n)[11]);
		assertEquals(9 * 16 + 10, bulb.frames.get(n + 2)[11] & 0xFF);
		// Brightness progress 4 goes out as command 12 with 6 at [8], progress + 2, as on the
		// white and sound screens.
		byte[] bright = Phone.next(bulb, () -> ((SeekBar) screen.findViewById(R.id.safBightnessSeekBar)).setProgress(4));
		assertEquals(12, bright[6]);
		assertEquals(6, bright[8]);
	}

	@Test
	public void rainbowLoadsRedGreenBlueThenStarts() {
		connected(1);
		int n = bulb.frames.size();
		RainbowActivity screen = Phone.screen(RainbowActivity.class, bulb.address).get();
		// Opening writes four frames: three with 0xFF (-1 as a signed byte) at byte 10, then 11,
		// then 12, and a fourth with 243 at [9], compared as 243 - 256.
		Phone.run(500);
		assertEquals(n + 4, bulb.frames.size());
		assertEquals(-1, bulb.frames.get(n)[10]);
		assertEquals(-1, bulb.frames.get(n + 1)[11]);
		assertEquals(-1, bulb.frames.get(n + 2)[12]);
		assertEquals(243 - 256, bulb.frames.get(n + 3)[9]);
		// Speed progress 3 is expected as 6 at byte 10.
		byte[] faster = Phone.next(bulb, () -> ((SeekBar) screen.findViewById(R.id.RainSpeedSeekBar)).setProgress(3));
		assertEquals(6, faster[10]);
	}

	@Test
	public void sleepCountsDownFromTheBulbAndCancels() {
		connected(1);
		SleepActivity screen = Phone.screen(SleepActivity.class, bulb.address).get();
		// The duration starts at 15 minutes; the BtnIM click raises it to the 30 that the start
		// frame carries.
		assertEquals("15 Mins", text(screen, R.id.TM));
		screen.findViewById(R.id.BtnIM).performClick();
		byte[] night = Phone.next(bulb, () -> screen.findViewById(R.id.BtnSleep).performClick());
		// The start frame has the minutes at [9] and 1 at [10]; StandInBulb counts down only while
		// [10] is 1.
		assertEquals(30, night[9]);
		assertEquals(1, night[10]);
		// Robolectric moves SystemClock.uptimeMillis with the looper clock, and StandInBulb counts
		// whole minutes from it: 10 minutes 500 ms gone leaves 30 - 10 = 20.
		Phone.idleFor(10 * 60000 + 500);
		assertEquals("20 Mins Left", text(screen, R.id.TM));
		// A click while counting cancels with 0 at [10], and the label goes back to the chosen 30
		// minutes.
		byte[] cancel = Phone.next(bulb, () -> screen.findViewById(R.id.BtnSleep).performClick());
		assertEquals(0, cancel[10]);
		assertEquals("30 Mins", text(screen, R.id.TM));

		Phone.next(bulb, () -> screen.findViewById(R.id.BtnSleep).performClick());
		// 31 minutes runs past the full 30, so the screen shows LIGHT OFF and MySingleton records
		// the bulb as off.
		Phone.idleFor(31 * 60000);
		assertEquals("LIGHT OFF", text(screen, R.id.TM));
		assertEquals(0, MySingleton.getInstance().getBulbON());
		// switched back on, it shows the chosen duration and sends that one
		Phone.next(bulb, () -> screen.findViewById(R.id.BtnSleep).performClick());
		assertEquals("30 Mins", text(screen, R.id.TM));
		assertEquals(30, Phone.next(bulb, () -> screen.findViewById(R.id.BtnSleep).performClick())[9]);
	}

	@Test
	public void timersShowTheBulbsStringAndSwitchesSetThem() {
		connected(1);
		Bundle set = new Bundle();
		// Command 39 sets a timer on the bulb before any screen opens: 0x35 has slot 3 in its high
		// nibble, as StandInBulb reads timer frames, and 5 in the low one, at 13:05.
		set.putInt("TimerST", 0x35);
		set.putInt("TH", 13);
		set.putInt("TM", 5);
		Phone.send(39, set, bulb);
		// Frame 1 is that timer frame, taken before the screen opens so StandInBulb already holds
		// slot 3.
		Phone.frame(bulb, 1);
		// The app's own list is set to all zeros, so anything the screen shows for slot 3 has to
		// come from reading the bulb.
		MySingleton.getInstance().setTimerRaw(ZERO_TIMERS);
		TimerActivity screen = Phone.screen(TimerActivity.class, bulb.address).get();
		Phone.run(300);
		// Hour 13 shows on the 12-hour clock as 01 with PM, and slot 1's zero hour as 12:00.
		assertEquals("01:05", text(screen, R.id.txtTimer_3));
		assertEquals("PM", text(screen, R.id.txtAM_3));
		assertEquals("ON", text(screen, R.id.txtON_3));
		assertTrue(((Switch) screen.findViewById(R.id.swTimer_3)).isChecked());
		assertEquals("12:00", text(screen, R.id.txtTimer_1));

		byte[] frame = Phone.next(bulb, () -> ((Switch) screen.findViewById(R.id.swTimer_1)).setChecked(true));
		// Checking slot 1 writes 0x15: slot 1 in the high nibble and the same low 5 that slot 3
		// had when shown ON.
		assertEquals(0x15, frame[10]);
		// the bulb reports it back, and the list takes it
		Phone.run(300);
		// Command 46 reads the timers back; StandInBulb now holds 5 as slot 1's first byte, so
		// TimerRaw starts with 05 and its second character is '5'.
		Phone.send(46, new Bundle(), bulb);
		Phone.run(50);
		assertEquals('5', MySingleton.getInstance().getTimerRaw().charAt(1));
	}

	@Test
	public void timerSettingSendsOnlyAChange() {
		connected(1);
		MySingleton s = MySingleton.getInstance();
		s.setTimerRaw(ZERO_TIMERS);
		// Slot 2 is the one the setting screen edits.
		s.setTimerNo(2);
		TimerSettingActivity unchanged = Phone.screen(TimerSettingActivity.class, bulb.address).get();
		int n = bulb.frames.size();
		back(unchanged);
		Phone.run(100);
		// Back with nothing changed writes no frame.
		assertEquals(n, bulb.frames.size());

		TimerSettingActivity setting = Phone.screen(TimerSettingActivity.class, bulb.address).get();
		TimePicker picker = (TimePicker) setting.findViewById(R.id.TimerPicker);
		picker.setHour(7);
		picker.setMinute(30);
		setting.findViewById(R.id.Btn_Timer_ON).performClick();
		// After 7:30 and ON, back writes the timer frame, 0x25 for slot 2, the hour at [11] and
		// the minute at [12], and starts TimerActivity.
		byte[] frame = Phone.next(bulb, () -> back(setting));
		assertEquals(0x25, frame[10]);
		assertEquals(7, frame[11]);
		assertEquals(30, frame[12]);
		Intent list = shadowOf(setting).getNextStartedActivity();
		assertEquals(TimerActivity.class.getName(), list.getComponent().getClassName());
		// The list opened afterwards is expected to show slot 2 as 07:30 and ON.
		TimerActivity timers = Phone.screen(TimerActivity.class, bulb.address).get();
		assertEquals("07:30", text(timers, R.id.txtTimer_2));
		assertEquals("ON", text(timers, R.id.txtON_2));
	}

	@Test
	public void whiteModeBarsDialogsNightAndRgb() {
		connected(1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteModeActivity.class)
				.putExtra("address", new String[] { bulb.address });
		// Built directly with an address array in the intent instead of through Phone.screen.
		WhiteModeActivity screen = org.robolectric.Robolectric.buildActivity(WhiteModeActivity.class, intent).setup().get();
		SeekBar cct = (SeekBar) screen.findViewById(R.id.whiteCCTSeekBar);
		int n = bulb.frames.size();
		// CCT progress 5 writes two frames: first a command 13 frame with -128 at byte 13
		// (StandInBulb skips a colour frame whose bytes 9 and 13 are both -128), then command 14
		// with 7 at [8], progress + 2.
		byte[] frame = Phone.next(bulb, () -> cct.setProgress(5));
		assertEquals(13, bulb.frames.get(n)[6]);
		assertEquals(-128, bulb.frames.get(n)[13]);
		assertEquals(14, frame[6]);
		assertEquals(7, frame[8]);
		// Plus and minus move the sent value by one: 7 to 8, and brightness 5 to 4.
		assertEquals(8, Phone.next(bulb, () -> screen.findViewById(R.id.whiteCCTPlus).performClick())[8]);
		SeekBar bright = (SeekBar) screen.findViewById(R.id.whiteBightnessSeekBar);
		assertEquals(5, Phone.next(bulb, () -> bright.setProgress(3))[8]);
		assertEquals(4, Phone.next(bulb, () -> screen.findViewById(R.id.whiteBightnessMinus).performClick())[8]);

		n = bulb.frames.size();
		// Turn-on 7:30 and turn-off 22:15 give two frames, each with its hour at byte 16 and its
		// minute at byte 15.
		timerDialog(screen, R.id.whiteBtnTimer, "7", "30", "22", "15");
		Phone.frame(bulb, n + 2);
		assertEquals(7, bulb.frames.get(n)[16]);
		assertEquals(30, bulb.frames.get(n)[15]);
		assertEquals(22, bulb.frames.get(n + 1)[16]);
		assertEquals(15, bulb.frames.get(n + 1)[15]);
		n = bulb.frames.size();
		// Hour 25 is refused with a toast of the dialog's hint, and no frame is written, so n
		// still counts every frame.
		timerDialog(screen, R.id.whiteBtnTimer, "25", "0", "22", "15");
		assertEquals(screen.getString(R.string.white_dag_btn_positive_hint), ShadowToast.getTextOfLatestToast());
		assertEquals(n, bulb.frames.size());

		// The wake-up dialog takes only an hour and a minute; its frame, the first after n, has 2
		// at [8] and the hour at byte 16.
		timerDialog(screen, R.id.whiteBtnWakeUp, "6", "45");
		byte[] wake = Phone.frame(bulb, n + 1);
		assertEquals(2, wake[8]);
		assertEquals(6, wake[16]);
		// Night sends command 16 with length 3, the layout StandInBulb applies as its sleep
		// countdown.
		byte[] night = Phone.next(bulb, () -> screen.findViewById(R.id.whiteBtnNight).performClick());
		assertEquals(16, night[6]);
		assertEquals(3, night[7]);
		screen.findViewById(R.id.whiteTitleRGBBtn).performClick();
		assertEquals(RGBModeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void whiteModeOpenedBeforeTheHomeConnectsKeepsRunning() {
		// No Phone.home: Host.reset leaves no home client and no service, and the screen, opened
		// with the from extra set to 3, must still be running after 300 ms.
		Host.reset();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WhiteModeActivity.class)
				.putExtra("address", new String[] { bulb.address }).putExtra("from", 3);
		WhiteModeActivity screen = org.robolectric.Robolectric.buildActivity(WhiteModeActivity.class, intent).setup().get();
		Phone.idleFor(300);
		assertFalse(screen.isFinishing());
	}

	/**
	 * Opens the dialog behind button, fills its fields in order from values and confirms. Four
	 * values fill the turn-on and turn-off hour and minute fields; any other count fills the two
	 * wake-up fields, so fewer than two values throws.
	 */
	private void timerDialog(WhiteModeActivity screen, int button, String... values) {
		screen.findViewById(button).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		int[] ids = values.length == 4
				? new int[] { R.id.whiteDiagTurnOnET1, R.id.whiteDiagTurnOnET2, R.id.whiteDiagTurnOffET1, R.id.whiteDiagTurnOffET2 }
				: new int[] { R.id.whiteDiagWET1, R.id.whiteDiagWET2 };
		for (int i = 0; i < ids.length; i++) {
			((EditText) dialog.findViewById(ids[i])).setText(values[i]);
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 50 ms of looper time lets the frames from the confirmed dialog go out.
		Phone.run(50);
	}
}
