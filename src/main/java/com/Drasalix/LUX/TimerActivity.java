/*
 * Lists five device timers, lets the user enable or disable each one, and opens an editor for a
 * chosen slot. initView parses a digit-and-hex string held in MySingleton into per-slot arrays
 * (status, hour, minute, AM/PM), and those arrays drive each row's text, colours and switch.
 * Toggling a switch encodes that slot as a status value plus hour and minute, sends it to the
 * Bluetooth service through a Messenger, then queues a read of all timers 200 ms later. A
 * broadcast with a TimerRaw extra is checked, stored back into MySingleton and redrawn through
 * initView. initView must run before any listener is attached, because it looks up every view
 * those listeners use.
 */
package com.Drasalix.LUX;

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
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

import java.text.DecimalFormat;

public class TimerActivity extends Activity 

{
    private Resources res = null;
    private TextView TimerHBtn = null, txtTimer_1 = null, txtTimer_2 = null, txtTimer_3 = null, txtTimer_4 = null, txtTimer_5 = null, txtON_1 = null, txtON_2 = null, txtON_3 = null, txtON_4 = null, txtON_5 = null,txtAM_1 = null, txtAM_2 = null, txtAM_3 = null, txtAM_4 = null, txtAM_5 = null ;
	private Switch swTimer_1 = null, swTimer_2 = null, swTimer_3 = null, swTimer_4 = null, swTimer_5 = null ;
	private LinearLayout LL_Timer1 = null, LL_Timer2 = null, LL_Timer3 = null, LL_Timer4 = null, LL_Timer5 = null ;
    private int btnRGBValue = 0, from = 1;
    /**
     * Per-slot state: slot n is kept at index n for n from 1 to 5, so each array has six entries.
     * TimerON is 1 when the row shows ON and 0 for OFF, TimerEN is 1 when the slot is enabled, and
     * TimerAM is 1 for hours below 12.
     */
    int[] TimerON = new int[6], TimerEN = new int[6], TimerH = new int [6], TimerM = new int [6], TimerS = new int [6], TimerAM = new int [6];
    private int X = 0, TimerSlp = 0;
    /**
     * Device addresses from the launching intent; they go into every message and are handed to the
     * next screen.
     */
    private String[] address;
    /**
     * Last timer string, with one 12-character group per slot; initView shows the offsets it
     * reads.
     */
    private String TimerRaw = "";
    /**
     * Light flag from the launching intent, passed back to MenuActivity when Back is pressed.
     */
    private boolean CurrentState = true;
    private Sensor mSensor = null;
    /**
     * Messenger to the Bluetooth service. onCreate takes it from LuxActivity, and both the read
     * runnable and sendTimer send through it.
     */
    private Messenger mBluetoothLeService;
    private SensorManager mSensorManager;
    private float [] mGravity, mMagnetic;
    private Handler handler;
    private float angle_value;
    private Runnable runnable;
    private Intent mIntent;
    private MsgReceiver msgReceiver;
    /**
     * Wraps the binder in a Messenger on connect and clears it on disconnect, replacing the one
     * taken from LuxActivity.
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
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);                   
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);   
	    setContentView(R.layout.activity_timer);
	    res = getResources();
	    // Parses TimerRaw and binds every view; the header, rows and switches used below stay null
	    // until this returns.
	    initView();
	    TimerHBtn.setText(""+MySingleton.getInstance().getDeviceName()); 
	    mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mBluetoothLeService = LuxActivity.mBluetoothLeService;
        
        // The launching intent must carry an address extra, since clone is called on the result
        // directly.
        address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
   	    CurrentState = getIntent().getBooleanExtra("light", true); 
   	   	
	    // Listens for the RECEIVER action, whose TimerRaw extra refreshes the list; onDestroy
	    // unregisters it.
	    msgReceiver = new MsgReceiver();
   		IntentFilter intentFilter = new IntentFilter();
   		intentFilter.addAction("com.example.communication.RECEIVER");
   		registerReceiver(msgReceiver, intentFilter);
   		
   		// The service is started by action name limited to this package; onDestroy stops it with
   		// the same intent.
   		mIntent = new Intent("com.example.communication.MSG_ACTION");
   		mIntent.setPackage(getPackageName());
   		startService(mIntent);
	    
	    handler = new Handler();  	
	    // Asks the service for the timers of the addressed devices. It is posted once here and
	    // again after every sendTimer.
	    runnable = new Runnable() { 		
	    	  public void run() 
	    	  {  	 		  
				Message msg = Message.obtain(null, BluetoothLeService.MSG_READ_TIMER);
				Bundle bb = new Bundle();
				bb.putStringArray("address", address.clone());					
				msg.setData(bb);   
				try { 
					mBluetoothLeService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
	    		  
	    	  } 
	    };
	    
	   	// The same runnable object is reused for each post, so removeCallbacks in onDestroy
	   	// cancels every pending read.
	   	handler.postDelayed(runnable, 200);
	   	System.out.println("XXX Activity GetTimer Update XXX");
	    
		// The five row handlers are identical except for the slot number in CTimer.
		LL_Timer1.setOnClickListener(new LinearLayout.OnClickListener()
		{
			public void onClick(View v) 
			{            	
	            //宣告一個Intent，設定要銜接到哪一個Activity
				int CTimer =1;
				// Passes this slot's values to TimerSettingActivity through the singleton;
				// initView reads them back when TimeChange is 1. Finishing means the list is
				// rebuilt from onCreate when it is next started.
				MySingleton.getInstance().setTimerNo(CTimer);
				MySingleton.getInstance().setTimeH(TimerH[CTimer]);
				MySingleton.getInstance().setTimeM(TimerM[CTimer]);	
				MySingleton.getInstance().setTimerON(TimerON[CTimer]);	
				Intent intent = new Intent(TimerActivity.this,TimerSettingActivity.class);		
	    		intent.putExtra("address", address);			
				startActivity(intent);
				TimerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
				TimerActivity.this.finish();
			}
		});	
		
		LL_Timer2.setOnClickListener(new LinearLayout.OnClickListener()
		{
			public void onClick(View v) 
			{            	
	            //宣告一個Intent，設定要銜接到哪一個Activity
				int CTimer =2;
				MySingleton.getInstance().setTimerNo(CTimer);
				MySingleton.getInstance().setTimeH(TimerH[CTimer]);
				MySingleton.getInstance().setTimeM(TimerM[CTimer]);	
				MySingleton.getInstance().setTimerON(TimerON[CTimer]);	
				Intent intent = new Intent(TimerActivity.this,TimerSettingActivity.class);		
	    		intent.putExtra("address", address);			
				startActivity(intent);
				TimerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
				TimerActivity.this.finish();
			}
		});		
		
		LL_Timer3.setOnClickListener(new LinearLayout.OnClickListener()
		{
			public void onClick(View v) 
			{            	
	            //宣告一個Intent，設定要銜接到哪一個Activity
				int CTimer =3;
				MySingleton.getInstance().setTimerNo(CTimer);
				MySingleton.getInstance().setTimeH(TimerH[CTimer]);
				MySingleton.getInstance().setTimeM(TimerM[CTimer]);	
				MySingleton.getInstance().setTimerON(TimerON[CTimer]);	
				Intent intent = new Intent(TimerActivity.this,TimerSettingActivity.class);		
	    		intent.putExtra("address", address);			
				startActivity(intent);
				TimerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
				TimerActivity.this.finish();
			}
		});	
		
		LL_Timer4.setOnClickListener(new LinearLayout.OnClickListener()
		{
			public void onClick(View v) 
			{            	
	            //宣告一個Intent，設定要銜接到哪一個Activity
				int CTimer =4;
				MySingleton.getInstance().setTimerNo(CTimer);
				MySingleton.getInstance().setTimeH(TimerH[CTimer]);
				MySingleton.getInstance().setTimeM(TimerM[CTimer]);	
				MySingleton.getInstance().setTimerON(TimerON[CTimer]);	
				Intent intent = new Intent(TimerActivity.this,TimerSettingActivity.class);		
	    		intent.putExtra("address", address);			
				startActivity(intent);
				TimerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
				TimerActivity.this.finish();
			}
		});	
		
		LL_Timer5.setOnClickListener(new LinearLayout.OnClickListener()
		{
			public void onClick(View v) 
			{            	
	            //宣告一個Intent，設定要銜接到哪一個Activity
				int CTimer =5;
				MySingleton.getInstance().setTimerNo(CTimer);
				MySingleton.getInstance().setTimeH(TimerH[CTimer]);
				MySingleton.getInstance().setTimeM(TimerM[CTimer]);	
				MySingleton.getInstance().setTimerON(TimerON[CTimer]);	
				Intent intent = new Intent(TimerActivity.this,TimerSettingActivity.class);		
	    		intent.putExtra("address", address);			
				startActivity(intent);
				TimerActivity.this.overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	
				TimerActivity.this.finish();
			}
		});	
		
	    // Each switch listener records the enabled state and repaints its row: orange text for ON
	    // or blue for OFF when enabled, black text on grey when disabled. It then sends that slot
	    // right away.
	    swTimer_1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
  	      @Override
  	      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
  	          
  	      	if (isChecked)
  	      	{
  	      		// Only the enabled flag changes here; the ON/OFF choice, hour and minute keep
  	      		// their parsed values.
  	      		TimerEN[1] = 1;
  	      		if (TimerON[1] ==1)
  	      			txtON_1.setTextColor(0xFFFF9600);
  	      		else
  	      			txtON_1.setTextColor(0xFF76AAFF);
  	      		
  	      		LL_Timer1.setBackgroundColor(0xFFFEFEFE);		      		
  	      	}	
  	      	else
  	      	{
  	      		TimerEN[1] = 0;
	      		txtON_1.setTextColor(0xFF000000);
	      		LL_Timer1.setBackgroundColor(0xFFEAEAEA);   	      		
  	      	}        
  		    sendTimer(1);
  	      }
  	    });

	    swTimer_2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		          
		      	if (isChecked)
		      	{
		      		TimerEN[2] = 1;
   	      		if (TimerON[2] ==1)
   	      			txtON_2.setTextColor(0xFFFF9600);
   	      		else
   	      			txtON_2.setTextColor(0xFF76AAFF);
		      		LL_Timer2.setBackgroundColor(0xFFFEFEFE);		      		
		      	}	
		      	else
		      	{
		      		TimerEN[2] = 0;
   	      		txtON_2.setTextColor(0xFF000000);
		      		LL_Timer2.setBackgroundColor(0xFFEAEAEA);   	      		
		      	}        
			    sendTimer(2);
		      }
		});
	
	    swTimer_3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		          
		      	if (isChecked)
		      	{
				TimerEN[3] = 1;
   	      		if (TimerON[3] ==1)
   	      			txtON_3.setTextColor(0xFFFF9600);
   	      		else
   	      			txtON_3.setTextColor(0xFF76AAFF);
		      		LL_Timer3.setBackgroundColor(0xFFFEFEFE);
		      	}	
		      	else
		      	{
		      		TimerEN[3] = 0;
   	      		txtON_3.setTextColor(0xFF000000);
		      		LL_Timer3.setBackgroundColor(0xFFEAEAEA);   	      		
		      	}        
			    sendTimer(3);
		      }
		});
	    
	    swTimer_4.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		          
		      	if (isChecked)
		      	{
		      		TimerEN[4] = 1;
   	      		if (TimerON[4] ==1)
   	      			txtON_4.setTextColor(0xFFFF9600);
   	      		else
   	      			txtON_4.setTextColor(0xFF76AAFF);
		      		LL_Timer4.setBackgroundColor(0xFFFEFEFE);		      		
		      	}	
		      	else
		      	{
		      		TimerEN[4] = 0;
   	      		txtON_4.setTextColor(0xFF000000);
		      		LL_Timer4.setBackgroundColor(0xFFEAEAEA);   	      		
		      	}        
			    sendTimer(4);
		      }
		});
	    
	    swTimer_5.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		      @Override
		      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		          
		      	if (isChecked)
		      	{
		      		TimerEN[5] = 1;
   	      		if (TimerON[5] ==1)
   	      			txtON_5.setTextColor(0xFFFF9600);
   	      		else
   	      			txtON_5.setTextColor(0xFF76AAFF);
		      		LL_Timer5.setBackgroundColor(0xFFFEFEFE);		      		
		      	}	
		      	else
		      	{
		      		TimerEN[5] = 0;
   	      		txtON_5.setTextColor(0xFF000000);
		      		LL_Timer5.setBackgroundColor(0xFFEAEAEA);		      		
		      	}        
			    sendTimer(5);
		      }
		});
	    
    }
	@Override
	protected void onResume() 
	{		
		super.onResume(); 
	}
	@Override
	protected void onStop() 
	{	
		super.onStop(); 
	}
	@Override
	protected void onPause() 
	{
		// Applies the fade animation every time this activity pauses, including when another
		// screen opens over it.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);	    		     		
		super.onPause();				
	}	
	@Override
	//定義BACK 鍵,回到MenuActivity
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// Back opens MenuActivity with the addresses and light flag, then finishes; the super call
		// still runs afterwards with the same key.
		if (keyCode ==KeyEvent.KEYCODE_BACK)
		{
            Intent intent = new Intent(TimerActivity.this,MenuActivity.class);
   	    	intent.putExtra("address", address);            
   		    intent.putExtra("light", CurrentState);            
            startActivity(intent);
            finish();			
		}
		return super.onKeyDown(keyCode, event);
	}	
    /**
     * Writes one slot to the device. The low nibble is 0x04 for ON or 0x08 for OFF, plus 1 when
     * enabled, and the slot number is added as a multiple of 0x10. For example, slot 3, ON and
     * enabled gives 0x30 + 0x04 + 1 = 0x35 (53). The low digits 5, 4, 9 and 8 are exactly the
     * status digits initView decodes.
     */
    private void sendTimer (int TimerNo)
    {
    	Message msg = Message.obtain(null, BluetoothLeService.MSG_SET_TIMER);
    	Bundle bb = new Bundle();
    	int TimeST=0;
    	// Any TimerON value other than 1 is encoded as OFF.
    	if (TimerON[TimerNo] == 1)
    		TimeST = 0x04;
    	else
    		TimeST = 0x08;
    	if (TimerEN[TimerNo] == 1)
    		TimeST++;
    	// Slots 1 to 5 add 0x10 to 0x50, so the high nibble identifies the timer.
    	TimeST += TimerNo*0x10;
    		
		bb.putStringArray("address", address.clone());
		bb.putInt("TimerST", TimeST);
		bb.putInt("TH", TimerH[TimerNo]);
		bb.putInt("TM", TimerM[TimerNo]);
		msg.setData(bb);
		System.out.println("XXX Timer Update: TimerST"+ TimeST+"TH"+TimerH[TimerNo]+"TM"+TimerM[TimerNo]);
		try {
			mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		// Queues another timer read 200 ms later. Each toggle posts its own read, so quick toggles
		// queue several.
		handler.postDelayed(runnable, 200);
    }
    
    /**
     * Parses the string, applies any pending edit, then binds and paints all five rows. Each
     * 12-character group has a decimal status digit at offset 1, two hex hour digits at 3 and two
     * hex minute digits at 6. A malformed string would throw here, so the onCreate path relies on
     * MySingleton already holding a valid one.
     */
    private void initView()
    {
    	TimerRaw = MySingleton.getInstance().getTimerRaw();
    	int TO =1 , TH=3, TM=6, TS =9;

		for (int i=1; i < 6; i++)
		{
			// Status digit: 9 is OFF and enabled, 8 is OFF and disabled, 5 to 7 are ON and
			// enabled, and 0 to 4 are ON and disabled. These match the low nibble sendTimer
			// builds.
			if (Integer.parseInt(TimerRaw.substring(TO, (TO+1)))>= 8)
			{
				if (Integer.parseInt(TimerRaw.substring(TO, (TO+1))) > 8)
				{
					System.out.println("XXXX" + TimerRaw);
					TimerON[i] = 0;
					TimerEN[i] = 1;
				}
				else	
				{
					System.out.println("XXXX" + TimerRaw);
					TimerON[i] = 0;
					TimerEN[i] = 0;
				}
			}
			else if (Integer.parseInt(TimerRaw.substring(TO, (TO+1))) > 4)
			{
				System.out.println("XXXX" + TimerRaw);
				TimerON[i] = 1;
				TimerEN[i] = 1;
			}
			else
			{
				System.out.println("XXXX" + TimerRaw);
				TimerON[i] = 1;
				TimerEN[i] = 0;
			}
			// Hours and minutes are hex. A group with hour 0D and minute 1E gives 13 and 30, which
			// is shown below as 01:30 PM.
			TimerH[i] = Integer.parseInt(TimerRaw.substring(TH, (TH+2)),16);
			// Hours 12 to 23 are PM (0); hours 0 to 11 are AM (1).
			if (TimerH[i] >= 12)
				TimerAM[i] = 0;
			else
				TimerAM[i] = 1;
			TimerM[i] = Integer.parseInt(TimerRaw.substring(TM, (TM+2)),16);
			TimerS[i] = Integer.parseInt(TimerRaw.substring(TS, (TS+2)),16);	
			TO += 12;
			TH += 12;
			TM += 12;
		}
	    	
		// When TimeChange is 1, the hour, minute and ON flag held in MySingleton replace the
		// parsed values for one slot, and that slot is marked enabled. Resetting the flag to 0
		// keeps later refreshes from applying the same edit again.
		if (MySingleton.getInstance().getTimeChange()==1)
		{			
			int	SetTimerNo = MySingleton.getInstance().getTimerNo();
			if (MySingleton.getInstance().getTimeH() >= 12)
				TimerAM[SetTimerNo] = 0;
			else
				TimerAM[SetTimerNo] = 1;			
			TimerH[SetTimerNo] = MySingleton.getInstance().getTimeH();	
			TimerM[SetTimerNo] = MySingleton.getInstance().getTimeM();	
			TimerON[SetTimerNo] = MySingleton.getInstance().getTimerON();	
			TimerEN[SetTimerNo] = 1;
			MySingleton.getInstance().setTimeChange(0);
		}
    	// 12-hour display: PM hours drop 12 and a result of 0 becomes 12. So hour 0 shows 12 AM,
    	// hour 12 shows 12 PM and hour 23 shows 11 PM, each padded to two digits.
    	int TempH;
    	DecimalFormat formatter = new DecimalFormat("00");
	    // TimerHBtn is looked up here, so onCreate can set its text only after initView has run.
	    TimerHBtn = (TextView) findViewById(R.id.TimerHBtn);    
	    TimerHBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		txtTimer_1 = (TextView)this.findViewById(R.id.txtTimer_1);
		if (TimerAM[1] == 0)
			TempH = TimerH[1]-12;
		else
			TempH = TimerH[1];
		if (TempH ==0)
			TempH =12;
		txtTimer_1.setText(formatter.format(TempH)+":"+formatter.format(TimerM[1]));
		txtTimer_1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[2] == 0)
			TempH = TimerH[2]-12;
		else
			TempH = TimerH[2];
		if (TempH ==0)
			TempH =12;
		txtTimer_2 = (TextView)this.findViewById(R.id.txtTimer_2);
		txtTimer_2.setText(formatter.format(TempH)+":"+formatter.format(TimerM[2]));
		txtTimer_2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[3] == 0)
			TempH = TimerH[3]-12;
		else
			TempH = TimerH[3];
		if (TempH ==0)
			TempH =12;
		txtTimer_3 = (TextView)this.findViewById(R.id.txtTimer_3);
		txtTimer_3.setText(formatter.format(TempH)+":"+formatter.format(TimerM[3]));
		txtTimer_3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[4] == 0)
			TempH = TimerH[4]-12;
		else
			TempH = TimerH[4];
		if (TempH ==0)
			TempH =12;
		txtTimer_4 = (TextView)this.findViewById(R.id.txtTimer_4);
		txtTimer_4.setText(formatter.format(TempH)+":"+formatter.format(TimerM[4]));
		txtTimer_4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[5] == 0)
			TempH = TimerH[5]-12;
		else
			TempH = TimerH[5];
		if (TempH ==0)
			TempH =12;
		txtTimer_5 = (TextView)this.findViewById(R.id.txtTimer_5);
		txtTimer_5.setText(formatter.format(TempH)+":"+formatter.format(TimerM[5]));
		txtTimer_5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		
		txtAM_1 = (TextView)this.findViewById(R.id.txtAM_1);
		txtAM_1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[1] == 0)
			txtAM_1.setText("PM");
		else
			txtAM_1.setText("AM");
		txtAM_2 = (TextView)this.findViewById(R.id.txtAM_2);
		txtAM_2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[2] == 0)
			txtAM_2.setText("PM");
		else
			txtAM_2.setText("AM");
		txtAM_3 = (TextView)this.findViewById(R.id.txtAM_3);
		txtAM_3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[3] == 0)
			txtAM_3.setText("PM");
		else
			txtAM_3.setText("AM");
		txtAM_4 = (TextView)this.findViewById(R.id.txtAM_4);
		txtAM_4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[4] == 0)
			txtAM_4.setText("PM");
		else
			txtAM_4.setText("AM");
		txtAM_5 = (TextView)this.findViewById(R.id.txtAM_5);
		txtAM_5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerAM[5] == 0)
			txtAM_5.setText("PM");
		else
			txtAM_5.setText("AM");
		
		txtON_1 = (TextView)this.findViewById(R.id.txtON_1);
		txtON_1.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerON[1] ==1)
			txtON_1.setText("ON");
		else
			txtON_1.setText("OFF");
		txtON_2 = (TextView)this.findViewById(R.id.txtON_2);
		txtON_2.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerON[2] ==1)
			txtON_2.setText("ON");
		else
			txtON_2.setText("OFF");
		txtON_3 = (TextView)this.findViewById(R.id.txtON_3);
		txtON_3.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerON[3] ==1)
			txtON_3.setText("ON");
		else
			txtON_3.setText("OFF");
		txtON_4 = (TextView)this.findViewById(R.id.txtON_4);
		txtON_4.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerON[4] ==1)
			txtON_4.setText("ON");
		else
			txtON_4.setText("OFF");
		txtON_5 = (TextView)this.findViewById(R.id.txtON_5);
		txtON_5.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		if (TimerON[5] ==1)
			txtON_5.setText("ON");
		else
			txtON_5.setText("OFF");
		

		LL_Timer1 = (LinearLayout) findViewById(R.id.LL_Timer1);  
		LL_Timer2 = (LinearLayout) findViewById(R.id.LL_Timer2);
		LL_Timer3 = (LinearLayout) findViewById(R.id.LL_Timer3);
		LL_Timer4 = (LinearLayout) findViewById(R.id.LL_Timer4);
		LL_Timer5 = (LinearLayout) findViewById(R.id.LL_Timer5);
		// Every row starts light grey, and the switch block below repaints enabled rows white.
		LL_Timer1.setBackgroundColor(0xFFF1F1F1);    
		LL_Timer2.setBackgroundColor(0xFFF1F1F1);
		LL_Timer3.setBackgroundColor(0xFFF1F1F1);
		LL_Timer4.setBackgroundColor(0xFFF1F1F1);
		LL_Timer5.setBackgroundColor(0xFFF1F1F1);
	   	   
	    // In onCreate these setChecked calls run before the switch listeners are attached, so
	    // nothing is sent. When MsgReceiver runs initView again, a switch that changes fires its
	    // listener, which repaints the row and sends that timer.
	    swTimer_1 = (Switch)this.findViewById(R.id.swTimer_1);	    	       
		if (TimerEN[1] ==1)	
		{
			swTimer_1.setChecked(true);
	      	if (TimerON[1] ==1)
      			txtON_1.setTextColor(0xFFFF9600);
      		else
      			txtON_1.setTextColor(0xFF76AAFF);

			LL_Timer1.setBackgroundColor(0xFFFEFEFE); 
		}
		else
			swTimer_1.setChecked(false);
	    swTimer_2 = (Switch)this.findViewById(R.id.swTimer_2);	       
		if (TimerEN[2] ==1)	
		{
			swTimer_2.setChecked(true);
			if (TimerON[2] ==1)
      			txtON_2.setTextColor(0xFFFF9600);
      		else
      			txtON_2.setTextColor(0xFF76AAFF);
			LL_Timer2.setBackgroundColor(0xFFFEFEFE);    
		}
		else
			swTimer_2.setChecked(false);
	    swTimer_3 = (Switch)this.findViewById(R.id.swTimer_3);	       
		if (TimerEN[3] ==1)	
		{
			swTimer_3.setChecked(true);
			if (TimerON[3] ==1)
      			txtON_3.setTextColor(0xFFFF9600);
      		else
      			txtON_3.setTextColor(0xFF76AAFF);
			LL_Timer3.setBackgroundColor(0xFFFEFEFE);   
		}
		else
			swTimer_3.setChecked(false);
	    swTimer_4 = (Switch)this.findViewById(R.id.swTimer_4);	       
		if (TimerEN[4] ==1)	
		{
			swTimer_4.setChecked(true);
			if (TimerON[4] ==1)
      			txtON_4.setTextColor(0xFFFF9600);
      		else
      			txtON_4.setTextColor(0xFF76AAFF);
			LL_Timer4.setBackgroundColor(0xFFFEFEFE);    
		}
		else
			swTimer_4.setChecked(false);
	    swTimer_5 = (Switch)this.findViewById(R.id.swTimer_5);	       
		if (TimerEN[5] ==1)	
		{
			swTimer_5.setChecked(true);
			if (TimerON[5] ==1)
      			txtON_5.setTextColor(0xFFFF9600);
      		else
      			txtON_5.setTextColor(0xFF76AAFF);
			LL_Timer5.setBackgroundColor(0xFFFEFEFE);    
		}
		else
			swTimer_5.setChecked(false);
	    
    } 
    /**
     * Checks the same offsets initView parses for all five timers, so a string that passes cannot
     * make that parsing throw. The minimum of 56 is the end of the last minute field (6 + 4*12 +
     * 2). Seconds are checked only at 9-10.
     */
    private static boolean isTimerRawValid(String raw)
    {
    	// Rejecting null here lets onReceive pass a missing extra straight in.
    	if (raw == null || raw.length() < 56)
    		return false;
    	try {
    		for (int i = 0; i < 5; i++)
    		{
    			Integer.parseInt(raw.substring(1 + i*12, 2 + i*12));
    			Integer.parseInt(raw.substring(3 + i*12, 5 + i*12), 16);
    			Integer.parseInt(raw.substring(6 + i*12, 8 + i*12), 16);
    		}
    		Integer.parseInt(raw.substring(9, 11), 16);
    	} catch (NumberFormatException e) {
    		return false;
    	}
    	return true;
    }
    /**
     * Undoes the setup from onCreate. Cancelling the queued read keeps the runnable from sending
     * after the activity is gone.
     */
    @Override
	protected void onDestroy() 
	{   	
	   	stopService(mIntent);
		unregisterReceiver(msgReceiver);  
		handler.removeCallbacks(runnable); 		
		super.onDestroy();
	}     
   	
/**
 * Handles the RECEIVER broadcast registered in onCreate. A receiver registered this way runs on
 * the main thread, so initView can touch views directly.
 */
public class MsgReceiver extends BroadcastReceiver{
    	  
    @Override
    public void onReceive(Context context, Intent intent) {
	
    	String raw = intent.getStringExtra("TimerRaw");
    	// A missing or malformed string is ignored, and the last good list stays on screen.
    	if (!isTimerRawValid(raw))
    		return;
    	TimerRaw = raw;
    	// Storing the string also lets the next onCreate start from it.
    	MySingleton.getInstance().setTimerRaw(TimerRaw);//將設定好的參數傳入Singleton裡面儲存
    	// initView rereads the string from MySingleton, so it has to run after the store above.
    	initView();
		System.out.println("XXX TimerRaw Reeive XXX  : "+TimerRaw);
	}	
   	} 
    
}
