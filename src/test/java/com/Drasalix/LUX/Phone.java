/*
 * Starts the app through Host and moves Robolectric's main looper, so messages, timers and service
 * replies run in order. Most waits combine two conditions: the StandInBulb's frame count, and the
 * service's CurrentMsg being -1, which these helpers treat as the service being idle. home must
 * run first in every test, because it sets the static service that run, frame, next and connect
 * read.
 */
package com.Drasalix.LUX;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;
import com.Drasalix.LUX.stubs.Host;
import com.Drasalix.LUX.stubs.StandInBulb;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helper: the app started on the stand-in phone, as its user starts it. */
final class Phone {
	private Phone() {
	}

	/**
	 * Null until home runs, so the helpers that read it fail with a NullPointerException before
	 * then.
	 */
	static ServiceController<BluetoothLeService> service;

	/** LuxActivity from the launcher intent, with its service bound. */
	static ActivityController<LuxActivity> home() {
		service = Host.phone();
		ActivityController<LuxActivity> home = Host.launch();
		// Idling lets the binding and the first posted work finish before the caller touches the
		// activity.
		idle();
		return home;
	}

	static void idle() {
		// Runs the tasks already due on the main looper without moving its clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		// Moves the looper clock forward and runs everything that falls due, so delayed posts fire
		// at once in real time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the clock run for millis, in small steps, so that the service's threads keep up. */
	static void run(long millis) {
		// 10 ms steps: run(100) makes ten steps, and each step waits up to 100 ms of real time for
		// the service.
		for (long t = 0; t < millis; t += 10) {
			idleFor(10);
			long end = System.currentTimeMillis() + 100;
			// Gives up after the real-time limit, so a service that stays busy does not hang the
			// test.
			while (service.get().CurrentMsg != -1 && System.currentTimeMillis() < end) {
				Thread.yield();
			}
		}
	}

	/** The screen cls started for the given addresses, as the menu and the home screen start it. */
	static <T extends android.app.Activity> ActivityController<T> screen(Class<T> cls, String... addresses) {
		// The addresses go in as a String[] extra, the form SoundActivity casts back to.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("address", addresses);
		// setup takes the activity through create, start and resume.
		return Robolectric.buildActivity(cls, intent).setup();
	}

	/** Runs the main looper until the condition holds (the service works on plain threads too). */
	static void waitFor(BooleanSupplier done) {
		// Ten seconds of real time before the wait fails.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle();
			try {
				// The short sleep lets the service's threads run between looper passes.
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Sends a message to the bound service as the screens do, and waits until the service is free. */
	static void send(int what, Bundle data, StandInBulb... bulbs) {
		String[] addresses = new String[bulbs.length];
		for (int i = 0; i < bulbs.length; i++) {
			addresses[i] = bulbs[i].address;
		}
		// Writes the address array into the caller's bundle, replacing any earlier value.
		data.putStringArray("address", addresses);
		Message msg = Message.obtain(null, what);
		msg.setData(data);
		try {
			LuxActivity.mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			throw new AssertionError(e);
		}
		idle();
	}

	/** Sends the CW colour (36) as the light screens do, and waits for the bulb's first frame. */
	static void sendCw(StandInBulb bulb, int c, int w, int r, int g, int b) {
		Bundle cw = new Bundle();
		cw.putInt("ccolor", c);
		cw.putInt("wcolor", w);
		cw.putInt("RGBr", r);
		cw.putInt("RGBg", g);
		cw.putInt("RGBb", b);
		send(36, cw, bulb);
		frame(bulb, 1);
	}

	/** Waits for the bulb's frame count to reach n, and returns the last frame. */
	static byte[] frame(StandInBulb bulb, int n) {
		// n counts from 1: frame(bulb, 2) waits for at least two frames and returns the second,
		// even if more have arrived.
		waitFor(() -> bulb.frames.size() >= n && service.get().CurrentMsg == -1);
		return bulb.frames.get(n - 1);
	}

	/** Runs the action, lets the screen and the service settle, and returns the bulb's last frame. */
	static byte[] next(StandInBulb bulb, Runnable action) {
		// Counted before the action so the wait is for one new frame. The newest frame is
		// returned, which can be later than frame n+1.
		int n = bulb.frames.size();
		action.run();
		run(50);
		frame(bulb, n + 1);
		return bulb.frames.get(bulb.frames.size() - 1);
	}

	/** Connects the bulb through the service, as a first read does. */
	static void connect(StandInBulb bulb) {
		send(47, new Bundle(), bulb);
		// Done once the service lists the address in addressList and has no message in progress.
		waitFor(() -> BluetoothLeService.addressList.contains(bulb.address) && service.get().CurrentMsg == -1);
	}

	static String name(GridView grid, int i) {
		// Builds a fresh cell for position i through the adapter instead of reading on-screen
		// children, so no layout pass is needed.
		return ((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.homeGridViewItemText))
				.getText().toString();
	}

	static int image(GridView grid, int i) {
		ImageView img = (ImageView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.homeGridViewItemImg);
		// Returns the drawable's resource id, so tests can compare against R.drawable values.
		return shadowOf(img.getDrawable()).getCreatedFromResId();
	}
}
