/*
 * Shows the lamp's main menu and keeps the lamp state in the shared MySingleton while the menu is
 * open. onCreate reuses the Messenger held by LuxActivity and sends it commands that carry the
 * device address array. It also starts a repeating sleep and bulb poll and a one-time init
 * sequence, and registers a broadcast receiver for the replies. The receiver decodes sleep time,
 * the timer string, bulb channel values and a lock string into the singleton, and treats the lock
 * reply as proof that the connection is up. The menu buttons open feature screens and finish this
 * one, while an 8-second timer closes the menu, or exits the process on a repeated failure, if no
 * lock reply arrives.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

import java.util.Calendar;

public class MenuActivity extends Activity {

	public static final String MIME_TEXT_PLAIN = "text/plain";
	public static final String TAG = "Atom_Nfc";
	//NFC Manage
	
	private NfcAdapter mNfcAdapter;
	/**
	 * Header text that shows the device name from the singleton, drawn in the asset font that
	 * initView sets.
	 */
	private TextView menuHBtn= null;
	private ProgressDialog ConDialog;
	//Button Object
	private ImageButton     whiteTitleSwitchBtn = null;
	private ImageButton		LigBtn				= null;	
	private ImageButton		ColBtn  			= null;	
	private ImageButton		SoundBtn  			= null;	
	private ImageButton		SunBtn  			= null;	
	private ImageButton		TimBtn				= null;	
	private ImageButton		SlpBtn  			= null;	
	
	//object
	private LayoutInflater inflater = null;
	private Resources   res = null;
	private SharedPreferences  sPre = null;
	/**
	 * Device addresses taken from the launching intent; every outgoing message carries a clone of
	 * this array, and every feature screen receives it.
	 */
	private String[] address;
	private Intent mIntent;
	/**
	 * Copied from LuxActivity's static field in onCreate; every delayed send below assumes it is
	 * non-null by the time it runs, the earliest being 50 ms after creation.
	 */
	private Messenger 			 mBluetoothLeService;
	
	private MsgReceiver msgReceiver;
	private String TimerRaw = ""; 
	/**
	 * Stays 0 until a Type 3 broadcast with a lock string arrives, or is set to 1 at once when
	 * FirstRun is already non-zero; it gates both the timeout dialog and runInitData.
	 */
	private int BTConnected = 0;
	private int from = 1;
	private int SlpT = 0;
	private int BulbON = 0;
	private int BulbC = 0;
	private int BulbW = 0;
	private int BulbR = 0;
	private int BulbG = 0;
	private int BulbB = 0;
	/**
	 * CWlv is the 1 to 11 warm/cool level derived in case 2 of the receiver; Lightlv is the larger
	 * of the C and W channel values.
	 */
	private int CWlv = 0;
	private int Lightlv = 0;
	private int RunCW = 0;
	private String LockST="TEMP";
	/**
	 * Set to 1 after the first lock string is handled, so later lock broadcasts to this instance
	 * are ignored.
	 */
	private int LockON=0;
	private String LOCKPASS ="ILOVEUBB";
	/**
	 * Count of consecutive connection timeouts, persisted in the singleton as ConErr, which picks
	 * between finishing and exiting on the next timeout.
	 */
	private int ErrNo = 0;
	private boolean CurrentState = true;
	private boolean isFirst = true;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back closes the menu, and the default key handling still runs afterwards.
		if(keyCode == KeyEvent.KEYCODE_BACK) {

			MenuActivity.this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Toggles the same six buttons that initView disables and UnHold enables.
	 */
	public void changeViewState(boolean isEnable){

		LigBtn.setEnabled(isEnable);
		ColBtn.setEnabled(isEnable);
		SoundBtn.setEnabled(isEnable);
		SunBtn.setEnabled(isEnable);
		TimBtn.setEnabled(isEnable);
		SlpBtn.setEnabled(isEnable);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN);
				
		setContentView(R.layout.actvity_menu);
		res = getResources();
		isFirst = true;
		
		inflater = LayoutInflater.from(this);
		
		initView();			
		ErrNo = MySingleton.getInstance().getConErr();
		
		menuHBtn.setText(""+ MySingleton.getInstance().getDeviceName());
		System.out.println("####getFirstRun : " + MySingleton.getInstance().getFirstRun());
		mBluetoothLeService =LuxActivity.mBluetoothLeService;
	
		// The extra must be present; the cast relies on the array holding Strings.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		System.out.println("@@@@@@@@@Arrress: "+ address);
		MySingleton.getInstance().setBTaddress(address);
		// A non-zero FirstRun means an earlier menu visit already finished the init sequence, so
		// no connecting dialog or timeout is set up.
		if(MySingleton.getInstance().getFirstRun() !=0){	
			BTConnected =1;
		}				
			
		if(BTConnected==0){
			ConDialog = ProgressDialog.show(MenuActivity.this, "", "Connecting....", true);
			Handler ConnectTime = new Handler();
			ConnectTime.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 8 s with no lock reply, the first timeout stores ConErr 1 and only
					// closes the menu. A second consecutive timeout closes it and calls restart,
					// which ends the process.
					if(BTConnected==0){
						ConDialog.dismiss();
						if(ErrNo < 1){
							ErrNo++;
							MySingleton.getInstance().setConErr(ErrNo);
						new AlertDialog.Builder(MenuActivity.this)
						.setTitle("Connection Time Out")
						.setMessage("Please connect again")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								MenuActivity.this.finish();

							}
						})
						.setIcon(android.R.drawable.ic_dialog_alert).show();
						}
						else {
							new AlertDialog.Builder(MenuActivity.this)
							.setTitle("Connection Time Out")
							.setMessage("Resetting the connection")
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									MenuActivity.this.finish();
									restart(1);
								}
							})
							.setIcon(android.R.drawable.ic_dialog_alert).show();
							}
						}
					else {
						// A lock reply within the 8 s resets the consecutive-timeout count.
						MySingleton.getInstance().setConErr(0);
					}				
					
				}
			}, 8000);
			
		}
		// Buttons start disabled while ONHold is 0 and are enabled 1.2 s later; UnHold sets ONHold
		// to 1, so this delay happens once per process.
		if(MySingleton.getInstance().getONHold()==0){			
			Handler handlerHold = new Handler();
			handlerHold.postDelayed(new Runnable() {
				@Override
				public void run() {			
					UnHold();
				}
			}, 1200);
		}
		Handler handlerLOCK = new Handler();
		handlerLOCK.postDelayed(new Runnable() {
			@Override
			public void run() {			
				// Sends message code 48 with the address 50 ms after creation.
				Message msg = Message.obtain(null,48);
				Bundle bb = new Bundle();
				bb.putStringArray("address", address.clone());
				msg.setData(bb);
				try {
					mBluetoothLeService.send(msg);
				} catch (RemoteException e1) {
					e1.printStackTrace();
				}
			}
		}, 50);
		
		// The sleep/bulb poll starts at 200 ms and the init poll at 100 ms; onDestroy removes
		// both.
		handlerSleep.postDelayed(runnable, 200);
		initDataLoop.postDelayed(runInitData, 100);
		
		
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		// Service replies arrive as broadcasts with this action; the receiver is unregistered in
		// onDestroy.
		intentFilter.addAction("com.example.communication.RECEIVER");
		registerReceiver(msgReceiver, intentFilter);
		
		mIntent = new Intent("com.example.communication.MSG_ACTION");
		// Setting the package restricts the action intent to a service in this app; onDestroy
		// stops the service with the same intent.
		mIntent.setPackage(getPackageName());
        startService(mIntent);
        		
		// Each feature button forwards the address and finishes the menu, so coming back means
		// starting a new MenuActivity, which runs onCreate again.
		LigBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, LightTouchActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});
		
		ColBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, RGBModeTouchActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});
		SoundBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, SoundActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});		
		SunBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, SafeFlashActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});		
		SlpBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, SleepActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});	
		TimBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {				
				Intent intent = new Intent(MenuActivity.this, TimerActivity.class);
				intent.putExtra("address", address);
				startActivity(intent);					
				overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
				MenuActivity.this.finish();				
			}			
		});
	}
	/**
	 * Sends MSG_WHITE_RESET with a copy of the address array.
	 */
	private void sendWhiteReset(){	
		Message msg = Message.obtain(null,BluetoothLeService.MSG_WHITE_RESET);
		Bundle bb = new Bundle();
		bb.putStringArray("address", address.clone());
		msg.setData(bb);	
		try {
			mBluetoothLeService.send(msg);
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Ends the whole process with exit status 2.
	 */
	public void restart(int delay) {		
        System.exit(2);
    }
	@Override
	protected void onPause() {	   
		overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
		super.onPause();
	    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onDestroy() {
	    // The service is stopped and the receiver removed before the pending poll callbacks are
	    // cleared.
	    stopService(mIntent);
	    unregisterReceiver(msgReceiver);
	    handlerSleep.removeCallbacks(runnable);
	    initDataLoop.removeCallbacks(runInitData);
	    super.onDestroy();
	}
	/**
	 * On connect, replaces the shared messenger with one wrapping the new binder; on disconnect it
	 * clears the field.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {			
	     public void onServiceConnected(ComponentName componentName, IBinder service) {

	    	 mBluetoothLeService =new Messenger(service);
	    }
	  
	    public void onServiceDisconnected(ComponentName componentName) {
	    	mBluetoothLeService = null;
	    }
	};
	/**
	 * Besides enabling the buttons, records in the singleton that the startup hold is over.
	 */
	private void UnHold(){
		
		LigBtn.setEnabled(true);
		ColBtn.setEnabled(true);
		SoundBtn.setEnabled(true);
		SunBtn.setEnabled(true);
		SlpBtn.setEnabled(true);
		TimBtn.setEnabled(true);
		MySingleton.getInstance().setONHold(1);
	}
	private void initView(){	
			
			menuHBtn= (TextView) findViewById(R.id.MenuHBtn);
			Typeface face=Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf");
			menuHBtn.setTypeface(face); 	
			LigBtn				= (ImageButton) findViewById(R.id.LigBtn);
			ColBtn  			= (ImageButton) findViewById(R.id.ColBtn);
			SoundBtn  			= (ImageButton) findViewById(R.id.SoundBtn);		
			SunBtn  			= (ImageButton) findViewById(R.id.SunBtn);
			SlpBtn  			= (ImageButton) findViewById(R.id.SlpBtn);
			TimBtn				= (ImageButton) findViewById(R.id.TimBtn);
			if(MySingleton.getInstance().getONHold()==0){
			LigBtn.setEnabled(false);
			ColBtn.setEnabled(false);
			SoundBtn.setEnabled(false);
			SunBtn.setEnabled(false);
			SlpBtn.setEnabled(false);
			TimBtn.setEnabled(false);
			}
	}
	private Handler handlerSleep = new Handler();
	/**
	 * Requests the sleep remaining time, then 200 ms later the bulb state. It re-posts itself
	 * every 5 s until a sleep reply of 0 arrives or the activity is destroyed.
	 */
	private Runnable runnable = new Runnable() {
		public void run() {
			
			Message msg = Message.obtain(null,BluetoothLeService.MSG_READ_SLEEP);
			Bundle bb = new Bundle();
			bb.putStringArray("address", address.clone());
			msg.setData(bb);
			try {
				mBluetoothLeService.send(msg);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			 handlerSleep.postDelayed(this, 5000);
				Handler handler1 = new Handler();
				handler1.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						Message msg = Message.obtain(null,BluetoothLeService.MSG_READ_BULB);
						Bundle bb = new Bundle();
						bb.putStringArray("address", address.clone());
						msg.setData(bb);
						try {
							mBluetoothLeService.send(msg);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}, 200);
		}
	};
	
	private Handler initDataLoop = new Handler();
	// Polls until connected, then requests the initial bulb state once
	private Runnable runInitData = new Runnable() {
    public void run() {

    	// Runs initData once, when the lock reply has arrived and init has not yet run in this
    	// process. It stops if FirstRun is already 1, and otherwise polls again in 100 ms.
    	if(BTConnected != 0 && MySingleton.getInstance().getFirstRun()==0){
			System.out.println("++++++++++++++getFirstRun  " + MySingleton.getInstance().getFirstRun() );
			initData();
			MySingleton.getInstance().setFirstRun(1);
			initDataLoop.removeCallbacks(runInitData);
		}else if(MySingleton.getInstance().getFirstRun()==1){
			
			initDataLoop.removeCallbacks(runInitData);
		}else
		{
			initDataLoop.postDelayed(this, 100);
		}
	}
	};
	/**
	 * The delays are counted from this call and are staggered so the requests reach the service in
	 * order: sleep poll at 150 ms, bulb read at 450, timer read at 650 and clock sync at 750.
	 */
	private void initData(){
		
		handlerSleep.postDelayed(runnable, 150);
				
		Handler handler1 = new Handler();
		handler1.postDelayed(new Runnable() {
			@Override
			public void run() {

				Message msg = Message.obtain(null,BluetoothLeService.MSG_READ_BULB);
				Bundle bb = new Bundle();
				bb.putStringArray("address", address.clone());
				msg.setData(bb);
				try {
					mBluetoothLeService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}, 450);
		Handler handler2 = new Handler();
		handler2.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				Message msg = Message.obtain(null,BluetoothLeService.MSG_READ_TIMER);
				Bundle bb = new Bundle();
				bb.putStringArray("address", address.clone());
				msg.setData(bb);
				try {
					mBluetoothLeService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		}, 650); 
		Handler handler3 = new Handler();
		handler3.postDelayed(new Runnable() {
			@Override
			public void run() {
				
				// Sends the phone's local hour, minute and second at send time; for example
				// 21:05:09 goes out as 21, 5 and 9.
				Message msg = Message.obtain(null,BluetoothLeService.MSG_SYNC_TIME);
				Bundle bb = new Bundle();
				Calendar cal = Calendar.getInstance();
				bb.putStringArray("address", address.clone());
				bb.putInt("CTimeH", cal.get(Calendar.HOUR_OF_DAY));
				bb.putInt("CTimeM", cal.get(Calendar.MINUTE));
				bb.putInt("CTimeS", cal.get(Calendar.SECOND));
				System.out.println("H: " + cal.get(Calendar.HOUR_OF_DAY) + " M: " +
				cal.get(Calendar.MINUTE) + " S: "+ cal.get(Calendar.SECOND));
				msg.setData(bb);
				try {
					mBluetoothLeService.send(msg);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				System.out.println("Bulb ST : ");
			}
		}, 750);
	}
	
	
	public class MsgReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// The default of 8 matches no case, so a broadcast without Type is ignored.
			int Type = intent.getIntExtra("Type", 8);
				
			switch(Type){
			case 0:		
				// 88888 marks a missing extra, so only real values are stored. A value of 0 means
				// the sleep timer has ended, and the 5-second poll stops.
				SlpT = intent.getIntExtra("SleepRestT", 88888);
				if(SlpT !=88888){
					MySingleton.getInstance().setSlpTime(SlpT);
					if(SlpT == 0){
						handlerSleep.removeCallbacks(runnable);
					}
					System.out.println("XXX SleepRestT XXX  : " + SlpT);
				}				
			break;
		case 1:
			// The timer reply is stored as the raw string, unparsed.
			TimerRaw = intent.getStringExtra("TimerRaw");
			MySingleton.getInstance().setTimerRaw(TimerRaw);
			
		break;
		case 2:
			// 8888, and 8 for BulbON, mark missing extras. The C/W pair, the RGB triple and BulbON
			// are each stored only when all of their values are present.
			BulbC = intent.getIntExtra("BulbC", 8888);
			BulbW = intent.getIntExtra("BulbW", 8888);
			BulbR = intent.getIntExtra("BulbR", 8888);
			BulbG = intent.getIntExtra("BulbG", 8888);
			BulbB = intent.getIntExtra("BulbB", 8888);
			BulbON = intent.getIntExtra("BulbON", 8);
			if(BulbC != 8888 && BulbW != 8888){
			MySingleton.getInstance().setBulbC(BulbC);
			MySingleton.getInstance().setBulbW(BulbW);
			System.out.println("XXXXXX C: " + BulbC + " W: " +BulbW);
			
			
				
				// The larger channel becomes the brightness. tempX is the larger value divided by
				// the smaller, times 10, in integer math, so the thresholds 50, 25 and 16 mean
				// ratios of 5, 2.5 and 1.6. For example, C=200 and W=10 gives 2000/10=200, so CWlv
				// is 10; C=100 and W=60 gives 1000/60=16, so CWlv is 8.
				if(BulbC > BulbW){
					Lightlv = BulbC;
					
					// When W is 0 the ratio is undefined, and pure C maps to the top level, 11.
					if(BulbW != 0){

						int tempX  = BulbC*10/BulbW;
					tempX  = tempX*10/10;
					System.out.println("XXXX: " + tempX);
					if(tempX >= 50)
						CWlv = 10;
					else if(tempX >= 25)
						CWlv = 9;
					else if(tempX >= 16)
						CWlv = 8;							
					else 
						CWlv = 7;
												
					}else{
						CWlv = 11;
					}
				}
				else if (BulbW > BulbC){
					// Mirror of the C side with levels 2 to 5: W=90 and C=30 gives 900/30=30, so
					// CWlv is 3; C equal to 0 gives 1, pure W.
					Lightlv = BulbW;
					if(BulbC != 0){

						int tempX  = BulbW*10/BulbC;
						tempX  = tempX*10/10;
						System.out.println("XXXX: " + tempX);
						
								if(tempX >= 50)
									CWlv = 2;
								else if(tempX >= 25)
									CWlv = 3;
								else if(tempX >= 16)
									CWlv = 4;							
								else
									CWlv = 5;
								
								
					}else{
						CWlv = 1;
					}
				}
				else {
					// Equal channels, including both 0, give the middle level 6.
					Lightlv = BulbC;
					CWlv = 6;
				}
			
			MySingleton.getInstance().setCWlv(CWlv);
			MySingleton.getInstance().setLightlv(Lightlv);	
		}
			if(BulbR != 8888 && BulbG != 8888 && BulbB != 8888){
			MySingleton.getInstance().setR(BulbR);
			MySingleton.getInstance().setG(BulbG);
			MySingleton.getInstance().setB(BulbB);
			System.out.println("XXXXXX R: " + BulbR + " G: " +BulbG + " B: " +BulbB);
			}
			if(BulbON != 8){
				MySingleton.getInstance().setBulbON(BulbON);
				System.out.println("XXX BulbON XXX  : " + BulbON);
			}
			
			
		break;
		case 3:
			
			 // Only the first non-null lock string is acted on. If it matches LOCKPASS the menu
			 // stays open; otherwise LockActivity opens and the menu finishes. In both cases the
			 // connection is marked up, which cancels the timeout outcome and lets runInitData
			 // start.
			 LockST = intent.getStringExtra("LOCK");
				if(LockST !=null && LockON==0){
				if(LockST.equals(LOCKPASS)){
					System.out.println("++++++++++++++LOCK PASS++++++++++++++++"+ LockST +"+++++");
					
					}else{
						System.out.println("++++++++++++++LOCK WRONG++++++++++++++++"+ LockST);
						Intent intentLock = new Intent(MenuActivity.this, LockActivity.class);
						intentLock.putExtra("address", address);
						startActivity(intentLock);					
						overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
						MenuActivity.this.finish();  
					}
				LockON=1;	
				BTConnected =1;
				// ConDialog exists only when FirstRun was 0 in onCreate, so this check avoids
				// dismissing a dialog that was never created.
				if(MySingleton.getInstance().getFirstRun()==0){
				ConDialog.dismiss();
				}
			}
		break;
		}
		}
	}
}
