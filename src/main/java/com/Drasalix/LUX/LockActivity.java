/*
 * Full-screen, untitled screen that shows the device name held in the shared singleton and does
 * nothing else; Back finishes it.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * Shown by MenuActivity when the bulb's lock text is not the app's pass. It only tells that the
 * bulb is locked; Back closes it.
 */
public class LockActivity extends Activity {
	private TextView lockHomeBtn = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.actvity_lock);
		// initView must run before setText, because it is what finds lockHomeBtn; until then the
		// field is null.
		initView();
		lockHomeBtn.setText("" + MySingleton.getInstance().getDeviceName());
	}

	@Override
	protected void onPause() {
		// Sets the fade animation for the transition that pauses this screen, before the
		// superclass call.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back finishes explicitly and still passes the key on to the default handling; other keys
		// only get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void initView() {
		lockHomeBtn = (TextView) findViewById(R.id.lockHomeBtn);
		lockHomeBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
	}
}
