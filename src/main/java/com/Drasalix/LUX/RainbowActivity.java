/*
 * Runs a light-effect screen that drives one or more Bluetooth LE bulbs by sending Messages to a
 * service Messenger, each carrying the device address array and the current on/off state in a
 * Bundle. On creation it loads three preset colour slots and, after a delay, a mode-start message
 * that uses them. The brightness and speed seek bars each resend one setting as they move. While
 * the screen is resumed, accelerometer shakes toggle the bulb on or off, and the Back key returns
 * to the menu screen with the addresses and light state.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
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
import android.view.LayoutInflater;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

public class RainbowActivity extends Activity implements SensorEventListener{	
	
	private TextView rainHomeBtn = null;
	private TextView TRainSpeed = null;
	private TextView TRainBri = null;
	private ImageView rainImg = null;
	private SeekBar rainBightnessSeekBar = null;
	private SeekBar rainSpeedSeekBar = null;
	private TextView TestBtn = null;
	private LayoutInflater inflater = null;
	private Resources res = null;
	private SharedPreferences sPre = null;

	
	private int from = 1;


	/**蓝牙设备地址*/
	private String[] address;
	
	private boolean CurrentState = true;//Light current state (True = ON)
	private boolean isFirst = true; 
	
	/**
	 * CMZcolorCR is a brightness level, and the colour steps scale by it as level*255/10, so level
	 * 10 gives 255 and level 5 gives 1275/10 = 127 under integer division.
	 */
	private int CMZcolorNo = 80;
	private int CMZcolorR = 0;
	private int CMZcolorG = 0;
	private int CMZcolorB = 0;
	private int CMZcolorCR = 10;
	
	/**
	 * SCMZMode is computed once, when the instance is built, as SCMZsp*16+SCMZmd = 0*16+10 = 10,
	 * which puts sp in the upper four bits and md in the lower four while both stay below 16.
	 */
	private int SCMZcolorNo = 243;
	private int SCMZSpeed = 0;
	private int SCMZsp = 0;
	private int SCMZmd = 10;
	private int SCMZMode = SCMZsp*16+SCMZmd;

	private Messenger mBluetoothLeService;
	private SensorManager mSensorManager;

	  /**
	   * lastUpdate is the time of the last accelerometer sample that was processed, and it
	   * throttles later samples in onSensorChanged.
	   */
	  private long lastUpdate = 0;
	  private long LlastUpdate = 0;
	  private float x = 0, y = 0, z = 0;
	  private float last_x = 0, last_y = 0, last_z = 0;
	  private static final int HAND_THRESHOLD = 60;
	  private static final int SHAKE_THRESHOLD = 1500;
	  /**
	   * RunX alternates between 0 and 1 on each shake, so only every other shake toggles the bulb
	   * and the shake after it just resets RunX.
	   */
	  private int RunX = 0;
	  private int BulbON = 0;//current bulb state (1 = on)

	/**
	 * Wraps a bound service's binder in a Messenger and clears it on disconnect; onCreate
	 * overwrites mBluetoothLeService with LuxActivity's messenger either way.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);   
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.actvity_rainbow);
		MySingleton.getInstance().setPartyMode(0); 
		
		res = getResources();
		BulbON = MySingleton.getInstance().getBulbON();
		
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		initView();
		rainHomeBtn.setText(""+MySingleton.getInstance().getDeviceName());
		inflater = LayoutInflater.from(this);
		mBluetoothLeService = LuxActivity.mBluetoothLeService;
		
		// The starting Intent must supply an "address" array extra; cloning gives this activity
		// its own copy.
		address = (String[])getIntent().getCharSequenceArrayExtra("address").clone();
		// Speed is inverted from the slider, so progress 3 gives 9-3 = 6 and progress 9 gives 0.
		SCMZSpeed = 9-rainSpeedSeekBar.getProgress();
		
			
		initCMZColor();		
		Handler SetCmzhandler = new Handler();
		// The 400 ms delay puts this start message after the three colour messages from
		// initCMZColor, which go out at 0, 50 and 100 ms.
		SetCmzhandler.postDelayed(new Runnable() {
			public void run() {					
				Message Spmsg = Message.obtain(null,BluetoothLeService.MSG_CMZ_MOD);
				StartCMZColor(Spmsg,SCMZcolorNo,SCMZSpeed,SCMZMode);
			}
	    }, 400);
		
		
		rainBightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {					
				
				// Storing the level here also changes the scale used by any initCMZColor step that
				// has not yet run.
				CMZcolorCR = progress;
				Message msgBri = Message.obtain(null,BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
				BriCMZColor(msgBri,CMZcolorCR);
			}
		});
		
		
		rainSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {					
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}					
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {		
			}					
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
				SCMZSpeed = 9-progress;				
				Message Spmsg1 = Message.obtain(null,BluetoothLeService.MSG_CMZ_MOD);
				System.out.println("Speed :"+SCMZSpeed);
				StartCMZColor(Spmsg1,SCMZcolorNo,SCMZSpeed,SCMZMode);
			}
		});
		
	}
	
	/**
	 * Packs one colour slot into the Bundle keys the service reads; on RemoteException the stack
	 * trace is printed and the message is dropped.
	 */
	private void SetCMZColor(Message msg,int ColorNo,int ColorR,int ColorG,int ColorB) {
		 
		Bundle bb;
		try {					
			
			bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("colorno", ColorNo);
			bb.putInt("colorr", ColorR);
			bb.putInt("colorg", ColorG);
			bb.putInt("colorb", ColorB);
			bb.putBoolean("light", CurrentState);
			msg.setData(bb);             
			System.out.println("ActivitySetCol");	                    
            mBluetoothLeService.send(msg);
			
		} catch (RemoteException e) {
				e.printStackTrace();
		}
		
	}	
	
	/**
	 * Sends the effect start with the slot number, speed and packed mode byte; every caller passes
	 * SCMZcolorNo, which is 243.
	 */
	private void StartCMZColor(Message msg3,int ColorNo,int CMZSpeed,int STMode) {		
		
		Bundle bb;
		try {			
			bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("colorno", ColorNo);
			bb.putInt("speed", CMZSpeed);
			bb.putInt("mode", STMode);
			bb.putBoolean("light", CurrentState);
			msg3.setData(bb);     
			System.out.println("ActivityStartCol");
            mBluetoothLeService.send(msg3);
            
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		
	}	
	
	/**
	 * Loads slots 81, 82 and 83 with red, green and blue at the current brightness, posted at 0,
	 * 50 and 100 ms on this thread's looper so the messages go out in that order.
	 */
	private void initCMZColor() {
		Message msg = Message.obtain(null,BluetoothLeService.MSG_CMZ_COL);
		CMZcolorNo = 81;   //初始宏色
		CMZcolorR = CMZcolorCR*255/10;
		CMZcolorG = CMZcolorCR*0/10;
		CMZcolorB = CMZcolorCR*0/10;
		SetCMZColor(msg,CMZcolorNo,CMZcolorR,CMZcolorG,CMZcolorB);		
			
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				
				Message msg2 = Message.obtain(null,BluetoothLeService.MSG_CMZ_COL);
				// Each step overwrites the shared CMZcolor fields, so once all three steps have
				// run they hold the blue slot's values.
				CMZcolorNo = 82;//初始宏色
				CMZcolorR = CMZcolorCR*0/10;
				CMZcolorG = CMZcolorCR*255/10;
				CMZcolorB = CMZcolorCR*0/10;
				SetCMZColor(msg2,CMZcolorNo,CMZcolorR,CMZcolorG,CMZcolorB);

			}
	    }, 50);
		
		Handler handler2 = new Handler();
		handler2.postDelayed(new Runnable() {
			public void run() {
				
				Message msg3 = Message.obtain(null,BluetoothLeService.MSG_CMZ_COL);
				CMZcolorNo = 83;//初始宏色
				CMZcolorR = CMZcolorCR*0/10;
				CMZcolorG = CMZcolorCR*0/10;
				CMZcolorB = CMZcolorCR*255/10;
				SetCMZColor(msg3,CMZcolorNo,CMZcolorR,CMZcolorG,CMZcolorB);
				
			}
	    }, 100);		
	}
	

	
	/**
	 * Sends the brightness level under the "progress" key rather than as RGB values.
	 */
	private void BriCMZColor(Message msgBri,int Bri) {
		try {
			Bundle bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("progress", Bri);
			bb.putBoolean("light", CurrentState);
			msgBri.setData(bb); 
			System.out.println("ActivityBriChange : "+Bri);
			mBluetoothLeService.send(msgBri);
			
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}	
	
	@Override
	protected void onPause() {
		// Stops accelerometer callbacks while the screen is not in the foreground, matching the
		// registration in onResume.
		mSensorManager.unregisterListener(this);
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
	
	protected void onStop(){
		mSensorManager.unregisterListener(this);
		super.onStop();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		// Registers at game rate; onSensorChanged then throttles samples to roughly one every 100
		// ms.
		mSensorManager.registerListener(this,
				mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
	}

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Magnetic-field events reach this case too, but the inner check processes only
        // accelerometer samples.
        switch (event.sensor.getType()) {
        case Sensor.TYPE_ACCELEROMETER:
        case Sensor.TYPE_MAGNETIC_FIELD: 
            float[] values = event.values;
            int sensorType = event.sensor.getType();        
           if(sensorType== Sensor.TYPE_ACCELEROMETER  ){
            	long curTime = System.currentTimeMillis();
    			// Samples closer than 100 ms to lastUpdate are skipped entirely, including the
    			// last_x update.
    			if ((curTime - lastUpdate) > 100) {

			long diffTime = (curTime - lastUpdate);
			lastUpdate = curTime;
			x = values[SensorManager.DATA_X];
			y = values[SensorManager.DATA_Y];
			z = values[SensorManager.DATA_Z];			

			// Only the x axis is used: a change of 20 over 120 ms gives 20/120*10000 ≈ 1667, which
			// exceeds SHAKE_THRESHOLD and counts as a shake.
			float speed = Math.abs(x - last_x) / diffTime * 10000;
			
			System.out.println(" Speed "+ speed);
			
			if (speed > SHAKE_THRESHOLD) {
				System.out.println("!!!!!!!!Shake "+ curTime);
				if(RunX==1){
					System.out.println("----Double "+ curTime);
					RunX = 0;
				}
				else{
		           // Pushing lastUpdate 500 ms ahead means no sample is processed until more than
		           // 600 ms after this shake, which debounces the same physical motion.
		           lastUpdate = curTime+500;
				   RunX=1;
						
					 // Flips CurrentState before sending, so the message's "light" flag carries
					 // the new state and progress is 0.
					 Message msg = Message.obtain(null,BluetoothLeService.MSG_WHITE_ON_OFF);
						if(BulbON==0){
							CurrentState = true;
							BulbON =1;
						}else{
							CurrentState = false;
							BulbON =0;
						}
				     sendMessage(msg, 0);
			        MySingleton.getInstance().setBulbON(BulbON);			      
				}
			}

			last_x = values[SensorManager.DATA_X];
			last_y = values[SensorManager.DATA_Y];
			last_z = values[SensorManager.DATA_Z];
		}   
    			} // End Acc
        }
    }

	

	private void initView() {
		rainHomeBtn = (TextView)findViewById(R.id.rainHomeBtn);
		rainHomeBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));	
		TRainSpeed = (TextView)findViewById(R.id.TRainSpeed);
		TRainSpeed.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));	
		TRainBri = (TextView)findViewById(R.id.TRainBri);
		TRainBri.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));	
		
		rainImg = (ImageView)findViewById(R.id.rainImg);
		
		rainSpeedSeekBar = (SeekBar)findViewById(R.id.RainSpeedSeekBar);
		rainBightnessSeekBar = (SeekBar)findViewById(R.id.rainBightnessSeekBar);		
	}
	
	/**
	 * Generic sender used for the on/off toggle; it sends the same Bundle keys as the brightness
	 * message.
	 */
	private void sendMessage(Message msg,int progress){
		Bundle bb;		
		try {
			bb = new Bundle();
			bb.putStringArray("address", address.clone());
			bb.putInt("progress", progress);
			bb.putBoolean("light", CurrentState);
			msg.setData(bb); 
			mBluetoothLeService.send(msg);
			System.out.println("QQQQQQQQ");
	 
		} catch (RemoteException e) {
			e.printStackTrace();
		}	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the menu screen with the addresses and light state and finishes this one;
		// super.onKeyDown still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK){		

				Intent intent = new Intent(RainbowActivity.this, MenuActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				startActivity(intent);
				finish();
		}
		return super.onKeyDown(keyCode, event);
	}

}
