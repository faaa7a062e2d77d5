/*
 * Lets the user pick a bulb colour on a colour picker, set its brightness by holding a touch
 * button and tilting the phone, and toggle the bulb with a shake. Colour, brightness level, on/off
 * flag and picker lock are kept in MySingleton, so other screens see the same values. Changes go
 * out as Messages to the Bluetooth LE service Messenger taken from LuxActivity, each carrying the
 * target addresses. onCreate loads state and wires the listeners, onResume and onPause register
 * and unregister the accelerometer that drives onSensorChanged, and the back key or switch button
 * hand the addresses and light state to another activity.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Drasalix.LUX.data.DatabaseHelper;
import com.Drasalix.LUX.service.BluetoothLeService;

public class RGBModeTouchActivity extends Activity implements SensorEventListener
{

	private  Resources res = null;
	private  TextView RGBHBtn = null;
	private  ColorPickerView picker = null;
	private  TextView TRGB = null;
	private  ImageButton Btn_SwRGB_S = null;
	private  ImageButton Btn_RGBTouchBtn = null;


	/**
	 * Reset to 0 in onCreate and by sendMessage for any message other than MSG_RGB_ADD_DEC.
	 */
	private  int btnRGBValue = 0;
	private  int CurColor=0;
	/**
	 * Brightness percent; UpdateBri clamps it to 5..100 and uses it to scale each colour
	 * component.
	 */
	private  int BriRGB= 100;
	private  int RGBr = 255;
	private  int RGBg = 255;
	private  int RGBb = 255;
	/**
	 * 0 means off and 1 means on, mirrored into MySingleton after each toggle.
	 */
	private  int BulbON=0;
	private  int BulbC=0;
	private  int BulbW=0;
	
	/**
	 * True while the bulb is on: the picker is enabled and the level is shown; false shows OFF and
	 * disables the picker.
	 */
	private boolean PunLock = true;
	    /**
	     * 1 means tilt control is active, 0 means the button was released, -1 means waiting for
	     * the 200 ms delay after a touch switched the bulb on.
	     */
	    private int FTouch = 0;
	
	/**
	 * Separate timestamps: lastUpdate paces shake detection, LlastUpdate measures time between
	 * tilt samples.
	 */
	private long lastUpdate = 0;
	private long LlastUpdate = 0;
	private float x = 0, y = 0 ,z = 0;
	private float last_x = 0 ,last_y = 0, last_z = 0;
	private static final int HAND_THRESHOLD = 60;
	private static final int SHAKE_THRESHOLD = 1500;
	
	 /**
	  * Set to 1 after a shake toggles the bulb, so the next detected shake only clears it instead
	  * of toggling again.
	  */
	 private int RunX = 0;
	 /**
	  * Records whether z was below zero when tilt control began, so tilting sets brightness only
	  * while the phone keeps that side up.
	  */
	 private int SideZ = 0;
	

	private SensorManager mSensorManager;
	private Sensor mSensor = null;

	private Messenger mBluetoothLeService;
	private String[] address;
    private boolean CurrentState = true;


	/**
	 * Back returns to MenuActivity with the same addresses and light state, then finishes this
	 * screen; the key still goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {	
			Intent intent = new Intent(this, MenuActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("light", CurrentState);

			startActivity(intent);
			finish();
		}	
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		         WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_rgb_touch_mode);

        MySingleton.getInstance().setPartyMode(0);
		res = getResources();
        mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		initView();

		RGBHBtn.setText(""+MySingleton.getInstance().getDeviceName());

		BriRGB = MySingleton.getInstance().getRGBlv();
		BulbON = MySingleton.getInstance().getBulbON();
		BulbC = MySingleton.getInstance().getBulbC();
		BulbW = MySingleton.getInstance().getBulbW();

		RGBr = MySingleton.getInstance().getR();
		RGBg = MySingleton.getInstance().getG();
		RGBb = MySingleton.getInstance().getB();
		// An all-zero stored colour is replaced by white, since scaling black by any brightness
		// would still send black.
		if ((RGBr==0)&&(RGBg==0)&&(RGBb==0)){
			RGBr = 255;
			MySingleton.getInstance().setR(RGBr);
			RGBg = 255;
			MySingleton.getInstance().setG(RGBg);
			RGBb = 255;
			MySingleton.getInstance().setB(RGBb);
		}

		// With the bulb off the picker stays locked, and a stored level of 0 becomes 100 so the
		// next switch-on is not dark.
		if (BulbON==0){
			PunLock = false;
			if (BriRGB==0){
				BriRGB=100;
				MySingleton.getInstance().setRGBlv(BriRGB);
			}
			TRGB.setText("OFF");
		}
    	PageLock();
        mBluetoothLeService=LuxActivity.mBluetoothLeService;
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		CurrentState = getIntent().getBooleanExtra("light",true);
		changeViewState(CurrentState);
		btnRGBValue=0;
		// Writes 0 as the stored value for every address before the first colour is sent.
		updateMValue(0);
    	UpdateBri();
		Message msgintB = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
		RGBintB(msgintB,9);
		BulbON = MySingleton.getInstance().getBulbON();
		picker.setColorChangedListener(new ColorPickerView.OnColorChangedListener() {
			@Override
			public void onColorChanged(int color) {
				// Unpacks the ARGB int, e.g. 0xFF3366CC gives r 51, g 102, b 204.
				RGBr = (color & 0x00ff0000)>>16;
				RGBg = (color & 0x0000ff00)>>8;
				RGBb = (color & 0x000000ff);
				UpdateBri();
			}
		});	
		Btn_RGBTouchBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction()==MotionEvent.ACTION_DOWN){
				BulbON = MySingleton.getInstance().getBulbON();
				if (BulbON==0){
				Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
				    CurrentState = true;
    				changeViewState(CurrentState);
					// Switches on with the unscaled colour; the brightness level is shown
					// afterwards from BriRGB.
					sendMessage(msg,0,RGBr,RGBg,RGBb,BulbC,BulbW);
					BulbON = 1;
					MySingleton.getInstance().setBulbON(BulbON);
					PunLock = true;
					PageLock();
		    		if (BriRGB<=5){
		    			TRGB.setText("MIN");
		    		}else{
		    			TRGB.setText(""+BriRGB);
		    		}
		    		TRGB.setTextColor(0xff404040);	
			      // When the touch switches the bulb on, tilt control starts only after 200 ms, and
			      // only if the button is still held then (-1 until a release sets 0). If the bulb
			      // is already on, it starts at once.
			      FTouch = -1;
			      Handler handler2 = new Handler();
				  handler2.postDelayed(new Runnable(){
						public void run(){
						   if (FTouch < 0) FTouch = 1;	
							if (z < 0){
						    SideZ = 1;
							}else{
							SideZ = 0;
							}
						}
				  },200);	
				 }else{
					// Bulb already on, so tilt control starts at once, taking the side from the
					// last sampled z.
					FTouch = 1;	
						if (z < 0){
						    SideZ = 1;
							}else{
							SideZ = 0;
							}
				 }
				}else if (event.getAction()==MotionEvent.ACTION_UP){
				FTouch = 0;	
				}
				// Returning false leaves the event unconsumed, so the button still gets its normal
				// touch handling.
				return false;
			}

		});	
		Btn_SwRGB_S.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Saves the current colour before RGBModeActivity opens, so that screen starts
				// with it.
				MySingleton.getInstance().setR(RGBr);
				MySingleton.getInstance().setG(RGBg);
				MySingleton.getInstance().setB(RGBb);
				Intent intent = new Intent(RGBModeTouchActivity.this, RGBModeActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				startActivity(intent);
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				finish();
				}
		});	
	}


	@Override
	protected void onPause() {
		// Stops accelerometer updates while paused; onResume registers again.
		mSensorManager.unregisterListener(this);
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	    mSensorManager.registerListener(this,mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
	}
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy){
	}
    @Override
    public void onSensorChanged(SensorEvent event) {

		// Only the accelerometer is registered; the magnetic field case reaches the same block but
		// the inner type check skips it.
		switch(event.sensor.getType()) {
		case Sensor.TYPE_MAGNETIC_FIELD:
		case Sensor.TYPE_ACCELEROMETER:

			float[] values = event.values;		
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// While the touch button is held, tilting the phone sets the brightness
				if (FTouch>0){
			  long LcurTime = System.currentTimeMillis();
              long diffTime = (LcurTime - LlastUpdate);
			  LlastUpdate = LcurTime;
			  x = values[0];
		      y = values[1];
			  z = values[2];
			  System.out.println(" Movement X: "+x+" Y: "+y+" Z: "+z);
			  // Change in y per millisecond times 10000, e.g. y moving from 5.0 to 5.2 in 20 ms
			  // gives 0.2/20*10000 = 100, above HAND_THRESHOLD.
			  float speed = Math.abs(y-last_y)/ diffTime * 10000;
			  System.out.println(" Stay Hand Speed "+speed);
					// y times ten, e.g. y 4.56 gives 46; UpdateBri turns values above 99 into MAX
					// and 5 or less, including negatives, into MIN.
					int LightRound=Math.round(values[1]*10);
 					if (speed > HAND_THRESHOLD){
					// If the phone has turned to the other side since tilt control began,
					// brightness jumps to 100 instead.
					if (SideZ==0){
					if (z > 0){
					BriRGB = LightRound;
					UpdateBri();
					}else{
					BriRGB = 100;
					UpdateBri();
					}
					}else{
					if (z < 0){
					BriRGB = LightRound;
					UpdateBri();
					}else{
					BriRGB = 100;
					UpdateBri();
					}
					}
					}
					last_x = x;
					last_y = y;
					last_z = z;
				}else {
				// Otherwise a shake toggles the bulb on and off
				long curTime = System.currentTimeMillis();
				// Samples at most once every 100 ms for shake detection.
				if ((curTime - lastUpdate) > 100) {
				long diffTime = (curTime - lastUpdate);
				lastUpdate = curTime;
				x = values[0];
				y = values[1];
				z = values[2];
				// Uses the change in the sum of all three axes, e.g. a sum rising from 9.8 to 30
				// in 110 ms gives 20.2/110*10000 ≈ 1836, above SHAKE_THRESHOLD.
				float speed = Math.abs(x+y+z - last_x - last_y - last_z)/ diffTime * 10000;
				System.out.println(" Speed "+speed);
				if (speed > SHAKE_THRESHOLD) {
				System.out.println("!!!!!!!!Shake "+curTime);
                if (RunX == 1){
                System.out.println("----Double "+curTime);
				RunX = 0;
				}else{
				// Moving lastUpdate 500 ms ahead means no sample is taken until more than 600 ms
				// after this shake.
				lastUpdate = curTime + 500;
				RunX = 1;
                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
				if (BulbON == 0)
				{
				  CurrentState = true;
        			  BulbON = 1;
        				PunLock = true;
        				PageLock();
				} else {
		                  CurrentState = false;				
				  BulbON = 0;
				  PunLock = false;
				  PageLock();
				}	
				changeViewState(CurrentState);
				sendMessage(msg,0,RGBr,RGBg,RGBb,BulbC,BulbW);
                MySingleton.getInstance().setBulbON(BulbON);
				}	
				}
				last_x = x;
			 	last_y = y;
			 	last_z = z;
			   }
			}
			}
			 break;
		}
	}

	/**
	 * Clamps and shows the level, scales the colour, sends MSG_RGB_COLOR_CHANGE and stores the
	 * level, e.g. colour (200,100,50) at 46 sends (92,46,23) after integer division.
	 */
	private void UpdateBri(){
  		if (BriRGB>99){
	    			TRGB.setText("MAX");
					BriRGB=100;				
	    			}else if (BriRGB<=5){
	    			TRGB.setText("MIN");
					BriRGB=5;				
	    			}else{
	    			TRGB.setText(""+BriRGB);
	    			}    	
	   int BRGBr = RGBr*BriRGB/100;
       int BRGBg = RGBg*BriRGB/100;
       int BRGBb = RGBb*BriRGB/100;

		Message msg = Message.obtain(null, BluetoothLeService.MSG_RGB_COLOR_CHANGE);
		sendMessage(msg,0,BRGBr,BRGBg,BRGBb,BulbC,BulbW);
		MySingleton.getInstance().setRGBlv(BriRGB);		
	}
	

	/**
	 * Updates the label, colour and picker for PunLock, and stores the matching picker lock (0 or
	 * 1) in MySingleton.
	 */
	private void PageLock(){
	if (!PunLock){
	TRGB.setText("OFF");
	TRGB.setTextColor(0xffA8A8A8);	
	MySingleton.getInstance().setPickerLock(0);
	}else{
	// When unlocked, the label is taken from the stored level, not from the local one.
	BriRGB = MySingleton.getInstance().getRGBlv();
	MySingleton.getInstance().setPickerLock(1);
	   if (BriRGB != 0){
	    		if ((BriRGB >5)&&(BriRGB <=99)){
		    	TRGB.setText(""+BriRGB);
				}else if (BriRGB <=5){
		    	TRGB.setText("MIN");
		    	}else{
		    	TRGB.setText("MAX");
		    	}
		}else{
		// A stored level of 0 shows LUX and uses 100 locally without saving it.
		TRGB.setText("LUX");
		BriRGB=100;
		}
	TRGB.setTextColor(0xff404040);	
	}
	picker.setEnabled(PunLock);
	}

    private void initView() {
        RGBHBtn = (TextView) findViewById(R.id.RGBTHBtn);
		RGBHBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));

		picker = (ColorPickerView)findViewById(R.id.picker_T);
        TRGB = (TextView)findViewById(R.id.TRGB_T);
		TRGB.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gota Light.otf"));
        Btn_RGBTouchBtn = (ImageButton)findViewById(R.id.Btn_RGBTouchBtn);
        Btn_SwRGB_S = (ImageButton)findViewById(R.id.Btn_SwRGB_S);
	}

	/**
	 * Bundles addresses, progress, RGB, white values and light state into the message and sends it
	 * to the service; a RemoteException is only printed.
	 */
	private void sendMessage(Message msg,int progress,int R,int G,int B,int WhiteC,int WhiteW){
	  try {
		// Any message except MSG_RGB_ADD_DEC also resets the stored value for every address to 0.
		if (msg.what != BluetoothLeService.MSG_RGB_ADD_DEC) {
	    updateMValue(0);
		btnRGBValue = 0;
		}
    	Bundle bb= new Bundle();
		bb.putStringArray("address", address.clone());
		bb.putInt("progress",progress);
		bb.putInt("RGBr", R);
		bb.putInt("RGBg", G);
		bb.putInt("RGBb", B);
		bb.putInt("WhiteC", WhiteC);
		bb.putInt("WhiteW", WhiteW);
        bb.putBoolean("light", CurrentState);
        msg.setData(bb);			
	    mBluetoothLeService.send(msg);
	  } catch (RemoteException e) {
		e.printStackTrace();
	   }
	}

	/**
	 * Sends only addresses, brightness as progress and light state, without colour values.
	 */
	private void RGBintB(Message msgBri,int Bri){
	  try {
    	Bundle bb= new Bundle();
		bb.putStringArray("address", address.clone());
		bb.putInt("progress",Bri);
        bb.putBoolean("light", CurrentState);
        msgBri.setData(bb);		
	    mBluetoothLeService.send(msgBri);
	  } catch (RemoteException e) {
		e.printStackTrace();
	   }
	}

	/**
	 * Replaces the Messenger when the service connects and clears it on disconnect.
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

	/**
	 * Writes the same value for each address in the array, one database update per address.
	 */
	private void updateMValue(int mValue){
		for(int i=0;i<address.length;i++) {
			DatabaseHelper.getInstance(this).updateLightMValue(address[i], mValue);
		}
	}
	
	/**
	 * Stored values of 0 or below come back as 1, e.g. -1 returns 1.
	 */
	private int getMValue(String address){
		int mValue = DatabaseHelper.getInstance(this).searchLightMValue(address);
		if(mValue <= 0)
			mValue = 1;
		return mValue;
	}

/**
 * Empty body, so the calls made with the light state change nothing on screen.
 */
public void changeViewState(boolean isEnable){
}


}
