/*
 * Lets the user control one or more white bulbs, whose addresses arrive in the launching intent,
 * by touch and by motion. Holding the large button while tilting the phone sets brightness from
 * the accelerometer, a shake toggles the bulbs on or off, and buttons step a colour-temperature
 * level from 1 to 11. Each change is packed into a Bundle that carries the address array and is
 * sent as a Message through the Messenger taken from LuxActivity to BluetoothLeService.
 * Brightness, temperature step and on/off state are read from MySingleton in onCreate and written
 * back there after changes. UpdateK turns the temperature step into warm and cool percentages,
 * sendUpdateLight scales them by brightness and sends them, and PageLock enables or greys the
 * temperature controls to match the on/off state.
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

public class LightTouchActivity extends Activity implements SensorEventListener{
	private Resources res=null;
	private TextView LightHBtn = null;
	private TextView TLight = null;
	private ImageButton BtnLight = null;
	private TextView TWarm = null;
	private TextView TNatural = null;
	private TextView TCool = null;
	private TextView TK = null;
	private ImageButton BtnIK = null;
	private ImageButton BtnDK = null;
	private ImageButton Btn_SwLight_S = null;
	private int btnRGBValue = 0;
	/**
	 * Touch state read by the sensor handler: 1 while the button is held and tilt drives
	 * brightness, -1 during the short wait after a press that switched the bulb on, 0 once
	 * released.
	 */
	private int FTouch = 0;
	private int from = 1;
	/**
	 * Brightness percent used by sendUpdateLight, where 0 becomes 70, above 95 is shown as MAX and
	 * 5 or below as MIN.
	 */
	private int LightLv = 70;
	/**
	 * Warm and cool channel percentages set by UpdateK from CK, later scaled by brightness into
	 * Wcolor and Ccolor.
	 */
	private int WarmLv = 100;
	private int CoolLv = 100;
	/**
	 * Cool and warm channel values last computed by sendUpdateLight; sendMessage puts them in
	 * every message, including on/off toggles.
	 */
	private int Ccolor = 100;
	private int Wcolor = 100;
	private int BulbR = 255;
	private int BulbG = 255;
	private int BulbB = 255;	
	/**
	 * Colour-temperature step, kept from 1 to 11 by the step buttons; 6 is the middle step, where
	 * both channels are at 100.
	 */
	private int CK = 6;
	/**
	 * When 1, UpdateK also calls sendUpdateLight so the new channel mix reaches the bulb; PageLock
	 * sets it to 0 so it only refreshes the labels.
	 */
	private int SendUpdate = 0;
	/**
	 * Once 1, sendUpdateLight no longer runs its first-touch branch that sets the 4500K label.
	 */
	private int FirstRun = 0;
	private int BulbON = 0;
	/**
	 * Brightness as last read from MySingleton, used for the labels; LightLv is the working value
	 * that gets sent.
	 */
	private int Lightlv=0;
	private int CWlv=0;
	/**
	 * Alternates with each detected shake, so only every other shake toggles the bulb.
	 */
	private int RunX = 0;
	/**
	 * Records which way the screen faced (sign of z) when tilt control began, so tilt only sets
	 * brightness while the phone stays on that side.
	 */
	private int SideZ = 0;
	/**
	 * True while the bulb is on; PageLock uses it to enable the temperature controls.
	 */
	private Boolean PunLock = true;

	private String[] address;
	private Messenger mBluetoothLeService;
	
	//g sensor
	private long lastUpdate = 0, LlastUpdate=0;
	private float x = 0, y = 0, z = 0;
	private float last_x = 0, last_y = 0, last_z = 0;
	/**
	 * Compared with the change in acceleration per millisecond scaled by 10000, see
	 * onSensorChanged.
	 */
	private static final int SHAKE_THRESHOLD = 1500;
	private static final int HAND_THRESHOLD = 60;
	
	//state
	private boolean CurrentState=true;
	private SensorManager mSensorManager;
	private Sensor mSensor = null;
	
	private final ServiceConnection mServiceConnection = new ServiceConnection() {    	
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	    	mBluetoothLeService = new Messenger(service);
	    }
	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	mBluetoothLeService = null;
	    }
	};
	
	private Handler handler = new Handler();
	private Runnable runnable = new Runnable() {
		@Override
		public void run() {
			Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
			CurrentState=true;
        	changeViewState(CurrentState);
			Bundle bb = new Bundle();	        
	    	bb.putStringArray("address", address.clone());
	    	bb.putBoolean("light",true);
	    	msg.setData(bb);
	    	try {
				mBluetoothLeService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	    	handler.postDelayed(this, 5000);
		}		
	};	
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_light_touch);
		
		MySingleton.getInstance().setPartyMode(0);
		
		res = this.getResources();
		 
		initView();
		
		LightHBtn.setText(""+MySingleton.getInstance().getDeviceName());
		
		//g sensor
		mSensorManager =(SensorManager) getSystemService(SENSOR_SERVICE);
		
		// The Messenger comes from the static field on LuxActivity, so every send here relies on
		// that activity having set it before this one opens.
		mBluetoothLeService = LuxActivity.mBluetoothLeService;
		
		// Clones the address array from the intent; each outgoing Bundle gets its own clone of
		// this copy.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();	

		BulbON = MySingleton.getInstance().getBulbON();
		CWlv = MySingleton.getInstance().getCWlv();
		Lightlv = MySingleton.getInstance().getLightlv();
		BulbR= MySingleton.getInstance().getR();
		BulbG= MySingleton.getInstance().getG();
		BulbB= MySingleton.getInstance().getB();
		System.out.println("QQQQQQQQ" +BulbR +BulbG +BulbB);
		LightLv = Lightlv;
		CK = CWlv;	
		// A bulb that is off shows a grey OFF label and has its temperature controls locked by
		// PageLock below.
		if (BulbON == 0 ){
			TLight.setText("OFF");
			TLight.setTextColor(0xFFA8A8A8);
			PunLock=false;
		}

		PageLock();
		
		// Sends a brightness-change message with progress 9 to all addresses as soon as the screen
		// opens.
		Message msgintB = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
        CWintB(msgintB,9);
		
		// With a saved brightness, reapplies the saved temperature step 150 ms later and, because
		// SendUpdate is 1, also resends brightness; FirstRun=1 skips the first-touch label branch
		// in sendUpdateLight.
		if (Lightlv !=0 ) {		
			FirstRun=1;
			Handler  handler1 = new Handler ();
			handler1.postDelayed (new Runnable() {     
				public void run() {
					SendUpdate = 1;
					UpdateK();	
				}		
			},150);
		}

		// Stores 0 as the M value of every address in the database.
		btnRGBValue = 0;
		updateMValue(0);

		// Sends the current brightness once on open; a saved level of 0 goes out as 70.
		sendUpdateLight();
		
		
		
		// Returning false from the listener lets the button still handle the touch itself.
		BtnLight.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent event) {					  
					if (event.getAction() == MotionEvent.ACTION_DOWN){
						// Rereads the on/off state because other screens may have changed it in
						// MySingleton.
						BulbON = MySingleton.getInstance().getBulbON();
						if (BulbON == 0 ){
				        	Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
				        	CurrentState=true;
				        	changeViewState(CurrentState);
				        	sendMessage(msg,0,Ccolor,Wcolor);
				        	BulbON=1;
				        	MySingleton.getInstance().setBulbON(BulbON);
				        	PunLock=true;
				        	PageLock();
				        	if (Lightlv <=5){
					    		TLight.setText("MIN");
					    	}else{
					    		TLight.setText(""+Lightlv);
					    	}
							TLight.setTextColor(0xFF404040);
							// Reapplies the temperature labels 50 ms after switching on; it sends
							// brightness only if SendUpdate is already 1.
							Handler  handler = new Handler ();
							handler.postDelayed (new Runnable() {     public void run() {UpdateK();}}, 50);
							// Wait a moment before the sensor starts controlling brightness, if the
							// button is still held then (-1 until a release sets 0).
							FTouch=-1;
							// After 200 ms, tilt control starts only if no release has set FTouch
							// to 0 in the meantime, so a quick tap just switches the bulb on.
							Handler  handler2 = new Handler ();
							handler2.postDelayed (new Runnable() {    public void run() {
								if (FTouch<0) FTouch=1;
								if (z < 0){ SideZ=1;}
								else{SideZ=0;}
								}}, 200);
						}else{
							// With the bulb already on, tilt control starts at once and the
							// current face-up side is recorded.
							FTouch=1;
							if (z < 0){ SideZ=1;}
							else{SideZ=0;}
						}
					}else if (event.getAction() == MotionEvent.ACTION_UP){
						// Releasing the button stops tilt control, so later sensor events go to
						// shake detection.
						FTouch=0;	
					}
					return false;
			}
		});
		
		// Opens LightActivity with the same addresses and current on/off state, then closes this
		// screen.
		Btn_SwLight_S.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(LightTouchActivity.this, LightActivity.class);
				intent.putExtra("address", address);
				intent.putExtra("light", CurrentState);
				startActivity(intent);
				LightTouchActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
				finish();
			}			
		});
		
		// The three labels jump straight to step 1, 6 or 11 and send the new mix.
		TWarm.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	CK=1;
            	SendUpdate = 1;
    			UpdateK();	
            }
        });
		
		TNatural.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	CK=6;
            	SendUpdate = 1;
    			UpdateK();	
            }
        });
		
		TCool.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	CK=11;
            	SendUpdate = 1;
    			UpdateK();	
            }
        });						
		
		
		// Raises the step by one, up to 11; at 11 a press does nothing.
		BtnIK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	if (CK < 11 ){
            		CK++;
            		SendUpdate = 1;
	        		UpdateK();	
	        	}	
            }
        });
		
		// Lowers the step by one, down to 1.
		BtnDK.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
            	if (CK > 1 ){
            		CK--;
            		SendUpdate = 1;
	        		UpdateK();	
	        	}	
            }
        });
	}
    
	/**
	 * Listens to the accelerometer only while visible; onPause and onStop unregister it so no
	 * messages go out in the background.
	 */
	protected void onResume() {
		super.onResume();
		mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_GAME);
	}
	
	protected void onStop() {
		mSensorManager.unregisterListener(this);
		super.onStop();
	}
	
	protected void onPause() {
		mSensorManager.unregisterListener(this);
		this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}	
	/**
	 * Magnetic-field events share the case label but only accelerometer events are processed.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
		long curTime,diffTime;
	    float speed;
	    float[] values = event.values;	
		switch(event.sensor.getType()){
			case Sensor.TYPE_ACCELEROMETER:
			case Sensor.TYPE_MAGNETIC_FIELD:
			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				
				if(FTouch > 0 ){
					// While the button is held, the tilt sets the brightness.
					curTime = System.currentTimeMillis();
		        	diffTime = (curTime - LlastUpdate);
		           	LlastUpdate = curTime;
		           	x = values[0];
		            y = values[1];
		            z = values[2];	
		            // Speed is the change in y per millisecond times 10000; for example, y moving
		            // by 0.3 over 20 ms gives 0.3/20*10000 = 150, above HAND_THRESHOLD, so the
		            // tilt is applied.
		            speed = Math.abs(y-last_y) / diffTime * 10000;
		            System.out.println(" Stay Hand Speed " + speed);
		            // Maps y, about -9.8 to 9.8, to a level: y = 5.0 gives 50, and a negative y
		            // gives a negative level that sendUpdateLight treats as MIN.
		            int LightRound = Math.round(values[1]*10);
		            
		            // Small jitter below HAND_THRESHOLD leaves the brightness unchanged.
		            if(speed > HAND_THRESHOLD )
		            {						            	
		            	// If the phone has turned over from the side recorded at touch time,
		            	// brightness goes to 100 instead of following y.
		            	if (SideZ == 0){
		            		if (z > 0){
		            			LightLv = LightRound;
		            			sendUpdateLight();
		            			}else{
		            				LightLv = 100;
		            				sendUpdateLight();
		            			}
		            		}else{
		            			if (z < 0){
		            			LightLv = LightRound;
		            			sendUpdateLight();
		            			}else{
		            				LightLv = 100;
		            				sendUpdateLight();
		            			}
		            		}    
		            }		
		            last_x = x;
		            last_y = y;
		            last_z = z;
				}else{
					// Otherwise a shake toggles the bulb on or off.
					curTime = System.currentTimeMillis();
		        	// Shake samples are taken at most every 100 ms, which also keeps diffTime
		        	// positive here.
		        	if ((curTime - lastUpdate) > 100) {
		        		diffTime = (curTime - lastUpdate);
		        	    lastUpdate = curTime;
		        	    x = values[0];
		        	    y = values[1];
		        	    z = values[2];
		               	// Uses the change in x: a jump of 20 over 100 ms gives 20/100*10000 =
		               	// 2000, above SHAKE_THRESHOLD.
		               	speed = Math.abs(x - last_x) / diffTime * 10000;
		        	    System.out.println(" Speed " + speed);
		
		        	    if (speed > SHAKE_THRESHOLD) {	       	
		        	    	System.out.println("!!!!!!!!Shake " + curTime);	        	    							        	    		
					       	// The shake after a toggle only clears RunX, so one back-and-forth
					       	// motion counts as one toggle.
					       	if (RunX == 1){
					       			System.out.println("----Double " + curTime);
					        		RunX=0;	
					        }else{
					        		// Moving lastUpdate 500 ms into the future suppresses sampling
					        		// for about 600 ms after a toggle.
					        		lastUpdate = curTime+500;
					        		RunX = 1;
				        		
					        		Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
					        		// Flips the on/off state and locks or unlocks the controls
					        		// before sending it with the current channel values.
					        		if (BulbON==0)	{
					        			CurrentState=true;
					        			BulbON=1;
					        			PunLock=true;
					        			PageLock();
					        		}else{
					        			CurrentState=false;
					        			BulbON=0;
					        			PunLock=false;
					        			PageLock();
					        		}
					        		changeViewState(CurrentState);
					        		sendMessage(msg,0,Ccolor,Wcolor);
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
			default:
			break;
		}
	}
	
	
	/**
	 * Builds the Bundle the service reads: addresses, progress, cool and warm values, the RGB
	 * values from MySingleton, and the on/off flag from CurrentState.
	 */
	private void sendMessage(Message msg, int progress,int Ccolor,int Wcolor) {
        try {
	        Bundle bb = new Bundle();	        
	    	bb.putStringArray("address", address.clone());
	    	bb.putInt("progress",progress);
	    	bb.putInt("ccolor",Ccolor);
	    	bb.putInt("wcolor",Wcolor);
	    	bb.putInt("RGBr", BulbR);
			bb.putInt("RGBg", BulbG);
			bb.putInt("RGBb", BulbB);
	    	bb.putBoolean("light",CurrentState);
	    	msg.setData(bb);
	    	mBluetoothLeService.send(msg);
	    	System.out.println("QQQQQQQQ" +BulbR +BulbG +BulbB);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Writes the same M value for every address in the database.
	 */
	private void updateMValue(int mValue) {
		for (int i = 0; i < address.length; i++) {
			DatabaseHelper.getInstance(this).updateLightMValue(address[i], mValue);
		}
	}
	
	private int getMValue(String address) {
		int mValue;
		mValue = DatabaseHelper.getInstance(this).searchLightMValue(address);
		if (mValue <= 0) {
			mValue = 1;
		}
		return mValue;
	}
	
	/**
	 * Enables or disables the device-name and brightness labels.
	 */
	public void changeViewState(boolean isEnable) {		
		LightHBtn.setEnabled(isEnable);
		TLight.setEnabled(isEnable);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens MenuActivity with the addresses and state and closes this screen; the key
		// event is still passed to the superclass afterwards.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(LightTouchActivity.this,MenuActivity.class);
            intent.putExtra("address", address);
            intent.putExtra("light", CurrentState);
            startActivity(intent);
            LightTouchActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void sendWhiteReset() {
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
		
	/**
	 * Turns LightLv and the warm and cool percentages into channel values, updates the label,
	 * sends a colour change to all addresses and saves level and step to MySingleton.
	 */
	private void sendUpdateLight() {		 	
		// A level of 0 is treated as unset and replaced by 70.
		if (LightLv == 0) {LightLv = 70;} 
    	if (LightLv <= 95 && LightLv > 5){
    		// On the first tilt update while holding the button at step 6, sets the 4500K label
    		// and highlights Natural.
    		if (FirstRun ==0 && FTouch==1){
    			if (CK==6){
    				TK.setText("4500K");
					TNatural.setTextColor(0xFF3FACC3);
				}
    			FirstRun=1;
    		}
    		TLight.setText(""+LightLv);
    		// Integer division truncates before rounding: at step 9 (warm 40, cool 100) and level
    		// 33, cool is 33 and warm 40*33/100 = 13.
    		Ccolor = Math.round(CoolLv*LightLv/100);
    		Wcolor = Math.round(WarmLv*LightLv/100);
			Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
        	sendMessage(msg,0,Ccolor,Wcolor);			        		
    	} else if (LightLv > 95 ) {
    		// Above 95 both channels go to their full percentages.
    		TLight.setText("MAX");
    		Ccolor = CoolLv*100/100;
    		Wcolor = WarmLv*100/100;
    		Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
        	sendMessage(msg,0,Ccolor,Wcolor);
    	} else {
    		// At 5 or below both channels go to 5 percent of their percentages, e.g. warm 40 gives
    		// 2.
    		TLight.setText("MIN");
    		Ccolor = CoolLv*5/100;
    		Wcolor = WarmLv*5/100;
    		Message msg = Message.obtain(null, BluetoothLeService.MSG_CW_COLOR_CHANGE);
        	sendMessage(msg,0,Ccolor,Wcolor);
    	}
    
    	// The colour message is sent even while off; only the label then changes to OFF.
    	if (BulbON == 0 ){
    		TLight.setText("OFF");
    	}
    	
    	MySingleton.getInstance().setLightlv(LightLv);
    	MySingleton.getInstance().setCWlv(CK);
	}
	
	/**
	 * Does nothing while the bulb is off. Steps 1 to 6 keep warm at 100 and raise cool by 20 from
	 * 0; steps 6 to 11 keep cool at 100 and lower warm by 20 to 0; the highlighted label is Warm
	 * for 1-3, Natural for 4-7 and Cool for 8-11.
	 */
	private void UpdateK(){
		    if (BulbON !=0){
		    	MySingleton.getInstance().setCWlv(CK);
		    	switch (CK) {
		            case 1:  WarmLv=100;  CoolLv=0;  
		            TK.setText("3000K"); 
		            TWarm.setTextColor(0xFFFF9600);
		            TNatural.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 2:  WarmLv=100;  CoolLv=20;    
		            TK.setText("3300K");
		            TWarm.setTextColor(0xFFFF9600);
		            TNatural.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 3:  WarmLv=100;  CoolLv=40;    
		            TK.setText("3600K");
		            TWarm.setTextColor(0xFFFF9600);
		            TNatural.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 4:  WarmLv=100;  CoolLv=60;
		            TNatural.setTextColor(0xFF3FACC3);
		            TK.setText("3900K");
		            TWarm.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 5:  WarmLv=100;  CoolLv=80;
		            TNatural.setTextColor(0xFF3FACC3);
		            TK.setText("4200K");
		            TWarm.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 6:  WarmLv=100;  CoolLv=100;
		            TNatural.setTextColor(0xFF3FACC3);
		            TK.setText("4500K");
		            TWarm.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		            case 7:  WarmLv=80;  CoolLv=100;
		            TNatural.setTextColor(0xFF3FACC3);
		            TK.setText("4800K");
		            TWarm.setTextColor(0xFF404040);
		            TCool.setTextColor(0xFF404040);
		            break;
		        	case 8:  WarmLv=60;  CoolLv=100;
		        	TCool.setTextColor(0xFF76AAFF);
		        	TK.setText("5100K");
		        	TWarm.setTextColor(0xFF404040);
		            TNatural.setTextColor(0xFF404040);
		        	break;
		        	case 9:  WarmLv=40;  CoolLv=100;
		        	TCool.setTextColor(0xFF76AAFF);
		        	TK.setText("5400K");
		        	TWarm.setTextColor(0xFF404040);
		            TNatural.setTextColor(0xFF404040);
		        	break;
		        	case 10: WarmLv=20;  CoolLv=100;
		        	TCool.setTextColor(0xFF76AAFF);
		        	TK.setText("5700K"); 
		        	TWarm.setTextColor(0xFF404040);
		            TNatural.setTextColor(0xFF404040);
		        	break;
		        	case 11: WarmLv=0;   CoolLv=100;
		        	TCool.setTextColor(0xFF76AAFF);
		        	TK.setText("6000K");
		        	TWarm.setTextColor(0xFF404040);
		            TNatural.setTextColor(0xFF404040);
		        	break;
		        	// A step outside 1 to 11 returns before any send.
		        	default: 
		            	return;
		        }	   
		    	if (SendUpdate == 1){
		    		sendUpdateLight();
		    	}
		    }
		}	
	
	/**
	 * Enables the temperature buttons and labels when PunLock is true and disables them otherwise.
	 */
	private void PageLock(){
		 BtnIK.setEnabled(PunLock);
		 BtnDK.setEnabled(PunLock);
		 TCool.setEnabled(PunLock);
		 TNatural.setEnabled(PunLock);		        
		 TWarm.setEnabled(PunLock);
        // When locked, shows a grey OFF and clears all temperature highlights.
        if (!PunLock){
        	TLight.setText("OFF");
        	TLight.setTextColor(0xFFA8A8A8);
        	TWarm.setTextColor(0xFF404040);
            TNatural.setTextColor(0xFF404040);
            TCool.setTextColor(0xFF404040);
        }else{
        	// Takes the level from MySingleton, so it reflects what other screens last saved.
        	Lightlv = MySingleton.getInstance().getLightlv();     	
        	if(Lightlv != 0 ){
        		if (Lightlv > 5 && Lightlv <= 95){
        			TLight.setText(""+Lightlv);        			
        		}else if (Lightlv <= 5 ){
        			TLight.setText("MIN");
        		}else{
        			TLight.setText("MAX");
        		}
        	}else{
               	// A level of 0 means none has been set yet.
               	TLight.setText("LUX");
            }
            TLight.setTextColor(0xFF404040);
            // Refreshes the temperature labels without sending, and leaves SendUpdate at 0 for
            // later UpdateK calls.
            if (Lightlv != 0){
            	SendUpdate = 0;
            	UpdateK();	
            }
        }	
	}
	
	/**
	 * Sends the given message with Bri as progress and the current on/off flag to all addresses.
	 */
	private void CWintB(Message msgBri, int Bri) {		
	    try {	    	
	    	Bundle bb = new Bundle();	        
	    	bb.putStringArray("address", address.clone());
	    	bb.putInt("progress",Bri);
	    	bb.putBoolean("light", CurrentState);
	    	msgBri.setData(bb);
	    	mBluetoothLeService.send(msgBri);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}
	
	private void initView() {		
			// Starting the shake timer here makes the first shake sample wait at least 100 ms
			// after the screen opens.
			lastUpdate = System.currentTimeMillis();
			// init the button	
			LightHBtn = (TextView) findViewById(R.id.LightHBtn_T);
			LightHBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
			
			TLight = (TextView) findViewById(R.id.TLight_T);
			TLight.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gota Light.otf"));
			BtnLight = (ImageButton) findViewById(R.id.BtnLight);
			
	        TWarm = (TextView) findViewById(R.id.TWarm_T);
	        TWarm.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
            TNatural = (TextView) findViewById(R.id.TNatural_T);
            TNatural.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
            TCool = (TextView) findViewById(R.id.TCool_T);
            TCool.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));   
            TK = (TextView) findViewById(R.id.TK_T);
            TK.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Gota Light.otf"));
            
	        BtnIK = (ImageButton) findViewById(R.id.BtnIK_T);
	        BtnDK = (ImageButton) findViewById(R.id.BtnDK_T);
	        Btn_SwLight_S = (ImageButton) findViewById(R.id.Btn_SwLight_S);
	}
}
