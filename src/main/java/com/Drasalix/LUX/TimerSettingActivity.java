/*
 * Lets the user edit one timer's hour, minute and on/off mode, starting from the values held in
 * MySingleton. initView loads those values into the picker and buttons, and the listeners then
 * update SetTimeH, SetTimeM and SetTimerON as the user acts. Nothing is sent until the back key:
 * onKeyDown compares the fields with the singleton and, if any differ, SetTimer stores them and
 * sends a MSG_SET_TIMER message through the Messenger shared from LuxActivity. The activity then
 * restarts TimerActivity with the same address and light extras and finishes.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.Drasalix.LUX.service.BluetoothLeService;

public class TimerSettingActivity extends Activity{
    private Intent mIntent;
    private Resources res = null;
    private TextView TimerSetHBtn =null;
    private ImageButton BtnTimerON =null;
    private ImageButton BtnTimerOFF =null;
        private TimePicker TimerSet =null;
    private SensorManager mSensorManager;
    private int btnRGBValue = 0;
    private int from = 1;

    private int SleepEn = 0;

    private int SetTimeH = 0;
    private int SetTimeM = 0;
    private int SetTimerON = 0;
    private int TimerNo=0;
    private int X = 0;
    private int TimerSlp = 0;
    private float[] mGravity;
    private float[] mMagnetic;
    private float angle_value;


    /**
     * Light state read from the launching intent; it is only passed back unchanged to
     * TimerActivity.
     */
    private boolean CurrentState=true;
    private Sensor mSensor = null;

    /**
     * Device addresses from the launching intent, forwarded both to the service message and to
     * TimerActivity.
     */
    private String[] address;

    private Messenger mBluetoothLeService;
    /**
     * Wraps the bound service's binder in a Messenger and clears it on disconnect, so SetTimer
     * sends through whichever messenger is current.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {//Activity和Service通讯的
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = new Messenger(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_timer_setting);
        res = this.getResources();// 获取资源
        initView();// 初始化UI
        TimerSetHBtn.setText("" + MySingleton.getInstance().getDeviceName());
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // SetTimer sends through this shared messenger, so LuxActivity must already hold a
        // connected one when the back key is pressed.
        mBluetoothLeService = LuxActivity.mBluetoothLeService;
        // The "address" extra is required: if it is absent, the clone call throws a
        // NullPointerException.
        address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
        CurrentState = getIntent().getBooleanExtra("light", true);


        // Only records the picked time; the singleton and the device are untouched until the back
        // key.
        TimerSet.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener()

        {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                SetTimeH = hourOfDay;
                SetTimeM = minute;
            }
        });


        BtnTimerON.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                SetTimerON = 1;
                BtnTimerON.setImageResource(R.drawable.btn_timer_on);
                BtnTimerOFF.setImageResource(R.drawable.btn_timer_off_di);
            }
        });


        BtnTimerOFF.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTimerON = 0;
                BtnTimerON.setImageResource(R.drawable.btn_timer_on_di);
                BtnTimerOFF.setImageResource(R.drawable.btn_timer_off);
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
    protected void  onPause(){

        // Set before super.onPause so that the fade animation applies to the transition away from
        // this screen.
        super.overridePendingTransition(R.anim.fade_in, R.anim.fade_out); //淡入淡出动画效果
        super.onPause();
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            // 只有设置有变化时才发送定时器命令
            boolean timeM =  SetTimeM!=MySingleton.getInstance().getTimeM();
            boolean timeH =  SetTimeH!=MySingleton.getInstance().getTimeH();
            boolean switchON = (SetTimerON!=MySingleton.getInstance().getTimerON());


            // Each comparison is against the last values saved in the singleton, so pressing back
            // without changes sends nothing; for example, moving the minute from 30 to 31 and back
            // to 30 sends no command.
            if (timeM|timeH|switchON){
                SetTimer();
                System.out.println("XXX Start Timer");
            }



            // Runs whether or not a command was sent, returning to the timer screen with the same
            // extras.
            Intent intent = new Intent(TimerSettingActivity.this,TimerActivity.class);
            intent.putExtra("address",address);
            intent.putExtra("light",CurrentState);
            startActivity(intent);
            finish();
        }

        return super.onKeyDown(keyCode, event);
    }

    private void SetTimer(){
        // 命令值：开/关标志加1，高四位为定时器编号
        int TimeST;
        if(SetTimerON==1){

            TimeST = 4;
        }
        else{
            TimeST = 8;
        }
        // Worked values: timer on gives 4+1 = 5 and off gives 8+1 = 9; with TimerNo 2 these become
        // 5+32 = 37 and 9+32 = 41.
        TimeST = TimeST+1;
        TimeST = TimeST + TimerNo*16;


        // The singleton is updated before sending, so it holds the new values even if send throws
        // RemoteException.
        MySingleton.getInstance().setTimeChange(1);
        MySingleton.getInstance().setTimeH(SetTimeH);
        MySingleton.getInstance().setTimeM(SetTimeM);
        MySingleton.getInstance().setTimerON(SetTimerON);
        Message msg = Message.obtain(null, BluetoothLeService.MSG_SET_TIMER);//给service发送定时器命令
        Bundle bb = new Bundle();
        // A clone is put in the bundle, so later changes to address do not alter the queued
        // message.
        bb.putStringArray("address", address.clone());
        bb.putInt("TimerST", TimeST);
        bb.putInt("TH", SetTimeH);
        bb.putInt("TM", SetTimeM);
        msg.setData(bb);
        try {
            mBluetoothLeService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 初始化UI
     */
    private void initView() {

        TimerSetHBtn = (TextView) findViewById(R.id.TimerSetHBtn);
        TimerSetHBtn.setTypeface(Typeface.createFromAsset(getAssets(),"fonts/WalkwayExpandBold.ttf"));
        BtnTimerON =(ImageButton)findViewById(R.id.Btn_Timer_ON);
        BtnTimerOFF =(ImageButton)findViewById(R.id.Btn_Timer_OFF);
        TimerSet = (TimePicker) findViewById(R.id.TimerPicker);
        SetTimeH = MySingleton.getInstance().getTimeH();
        SetTimeM = MySingleton.getInstance().getTimeM();
        SetTimerON = MySingleton.getInstance().getTimerON();
        TimerNo = MySingleton.getInstance().getTimerNo();
        // The time listener is attached after initView returns, so setting the picker here does
        // not call onTimeChanged.
        TimerSet.setCurrentHour(SetTimeH);
        TimerSet.setCurrentMinute(SetTimeM);


        // Only the off case swaps images; when the stored mode is on, the buttons keep the images
        // set by the layout.
        if (SetTimerON == 0){
            BtnTimerON.setImageResource(R.drawable.btn_timer_on_di);
            BtnTimerOFF.setImageResource(R.drawable.btn_timer_off);
        }

    }

    /**
     * Returns the azimuth in degrees, the first of the three orientation angles; mGravity and
     * mMagnetic must already hold accelerometer and magnetic readings, because getRotationMatrix
     * reads both.
     */
    private float getDirection(){
        float[] temp = new float[9];
        float[] R = new float[9];
        SensorManager.getRotationMatrix( temp, null,mGravity,mMagnetic);
        // Remaps so that device Z serves as the new Y axis, giving angles for a device held
        // upright.
        SensorManager.remapCoordinateSystem(temp, SensorManager.AXIS_X,
                SensorManager.AXIS_Z, R);
        float[] values = new float[3];
        SensorManager.getOrientation(R, values);
        for(int i=0;i<values.length;i++){
           // Converts each angle from radians to degrees; for example, 1.5708 rad becomes about
           // 90.
           Double degrees = (values[i] * 180) / Math.PI;
            values[i] = degrees.floatValue();
        }
        return values[0];
    }




    protected void onDestroy() {
        super.onDestroy();

    }

}
