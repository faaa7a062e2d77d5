/*
 * Feeds SoundActivity a steady loudness through Robolectric's ShadowAudioRecord, checks the meter
 * image and the brightness frame sent to a StandInBulb, then that a paused screen stops listening.
 */
package com.Drasalix.LUX;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.Drasalix.LUX.stubs.StandInBulb;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SoundTest {

	@After
	public void quiet() {
		// Drops the source so it cannot reach later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void loudnessShowsItsLevelAndSendsItAsBrightness() {
		Phone.home();
		StandInBulb bulb = new StandInBulb("C4:BE:84:00:00:01");
		// An array, so the source keeps reading the level the test changes later.
		final short[] loud = { 20000 };
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean block) {
				Arrays.fill(data, offset, offset + size, loud[0]);
				return size;
			}
		});
		ActivityController<SoundActivity> sound = Phone.screen(SoundActivity.class, bulb.address);
		assertEquals(1, MySingleton.getInstance().getPartyMode());
		ImageView level = (ImageView) sound.get().findViewById(R.id.SenImg);
		// RMS 20000 of 32767 at the middle sensitivity is level 6
		Phone.waitFor(() -> shadowOf(level.getDrawable()).getCreatedFromResId() == R.drawable.sound_68);
		byte[] frame = Phone.frame(bulb, 1);
		assertEquals(12, frame[6]);
		// Command 12 carries level 6 as 6 + 2, as the other brightness frames add 2.
		assertEquals(6 + 2, frame[8]);
		// out of the front it stops listening: silence changes nothing
		sound.pause();
		loud[0] = 0;
		// 300 ms of silence after pausing leaves one frame and the same image.
		Phone.run(300);
		assertEquals(1, bulb.frames.size());
		assertEquals(R.drawable.sound_68, shadowOf(level.getDrawable()).getCreatedFromResId());
	}
}
