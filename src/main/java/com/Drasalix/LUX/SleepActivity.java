/*
 * Runs a sleep-timer screen for a connected light. The arrow buttons step CM through four
 * durations via UpdateSleep, and the sleep button does one of three things: switches the light on,
 * starts a countdown through sendSleep plus a once-a-second poll, or cancels the countdown.
 * Remaining minutes arrive by broadcast in MsgReceiver, which updates the label and mirrors them
 * into MySingleton. MySingleton also holds BulbON, so a reopened screen restores its state in
 * onCreate. Every request goes to the service through a Messenger and carries the light address
 * array from the launching intent.
 */
package com.Drasalix.LUX;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

public class SleepActivity extends Activity{
	
	//View
	private Resources res = null;
	private TextView SleepHBtn = null;
	private ImageButton BtnSleep = null;
	private TextView TM = null;
	private ImageButton BtnIM = null;
	private ImageButton BtnDM = null;
	
	private Intent mIntent;
	private MsgReceiver msgReceiver;
	
	//Local Variable
	private int btnRGBValue = 0;
	private int FTouch = 0;
	private int from = 1;
	/**
	 * 1 while a countdown has been requested and 0 after cancelling; sent to the service as
	 * "SleepEn".
	 */
	private int SleepEn = 0;
	/**
	 * Index 0..3 into the duration list; the arrow handlers keep it in that range.
	 */
	private int CM = 0;
	/**
	 * Minutes left as last reported or set locally; 0 means no countdown is running.
	 */
	private int RestM = 0;
	/**
	 * Chosen duration in minutes; 15 matches the starting CM of 0.
	 */
	private int SetM = 15;
	/**
	 * Becomes 1 once a nonzero countdown is reported, so a later report of 0 is read as the timer
	 * running out and shown as LIGHT OFF.
	 */
	private int FirstRun = 0;
	/**
	 * 1 while the light is treated as on; kept in step with MySingleton so other screens see the
	 * same value.
	 */
	private int BulbON = 0;
	private int X = 0;
	private int TimerSlp = 0;
	
	/**
	 * Sent to the service and to MenuActivity as the "light" extra.
	 */
	private boolean CurrentState = true;
	
