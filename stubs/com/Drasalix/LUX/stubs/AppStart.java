package com.Drasalix.LUX.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.Drasalix.LUX.LuxActivity;
import com.Drasalix.LUX.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * THE START (mvn -Pstart test): starts the app as its user does, through the manifest's launcher
 * intent, on the stand-in phone with two stand-in bulbs in range, lets the scan run, and prints
 * what the home screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	@Test
	public void start() {
		Host.phone();
		StandInBulb[] bulbs = { new StandInBulb("C4:BE:84:00:00:01"), new StandInBulb("C4:BE:84:00:00:02") };
		LuxActivity home = Host.launch().get();
		for (StandInBulb bulb : bulbs) {
			bulb.answerScans();
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		GridView grid = (GridView) home.findViewById(R.id.homeGridView);
		System.out.println("LUX home screen:");
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			View entry = grid.getAdapter().getView(i, null, grid);
			TextView name = (TextView) entry.findViewById(R.id.homeGridViewItemText);
			ImageView img = (ImageView) entry.findViewById(R.id.homeGridViewItemImg);
			int shown = shadowOf(img.getDrawable()).getCreatedFromResId();
			System.out.println("  " + name.getText() + (shown == R.drawable.light_hl || shown == R.drawable.light_group_hl
					? "  (connected)" : "  (not connected)"));
		}
	}
}
