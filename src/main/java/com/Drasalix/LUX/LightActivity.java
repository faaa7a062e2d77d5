/*
 * Shows a full-screen control page for the white light of the bulbs whose addresses arrive in the
 * starting Intent, and turns brightness and colour-temperature input into messages for a
 * BluetoothLeService Messenger taken from LuxActivity. onCreate binds the views, restores the
 * on/off state, level and temperature step kept in MySingleton, and then attaches the listeners.
 * Control changes run through UpdateK and sendUpdateLight. UpdateK maps the temperature step to
 * warm and cool percentages. sendUpdateLight scales those percentages by the brightness level,
 * sends MSG_CW_COLOR_CHANGE and saves the level and step back to MySingleton. PageLock enables or
 * disables the controls to match the on/off state, and the back key and the touch button move to
 * other screens, passing the addresses and state along.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.service.BluetoothLeService;

public class LightActivity extends Activity {
	private Resources res = null;
	private TextView LightHBtn = null, TLight = null, TWarm = null, // 白暖色表示
			TNatural = null, TCool = null, TK = null, TxtBrilbl = null,
			TxtKlbl = null;
	private ImageButton BtnIK = null, BtnDK = null;
	private SeekBar LightSeekBar = null, KSeekBar = null;
	private Messenger mBluetoothLeService;
	private String[] address;
	private int btnRGBValue = 0;
	/**
	 * When SendUpdate is 1, UpdateK goes on to send the new levels. PageLock sets it to 0, and it
	 * stays 0 until a temperature control or the on/off button sets it back.
	 */
	private int SendUpdate = 1, from = 1;
	private ImageButton Btn_SwTouch_S = null, Btn_ONOFFBtn = null;
	/**
	 * LightLv is the brightness percentage and CK is the temperature step (1 to 11). WarmLv and
	 * CoolLv are the channel percentages set by UpdateK, and Ccolor and Wcolor are the last scaled
	 * values sent. BulbON, CWlv and Lightlv mirror what MySingleton holds.
	 */
	private int LightLv = 70, WarmLv = 100, CoolLv = 100, Ccolor = 100,
			Wcolor = 100, BulbR = 255, BulbG = 255, BulbB = 255, CK = 6,
			LastLv = 0, FirstRun = 0, BulbON = 0, CWlv = 0, Lightlv = 0;
	/**
	 * PunLock enables or disables the controls through PageLock. CurrentState is the light flag
	 * that goes into every message and is passed to the next screen.
	 */
	private boolean PunLock = true, CurrentState = true;
	private SensorManager mSensorManager;
	private float[] mGravity;
	private float[] mMagnetic;
	private float angle_value;
	private Sensor mSensor = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_light);
		res = getResources();
		initView();
		LightHBtn.setText(""
				+ MySingleton.getInstance().getDeviceName());
		// Every message from this screen goes through this Messenger, so it must be set before any
		// control sends.
		mBluetoothLeService = LuxActivity.mBluetoothLeService;
		// The address list is copied here, and each message later carries its own copy of it.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		CurrentState = getIntent().getBooleanExtra("light", true);
		changeViewState(CurrentState);
		btnRGBValue = 0;
		// Opening this screen writes 0 to the stored M value for every address.
		updateMValue(0);
		BulbON = MySingleton.getInstance().getBulbON();
		CWlv = MySingleton.getInstance().getCWlv();
		Lightlv = MySingleton.getInstance().getLightlv();
		BulbR = MySingleton.getInstance().getR();
		BulbG = MySingleton.getInstance().getG();
		BulbB = MySingleton.getInstance().getB();

		// A stored off state locks the controls and shows the button image that switches the bulb
		// on.
		if (BulbON == 0) {
			PunLock = false;
			PageLock();

			Btn_ONOFFBtn.setImageResource(R.drawable.btn_on);
		}
		// A non-zero stored level means a level was saved earlier; the bar sits 5 below it. The seek
		// bar listeners are attached further down, so these setProgress calls send nothing.
		if (Lightlv != 0) {
			LightLv = Lightlv;
			CK = CWlv;
			LightSeekBar.setProgress(LightLv - 5);
			KSeekBar.setProgress(CK);
			FirstRun = 1;
			if (BulbON != 0) {
				// SendUpdate still holds its initial 1 here, so UpdateK sends the restored level
				// and temperature to the bulbs.
				UpdateK();
			}
		}
		LightSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// The bar runs 5 below the level: progress 0 gives level 5 (shown as MIN), and
				// progress 65 gives 70.
				LightLv = progress + 5;
				sendUpdateLight();
			}
		});
		KSeekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				CK = progress;
				// This is set back to 1 so that the change is sent even after PageLock has cleared
				// it.
				SendUpdate = 1;
				UpdateK();
			}
		});
		TWarm.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The three labels jump to the preset steps: 1 for warm, 6 for natural and 11 for
				// cool.
				CK = 1;
				// If the value changes, setProgress also fires the KSeekBar listener, which runs
				// UpdateK as well.
				KSeekBar.setProgress(CK);
				SendUpdate = 1;
				UpdateK();
			}
		});

		TNatural.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CK = 6;
				KSeekBar.setProgress(CK);
				SendUpdate = 1;
				UpdateK();
			}
		});

		TCool.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CK = 11;
				KSeekBar.setProgress(CK);
				SendUpdate = 1;
				UpdateK();
			}
		});
		BtnIK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The bounds keep CK inside the cases that UpdateK handles, 1 to 11.
				if (CK < 11) {
					CK++;
					KSeekBar.setProgress(CK);
					SendUpdate = 1;
					UpdateK();
				}
			}
		});
		BtnDK.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (CK > 1) {
					CK--;
					KSeekBar.setProgress(CK);
					SendUpdate = 1;
					UpdateK();
				}
			}
		});
		Btn_SwTouch_S.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Moves to the touch control screen with the same addresses and state and closes
				// this one.
				Intent intent = new Intent(LightActivity.this,
						LightTouchActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				startActivity(intent);

				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}
		});
		Btn_ONOFFBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (BulbON == 0) {
					// PunLock is set before PageLock, which reads it. When switching on, PageLock
					// runs UpdateK with SendUpdate at 0, so only the on/off message below is sent.
					PunLock = true;
					PageLock();
					CurrentState = true;
					BulbON = 1;
					MySingleton.getInstance().setBulbON(BulbON);
					Btn_ONOFFBtn.setImageResource(R.drawable.btn_off);
				} else {
					// CurrentState is updated before sendMessage, which puts it into the bundle as
					// the light flag the service receives.
					CurrentState = false;
					PunLock = false;
					PageLock();
					BulbON = 0;
					MySingleton.getInstance().setBulbON(BulbON);
					Btn_ONOFFBtn.setImageResource(R.drawable.btn_on);
				}
				// The on/off message carries progress 0 and the last Ccolor and Wcolor values
				// computed by sendUpdateLight.
				Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
				changeViewState(CurrentState);
				sendMessage(msg, 0, Ccolor, Wcolor);
				// Switching on re-sends a saved level, as opening the screen with the bulb on does.
				if (CurrentState && Lightlv != 0) {
					SendUpdate = 1;
					UpdateK();
				}
			}
		});		
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		// The fade transition is applied whenever this screen pauses, including when it leaves for
		// another screen.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}

	/**
	 * The Ccolor and Wcolor parameters hide the fields of the same names. The RGB values come from
	 * the fields loaded from MySingleton in onCreate. A RemoteException is only printed, so that
	 * message is dropped.
	 */
	private void sendMessage(Message msg, int progress, int Ccolor, int Wcolor) {
		try {
			Bundle bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("progress", progress);
			bb.putInt("ccolor", Ccolor);
			bb.putInt("wcolor", Wcolor);
			bb.putInt("RGBr", BulbR);
			bb.putInt("RGBg", BulbG);
			bb.putInt("RGBb", BulbB);
			bb.putBoolean("light", CurrentState);
			msg.setData(bb);
			mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void updateMValue(int mValue) {
		for (int i = 0; i < address.length; i++) {
			DatabaseHelper.getInstance(this).updateLightMValue(address[i],
					mValue);
		}
	}

	private int getMValue(String address) {
		int mValue = DatabaseHelper.getInstance(this).searchLightMValue(
				address);
		// A stored value of 0 or below is returned as 1.
		if (mValue <= 0) {
			mValue = 1;
		}
		return mValue;
	}

	public void changeViewState(boolean isEnable) {
		LightHBtn.setEnabled(isEnable);
		TLight.setEnabled(isEnable);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MenuActivity with the addresses and state and finishes this screen, and the
		// key is still passed on to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(LightActivity.this, MenuActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("light", CurrentState);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	private void sendWhiteReset() {
		// The reset message carries only the address list, with no level or colour values.
		Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_RESET);
		Bundle bb = new Bundle();
		bb.putStringArray("address", address.clone());
		msg.setData(bb);
		try {
			mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

	}

	private void sendUpdateLight() {
		// Levels from 6 to 90 scale both channels. Anything above 90 uses full strength, and 5 or
		// below uses 5 percent. The division is integer, so the fraction is dropped before
		// Math.round: CoolLv 20 at level 33 gives 660 / 100 = 6.
		if (LightLv <= 90 && LightLv > 5) {
			TLight.setText("" + LightLv);
			Ccolor = Math.round(CoolLv * (LightLv) / 100);
			Wcolor = Math.round(WarmLv * (LightLv) / 100);
			Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
			sendMessage(msg, 0, Ccolor, Wcolor);

		} else if (LightLv > 90) {
			TLight.setText("MAX");
			Ccolor = Math.round(CoolLv * (100) / 100);
			Wcolor = Math.round(WarmLv * (100) / 100);
			Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
			sendMessage(msg, 0, Ccolor, Wcolor);
		} else {
			TLight.setText("MIN");
			Ccolor = Math.round(CoolLv * (5) / 100);
			Wcolor = Math.round(WarmLv * (5) / 100);
			Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
			sendMessage(msg, 0, Ccolor, Wcolor);
		}

		// Saving the level and step lets onCreate and PageLock restore them later.
		MySingleton.getInstance().setLightlv(LightLv);
		MySingleton.getInstance().setCWlv(CK);
	}

	// Maps the colour temperature step (1..11) to warm/cool channel levels
	private void UpdateK() {
		// Each step adds 300K from 3000K. Up to step 6, warm stays at 100 while cool rises by 20
		// per step from 0. After step 6, cool stays at 100 and warm drops by 20. Steps 1 to 3
		// highlight the Warm label, 4 to 7 the Natural label and 8 to 11 the Cool label.
		switch (CK) {
		case 1: {
			TK.setText("3000K");
			WarmLv = 100;
			CoolLv = 0;
			TWarm.setTextColor(0xFFFF_9600);
			TNatural.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 2: {
			TK.setText("3300K");
			WarmLv = 100;
			CoolLv = 20;
			TWarm.setTextColor(0xFFFF_9600);
			TNatural.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 3: {
			TK.setText("3600K");
			WarmLv = 100;
			CoolLv = 40;
			TWarm.setTextColor(0xFFFF_9600);
			TNatural.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 4: {
			TK.setText("3900K");
			WarmLv = 100;
			CoolLv = 60;
			TNatural.setTextColor(0xFF3F_ACC3);
			TWarm.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 5: {
			TK.setText("4200K");
			WarmLv = 100;
			CoolLv = 80;
			TNatural.setTextColor(0xFF3F_ACC3);
			TWarm.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 6: {
			TK.setText("4500K");
			WarmLv = 100;
			CoolLv = 100;
			TNatural.setTextColor(0xFF3F_ACC3);
			TWarm.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 7: {
			TK.setText("4800K");
			WarmLv = 80;
			CoolLv = 100;
			TNatural.setTextColor(0xFF3F_ACC3);
			TWarm.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		}
			break;
		case 8: {
			TK.setText("5100K");
			WarmLv = 60;
			CoolLv = 100;
			TCool.setTextColor(0xFF76_AAFF);
			TWarm.setTextColor(0xFF40_4040);
			TNatural.setTextColor(0xFF40_4040);
		}
			break;
		case 9: {
			TK.setText("5400K");
			WarmLv = 40;
			CoolLv = 100;
			TCool.setTextColor(0xFF76_AAFF);
			TWarm.setTextColor(0xFF40_4040);
			TNatural.setTextColor(0xFF40_4040);
		}
			break;
		case 10: {
			TK.setText("5700K");
			WarmLv = 20;
			CoolLv = 100;
			TCool.setTextColor(0xFF76_AAFF);
			TWarm.setTextColor(0xFF40_4040);
			TNatural.setTextColor(0xFF40_4040);
		}
			break;
		case 11: {
			TK.setText("6000K");
			WarmLv = 0;
			CoolLv = 100;
			TCool.setTextColor(0xFF76_AAFF);
			TWarm.setTextColor(0xFF40_4040);
			TNatural.setTextColor(0xFF40_4040);
		}
			break;
		default:
			// A step outside 1 to 11 changes nothing and sends nothing.
			return;
		}
		// The channel percentages are sent only when a caller has armed SendUpdate. Otherwise only
		// the labels change.
		if (SendUpdate == 1) {
			sendUpdateLight();
		}
	}

	/**
	 * The controls follow PunLock. When locked, the level reads OFF and all three temperature
	 * labels turn grey.
	 */
	private void PageLock() {
		LightSeekBar.setEnabled(PunLock);
		KSeekBar.setEnabled(PunLock);
		BtnIK.setEnabled(PunLock);
		BtnDK.setEnabled(PunLock);
		TCool.setEnabled(PunLock);
		TNatural.setEnabled(PunLock);
		TWarm.setEnabled(PunLock);
		if (!PunLock) {
			TLight.setText("OFF");
			TLight.setTextColor(0xFFA8_A8A8);
			TWarm.setTextColor(0xFF40_4040);
			TNatural.setTextColor(0xFF40_4040);
			TCool.setTextColor(0xFF40_4040);
		} else {
			// The level is read again from MySingleton, because it may have changed since
			// onCreate.
			Lightlv = MySingleton.getInstance().getLightlv();
			if (Lightlv != 0) {
				// Stored levels from 6 to 90 are shown as a number, 5 or less as MIN, and anything
				// higher as MAX, as sendUpdateLight shows them.
				if (Lightlv > 5 && Lightlv <= 90) {
					TLight.setText("" + Lightlv);
				} else if (Lightlv <= 5) {
					TLight.setText("MIN");
				} else {
					TLight.setText("MAX");
				}
			} else {
				// A stored level of 0 means none was saved, so the label shows LUX instead of a
				// number.
				TLight.setText("LUX");
			}
			TLight.setTextColor(0xFF40_4040);
			// UpdateK then restores the temperature labels and highlight without sending anything
			// to the bulbs.
			SendUpdate = 0;
			UpdateK();
		}
	}
	
	/**
	 * This must run right after setContentView, because every other method reads these view
	 * fields. Each call to createFromAsset loads its own Typeface.
	 */
	private void initView() {
		LightHBtn = ((TextView) findViewById(R.id.LightHBtn));
		LightHBtn.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TLight = ((TextView) findViewById(R.id.TLight));
		TLight.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Gota Light.otf"));
		TWarm = ((TextView) findViewById(R.id.TWarm));
		TWarm.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TNatural = ((TextView) findViewById(R.id.TNatural));
		TNatural.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TCool = ((TextView) findViewById(R.id.TCool));
		TCool.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TxtBrilbl = ((TextView) findViewById(R.id.TxtBrilbl));
		TxtBrilbl.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TxtBrilbl.setTextColor(0xFF9E_9E9E);
		TxtKlbl = ((TextView) findViewById(R.id.TxtKlbl));
		TxtKlbl.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/WalkwayExpandBold.ttf"));
		TxtKlbl.setTextColor(0xFF9E_9E9E);
		TK = ((TextView) findViewById(R.id.TK));
		TK.setTypeface(Typeface.createFromAsset(getAssets(),
				"fonts/Gota Light.otf"));
		BtnIK = ((ImageButton) findViewById(R.id.BtnIK));
		BtnDK = ((ImageButton) findViewById(R.id.BtnDK));
		LightSeekBar = ((SeekBar) findViewById(R.id.LightBightnessSeekBar));
		KSeekBar = ((SeekBar) findViewById(R.id.KSeekBar));
		Btn_SwTouch_S = ((ImageButton) findViewById(R.id.Btn_SwLightTouch_S));
		Btn_ONOFFBtn = ((ImageButton) findViewById(R.id.Btn_ONOFFBtn));
	}
	
	/**
	 * On connect, mBluetoothLeService is replaced with a Messenger wrapping the service binder,
	 * and on disconnect it is set to null.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			mBluetoothLeService = new Messenger(service);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};	
}