	public  class MsgReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing extra yields 0, which is handled like a finished countdown and stops
			// polling.
			RestM = intent.getIntExtra("SleepRestT", 0);
			MySingleton.getInstance().setSlpTime(RestM);
			// Zero ends the poll loop, but the light is only marked off if a countdown was seen
			// first.
			if(RestM == 0){
				handler.removeCallbacks(runnable);
				if(FirstRun == 1){
					TM.setText("LIGHT OFF");
					BulbON = 0;
					MySingleton.getInstance().setBulbON(BulbON);
				}
			}
			else{
				TM.setText(RestM + " Mins Left");
				FirstRun = 1;
			}
			
		}
	}
	
	
	//Accelerometer eCompass
	private float mGravity[];
	private float mMagnetic[];
	private Sensor mSensor = null;
	private SensorManager mSensorManager;
	private float angle_value;
	
	
	//LE Service
	private String [] address;
	private Messenger mBluetoothLeService=null;
	
	/**
	 * Wraps the binder in a Messenger on connect and drops it on disconnect, so later sends go
	 * through whichever Messenger is current.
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
	
    //Handler: sends message 45 to the service every second
    private Handler handler = new Handler();
    private Runnable runnable = new Runnable() {
        @SuppressLint("NewApi")
		public void run(){
        		Message msg = Message.obtain(null, BluetoothLeService.MSG_READ_SLEEP);
        		Bundle bb = new Bundle();
        		bb.putStringArray("address", address.clone());   
        		msg.setData(bb);
        		try {
        			mBluetoothLeService.send(msg);
        		} catch (RemoteException e) {
        			e.printStackTrace();
        		}

                // Reposting itself keeps the poll running until removeCallbacks is called.
                handler.postDelayed(this, 1000);    
        }
    };
 

    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);              
        setContentView(R.layout.activity_sleep);     
        
        res = getResources();
        // The Messenger is taken from LuxActivity's static field, so requests can be sent without
        // binding here.
        mBluetoothLeService = LuxActivity.mBluetoothLeService;
        // The array arrives as a CharSequence array and is cast to String[]; the back handler
        // passes it on under the same key.
        address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		CurrentState = getIntent().getBooleanExtra("light", true);
        
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.communication.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
		
		// A nonzero stored time means a countdown was still running when the screen was last left,
		// so polling resumes at once.
		RestM = MySingleton.getInstance().getSlpTime();
		if(RestM != 0){
			handler.postDelayed(runnable,0);
		}
		BulbON = MySingleton.getInstance().getBulbON();
		System.out.println("XXX Activity Get Sleep Time XXX : " + RestM);
		

        // Views must be looked up before UpdateSleepUI and the listeners touch them.
        initView();
        
        UpdateSleepUI();
        
        SleepHBtn.setText( MySingleton.getInstance().getDeviceName() + "");
        
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE); 
		
		// Start background service
        mIntent = new Intent("com.example.communication.MSG_ACTION");
        mIntent.setPackage(getPackageName());
        startService(mIntent);
		
		BtnIM.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				// Capping CM at 3 means UpdateSleep never reaches its default branch.
				if(CM < 3){
					CM++;								
					UpdateSleep();
				}
			}
		});
		
		
		BtnDM.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(CM > 0){
					CM--;								
					UpdateSleep();
				}			
			}
		});
		
		
		BtnSleep.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// While the light is off, a tap switches it on instead of starting a timer.
				// Resetting FirstRun lets UpdateSleepUI show the picker with the arrows enabled.
				if(BulbON == 0){
					CurrentState = true;
					BulbON = 1;
					FirstRun = 0;
					MySingleton.getInstance().setBulbON(BulbON);
					Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
	        		Bundle bb = new Bundle();
	        		bb.putStringArray("address", address.clone());   
	        		bb.putBoolean("light", CurrentState);
	        		msg.setData(bb);
	        		try {
	        			mBluetoothLeService.send(msg);
	        		} catch (RemoteException e) {
	        			e.printStackTrace();
	        		}
					
					UpdateSleepUI();
				}
				else{
					// A nonzero RestM means a countdown is active, so this branch restores the
					// picker, stops polling and tells the service SleepEn 0.
					if(RestM != 0){
						RestM = 0;
						BtnIM.setEnabled(true);
						BtnDM.setEnabled(true);															
						TM.setTextColor(0xff404040);
						TM.setText(SetM + " Mins");
						BtnSleep.setImageResource(R.drawable.sleep_btn);
						BtnIM.setImageResource(R.drawable.right_arrow);
						BtnDM.setImageResource(R.drawable.left_arrow);
						TM.setPadding(25, 0, 25, 0);
						
						SleepEn = 0;
						handler.removeCallbacks(runnable);
						sendSleep();
					}
					else{
						SleepEn = 1;
						// Polling starts 100 ms after the start request is sent.
						handler.postDelayed(runnable,100);
						sendSleep();
					}	
				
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
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		super.onPause();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back returns to MenuActivity with the address and light state and finishes this screen;
		// the key event is still passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent intent = new Intent(SleepActivity.this, MenuActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("light", CurrentState);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

    
    
	private void sendSleep(){
		
		Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_NIGHT);
		Bundle bb = new Bundle();
		
		bb.putStringArray("address", address.clone());   
		bb.putInt("STime", SetM);
		bb.putInt("SleepEn", SleepEn);
		
		msg.setData(bb);
		System.out.println("XXX Sleep XXX Time: " +  SetM + " ON :  " + SleepEn);
		
		// RestM is set to the full duration right away, so the label shows "SetM Mins Left" before
		// the first report arrives.
		if(SleepEn == 1){
			RestM = SetM;
			BtnSleep.setImageResource(R.drawable.cancel_btn);
			TM.setText(RestM + " Mins Left");
			TM.setTextColor(0xffC1C1C1);	
			
			BtnIM.setEnabled(false);
			BtnDM.setEnabled(false);
			
			BtnIM.setImageResource(R.drawable.right_di);
			BtnDM.setImageResource(R.drawable.left_di);
			
			TM.setPadding(15, 0, 15, 0); 		
		}
		
		try {
			mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void UpdateSleep(){
		// Maps CM to minutes: for example, CM 2 gives SetM 60 and the label "60 Mins".
		switch (CM) {
		case 0:
			SetM = 15;
			break;
		case 1:
			SetM = 30;
			break;
		case 2:
			SetM = 60;
			break;
		case 3:
			SetM = 120;
			break;
		default:
			return;
		}
			TM.setTextColor(0xff404040);	
			TM.setText(SetM + " Mins");
		
	}
	
	private void UpdateSleepUI(){
		// Light on with no countdown reported yet: shows the selected duration and enables the
		// arrows.
		if ((BulbON == 1) && (FirstRun == 0)) {
			TM.setText(SetM + " Mins");
			TM.setTextColor(0xff404040);
			
			BtnIM.setEnabled(true);
			BtnDM.setEnabled(true);
			
			BtnIM.setImageResource(R.drawable.right);
			BtnDM.setImageResource(R.drawable.left);
			
			TM.setPadding(25, 0, 25, 0);		
			BtnSleep.setImageResource(R.drawable.sleep_btn);	
		}
		
		// Runs after the block above and overrides it when a countdown is active or the light is
		// off. For example, BulbON 0 shows LIGHT OFF, sets CurrentState false and disables the
		// arrows.
		if (((RestM!= 0) | (BulbON == 0))) {
			BtnSleep.setImageResource(R.drawable.cancel_btn);
			if(BulbON == 0)	{
				TM.setText("LIGHT OFF");
				CurrentState = false;
			}
			else{
				TM.setText(RestM + " Mins Left");
			}
			TM.setTextColor(0xffC1C1C1);					
			
			BtnIM.setEnabled(false);
			BtnDM.setEnabled(false);
			
			BtnIM.setImageResource(R.drawable.right_di);
			BtnDM.setImageResource(R.drawable.left_di);
			
			TM.setPadding(15, 0, 15, 0);		
		}
	}

	/**
	 * Both labels get the same bundled font, loaded separately for each.
	 */
	private void initView() {
		
	    Typeface type = null;
		SleepHBtn = (TextView) this.findViewById(R.id.SleepHBtn);
		type = Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"); 
		SleepHBtn.setTypeface(type);
		
		BtnSleep = (ImageButton) this.findViewById(R.id.BtnSleep);
		
		TM = (TextView) this.findViewById(R.id.TM);
		type = Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"); 
		TM.setTypeface(type);		
		
		BtnIM = (ImageButton) this.findViewById(R.id.BtnIM);
		BtnDM = (ImageButton) this.findViewById(R.id.BtnDM);
		
	}











	@Override
	protected void onDestroy() {
		// Undoes onCreate's setup: stops the started service, unregisters the receiver and cancels
		// any pending poll.
		stopService(mIntent);
		unregisterReceiver(msgReceiver);
			handler.removeCallbacks(runnable);
			super.onDestroy();
	}




   
    
}
