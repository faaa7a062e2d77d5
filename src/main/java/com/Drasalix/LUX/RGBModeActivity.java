/*
 * Drives a screen for choosing an RGB colour and brightness for a set of lights and sends each
 * change as a Message to a Bluetooth LE service Messenger. onCreate restores brightness, colour
 * and on/off state from MySingleton, applies the control lock and takes the Messenger from
 * LuxActivity. Seek bar and colour picker changes go through UpdateBri, which scales the colour
 * and sends it. The on/off button toggles the lock and sends an on/off message. Navigation to the
 * menu or touch mode passes the address array and light state on.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.service.BluetoothLeService;

public class RGBModeActivity extends Activity {

	private Resources res = null;

	private TextView RGBHBtn = null;
	private TextView RGBBr = null;

	private ColorPickerView picker = null;

	private SeekBar rgbBightnessSeekBar = null;

	private TextView TRGB = null;

	private ImageButton Btn_SwTouch_S = null;
	private ImageButton Btn_RGBONOFFBtn = null;

	private int btnRGBValue = 0;

	/**
	 * Light addresses from the launching intent; every outgoing bundle carries a copy, and
	 * updateMValue writes one database row per entry.
	 */
	private String[] address;

	private Messenger mBluetoothLeService;
	private int CurColor = 0;
	/**
	 * Brightness percent used to scale the colour; the seek bar sets it to progress plus 5.
	 */
	private int BriRGB = 100;
	private int RGBr = 255;
	private int RGBg = 255;
	private int RGBb = 255;
	/**
	 * 0 means off and 1 means on; the on/off button flips between them and mirrors the value into
	 * MySingleton.
	 */
	private int BulbON = 0;
	private int BulbC = 0;
	private int BulbW = 0;
	/**
	 * When false, PageLock shows "OFF" and disables the seek bar and picker.
	 */
	private boolean PunLock = true;

	private boolean CurrentState = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu is relaunched with the current addresses and light state, and the key event
		// still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent MenuIntent = new Intent(RGBModeActivity.this, MenuActivity.class);
			MenuIntent.putExtra("address", address);
			MenuIntent.putExtra("light", CurrentState);
			startActivity(MenuIntent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_rgb_mode);
		res = getResources();

		initView();
		RGBHBtn.setText("" + MySingleton.getInstance().getDeviceName());

		// Values come from the singleton so this screen resumes the settings other screens left
		// behind.
		BriRGB = MySingleton.getInstance().getRGBlv();

		BulbC = MySingleton.getInstance().getBulbC();
		BulbW = MySingleton.getInstance().getBulbW();
		RGBr = MySingleton.getInstance().getR();
		RGBg = MySingleton.getInstance().getG();
		RGBb = MySingleton.getInstance().getB();
		BulbON = MySingleton.getInstance().getBulbON();
		// With the bulb off the controls are locked, and a stored brightness of 0 is reset to 100
		// so the next switch-on does not start dark.
		if (BulbON == 0) {
			PunLock = false;
			if (BriRGB == 0) {
				BriRGB = 100;
				MySingleton.getInstance().setRGBlv(BriRGB);
			}
			Btn_RGBONOFFBtn.setImageResource(R.drawable.btn_on);

		}

		// Must follow initView, since PageLock writes to TRGB, the seek bar and the picker.
		PageLock();

		mBluetoothLeService = LuxActivity.mBluetoothLeService;

		// The intent must carry an "address" array; the extra is cast to String[] and copied.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		// The listener is not attached yet, so this setProgress sends no colour message.
		rgbBightnessSeekBar.setProgress(BriRGB);
		CurrentState = getIntent().getBooleanExtra("light", true);
		changeViewState(CurrentState);

		// Clears the stored M value of every address to 0.
		btnRGBValue = 0;
		updateMValue(0);

		Message msgintB = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
		RGBintB(msgintB, 9);
		BulbON = MySingleton.getInstance().getBulbON();

		rgbBightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// For example, progress 50 gives BriRGB 55 and the label "55".
				BriRGB = progress + 5;
				UpdateBri();

			}
		});

		picker.setColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// Unpacks a packed colour int, ignoring alpha: 0xFF3366CC gives r 51, g 102, b
				// 204.
				RGBr = (color & 0xff0000) >> 16;
				RGBg = (color & 0x00ff00) >> 8;
				RGBb = (color & 0x0000ff);
				UpdateBri();
			}
		});

		Btn_SwTouch_S.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent TouchModeIntent = new Intent(RGBModeActivity.this, RGBModeTouchActivity.class);
				TouchModeIntent.putExtra("address", address);
				TouchModeIntent.putExtra("light", CurrentState);
				startActivity(TouchModeIntent);
				RGBModeActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		});

		Btn_RGBONOFFBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (BulbON == 0) {
					PunLock = true;
					PageLock();

					CurrentState = true;
					BulbON = 1;
					MySingleton.getInstance().setBulbON(BulbON);
					Btn_RGBONOFFBtn.setImageResource(R.drawable.btn_off);

				} else {

					CurrentState = false;
					PunLock = false;
					PageLock();
					BulbON = 0;
					MySingleton.getInstance().setBulbON(BulbON);
					Btn_RGBONOFFBtn.setImageResource(R.drawable.btn_on);
				}
				// Sent after the state change, so the bundle's "light" key carries the new
				// CurrentState; colour is sent unscaled with progress 0.
				Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
				changeViewState(CurrentState);
				sendMessage(msg, 0,  RGBr,  RGBg,  RGBb,BulbC,BulbW);

			}

		});

	}

	public void changeViewState(boolean isEnable) {
	}

	@Override
	protected void onPause() {
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void sendMessage(Message msg, int lux, int R, int G, int B,int C, int W) {
		try {

			// Every message type except MSG_RGB_ADD_DEC resets the stored M value of each address
			// and btnRGBValue to 0.
			if (msg.what != BluetoothLeService.MSG_RGB_ADD_DEC) {
				updateMValue(0);
				btnRGBValue = 0;
			}

			Bundle bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("progress", lux);
			bb.putInt("RGBr", R);
			bb.putInt("RGBg", G);
			bb.putInt("RGBb", B);
			bb.putInt("WhiteC", C);
			bb.putInt("WhiteW", W);
			bb.putBoolean("light", CurrentState);
			msg.setData(bb);

			// Only RemoteException is caught and printed; the message is otherwise dropped.
			mBluetoothLeService.send(msg);
			System.out.println("WhiteC "+C+ "WhiteW "+W );
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void updateMValue(int mValue) {
		for (int i = 0; i < address.length; i++) {
			DatabaseHelper.getInstance(this).updateLightMValue(address[i], mValue);
		}
	}

	// Reads the stored M value of a light; falls back to 1 when none is set
	private int getMValue(String address) {
		int mValue = DatabaseHelper.getInstance(this).searchLightMValue(address);
		if (mValue <= 0) {
			mValue = 1;
		}
		return mValue;
	}

	private void UpdateBri() {

		// Integer scaling truncates: with RGBr 255 and BriRGB 55, 255 * 55 / 100 = 140.
		int BRGBr = RGBr * BriRGB / 100;
		int BRGBg = RGBg * BriRGB / 100;
		int BRGBb = RGBb * BriRGB / 100;

		Message msg = Message.obtain(null, BluetoothLeService.MSG_RGB_COLOR_CHANGE);
		sendMessage(msg, 0, BRGBr, BRGBg, BRGBb,BulbC,BulbW);
		// Above 99 shows "MAX", 5 or below "MIN", anything between the number itself.
		if (BriRGB > 99) {
			TRGB.setText("MAX");
		} else if (BriRGB <= 5) {
			TRGB.setText("MIN");
		} else {
			TRGB.setText("" + BriRGB);
		}
		// The unscaled percent is stored, not the scaled channel values.
		MySingleton.getInstance().setRGBlv(BriRGB);
	}

	private void PageLock() {
		if (PunLock == false) {
			TRGB.setText("OFF");
			TRGB.setTextColor(0xffa8a8a8);
			MySingleton.getInstance().setPickerLock(0);

		} else {

			// Unlocking reloads brightness from the singleton; a stored 0 shows "LUX" and becomes
			// 100 locally without being written back.
			BriRGB = MySingleton.getInstance().getRGBlv();
			MySingleton.getInstance().setPickerLock(1);
			if (BriRGB == 0) {

				TRGB.setText("LUX");
				BriRGB = 100;
			} else {

				if (BriRGB > 5 && BriRGB <= 99) {
					TRGB.setText("" + BriRGB);
				} else if (BriRGB <= 5) {
					TRGB.setText("MIN");
				} else {
					TRGB.setText("MAX");
				}
			}
			TRGB.setTextColor(0xff404040);

		}

		// Both controls follow the lock flag in either branch.
		rgbBightnessSeekBar.setEnabled(PunLock);
		picker.setEnabled(PunLock);

	}

	/**
	 * Binds views and fonts; must run before any method that touches TRGB, the seek bar, the
	 * picker or the buttons.
	 */
	private void initView() {
		RGBHBtn = (TextView) findViewById(R.id.RGBHBtn);
		RGBHBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		RGBBr = (TextView) findViewById(R.id.RGBBr);

		rgbBightnessSeekBar = (SeekBar) findViewById(R.id.rgbBightnessSeekBar);
		picker = (ColorPickerView) findViewById(R.id.picker);
		RGBBr = (TextView) findViewById(R.id.RGBBr);
		RGBBr.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		RGBBr.setTextColor(0xff9e9e9e);

		TRGB = (TextView) findViewById(R.id.TRGB);
		TRGB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gota Light.otf"));

		Btn_RGBONOFFBtn = (ImageButton) findViewById(R.id.Btn_RGBONOFFBtn);
		Btn_SwTouch_S = (ImageButton) findViewById(R.id.Btn_SwRGBTouch_S);
	}

	/**
	 * Replaces the Messenger when a service connects and clears it on disconnect.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			mBluetoothLeService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	// Sends a brightness-only message to the service
	private void RGBintB(Message msgBri, int Bri) {

		try {
			// Carries only address, progress and light state, with no colour or white values.
			Bundle bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("progress", Bri);
			bb.putBoolean("light", CurrentState);
			msgBri.setData(bb);

			mBluetoothLeService.send(msgBri);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
}
