/*
 * Drives a connected light from a full-screen page with three color modes, a brightness slider, a
 * speed slider and shake-to-toggle. Every command becomes a Message whose Bundle carries the
 * target addresses, its parameters and the current on/off flag, and is sent through the Messenger
 * taken from LuxActivity at creation. Choosing a mode first uploads two or three color slots
 * spaced 100 ms apart, then a delayed start command packs speed and mode into one int. Slot colors
 * are scaled by the last brightness level, and the shake detector flips the on/off flag that every
 * later message carries.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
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
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

/**
 * Listens to the accelerometer itself; it registers in onResume and unregisters in both onPause
 * and onStop.
 */
public class SafeFlashActivity extends Activity implements SensorEventListener {
    private TextView safHomeBtn = null;
    private TextView TSafSpeed = null;
    private TextView TSafBri = null;
    private TextView Ttap = null;
    private ImageView safImg = null;
    private SeekBar safBightnessSeekBar = null;
    private SeekBar safSpeedSeekBar = null;
    private LayoutInflater inflater = null;
    private Messenger mBluetoothLeService;
    /**
     * Target device addresses from the launching intent; each outgoing bundle gets its own clone
     * of this array.
     */
    private String address[];
    private Resources res = null;
    private SharedPreferences sPre = null;
    private int from = 1;
    /**
     * On/off flag written into every outgoing bundle under "light"; only the shake handler changes
     * it, and the back key passes it on to MenuActivity.
     */
    private boolean CurrentState = true;
    private boolean isFirst = true;
    /**
     * Slot number of the color most recently uploaded; the init methods overwrite it with 81, 82
     * and 83 in turn.
     */
    private int CMZcolorNo = 80;
    private int CMZcolorR = 0;
    private int CMZcolorG = 0;
    private int CMZcolorB = 0;
    /**
     * Brightness slider level, starting at 10; slot channels are computed as level * base / 10
     * with integer division, so level 5 turns 255 into 127 and 160 into 80.
     */
    private int CMZcolorCR = 10;
    /**
     * Current mode, cycled 1, 2, 3, 1 by taps on the mode image.
     */
    private int CMode = 1;
    private int SCMZcolorNo = 242;
    /**
     * Sent under "speed" as 9 minus the speed slider progress, so progress 0 gives 9 and progress
     * 9 gives 0.
     */
    private int SCMZSpeed = 0;
    /**
     * Value packed into the high nibble of SCMZMode; set from the slider at tap time in mode 2 and
     * from the slider mapping in mode 3, else 0.
     */
    private int SCMZsp = 0;
    /**
     * Low nibble of SCMZMode: 11 in mode 1, 10 in modes 2 and 3.
     */
    private int SCMZmd = 11;
    // speed in the high nibble, mode in the low nibble
    private int SCMZMode = SCMZsp * 16 + SCMZmd;
    private SensorManager mSensorManager;
    /**
     * Time of the last accelerometer sample that was processed; a toggle pushes it 500 ms into the
     * future to mute the detector.
     */
    private long lastUpdate = 0;
    private long LlastUpdate = 0;
    private static final int SHAKE_THRESHOLD = 1500;
    private static final int HAND_THRESHOLD = 60;
    private float x = 0, y = 0, z = 0;
    private float last_x = 0, last_y = 0, last_z = 0;
    /**
     * Set to 1 right after a toggle; the next detected shake only clears it, so two shakes in a
     * row give one toggle.
     */
    private int RunX = 0;
    /**
     * Bulb state as 1 for on and 0 for off, read from the singleton at creation and written back
     * after each toggle.
     */
    private int BulbON = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.actvity_safeflash);
        MySingleton.getInstance().setPartyMode(0);
        res = getResources();
        initView();
        safHomeBtn.setText("" + MySingleton.getInstance().getDeviceName());
        inflater = LayoutInflater.from(this);
        // Reuses the Messenger held in LuxActivity's static field; every send method in this class
        // goes through it.
        mBluetoothLeService = LuxActivity.mBluetoothLeService;
        // The extra is read as a CharSequence array and cast to String[]; the clone gives this
        // activity its own array.
        address = (String[]) getIntent().getCharSequenceArrayExtra("address")
                .clone();
        BulbON = MySingleton.getInstance().getBulbON();
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // Starts in mode 1, uploading slots 81 and 82 before the start command below runs.
        initCMZColorB();
        SCMZmd = 11;
        SCMZcolorNo = 242;
        SCMZsp = 0;
        // Mode 1 values: nibble 0 and mode 11 give SCMZMode 0 * 16 + 11 = 11.
        SCMZMode = SCMZsp * 16 + SCMZmd;
        SCMZSpeed = 9 - safSpeedSeekBar.getProgress();
        Handler SetCmzhandler = new Handler();
        // Color slots from initCMZColorB go out at 0 and 100 ms. The 200 ms delay places the start
        // command after both.
        SetCmzhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message Spmsg = Message.obtain(null, BluetoothLeService.MSG_CMZ_MOD);
                StartCMZColor(Spmsg, SCMZcolorNo, SCMZSpeed, SCMZMode);
            }
        }, 200);
        Handler SetBriF = new Handler();
        // Sets brightness to 9 half a second in, while CMZcolorCR stays 10, so slot colors are
        // still scaled from level 10.
        SetBriF.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msgBri = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
                BriCMZColor(msgBri, 9);
            }
        }, 500);
        safImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping advances the mode, wrapping from 3 back to 1, then reloads that mode's
                // palette and restarts the effect.
                CMode++;
                if (CMode > 3)
                    CMode = 1;
                switch (CMode) {
                    case 1:
                        safImg.setImageResource(R.drawable.safe_bicon);
                        SCMZmd = 11;
                        SCMZcolorNo = 242;
                        initCMZColorB();
                        break;
                    case 2:
                        safImg.setImageResource(R.drawable.sun_bicon);
                        SCMZmd = 10;
                        SCMZcolorNo = 242;
                        initCMZColorC();
                        break;
                    case 3:
                        safImg.setImageResource(R.drawable.rainbow_bicon);
                        SCMZmd = 10;
                        SCMZcolorNo = 243;
                        initCMZColorA();
                        break;
                    default:
                        return;
                }
                // Only mode 2 takes its speed nibble from the slider here; modes 1 and 3 restart
                // with nibble 0. Example: mode 2 with progress 3 gives speed 6 and SCMZMode 6 * 16
                // + 10 = 106.
                if (CMode == 2) {
                    SCMZSpeed = 9 - safSpeedSeekBar.getProgress();
                    SCMZsp = SCMZSpeed;
                } else
                    SCMZsp = 0;
                SCMZMode = SCMZsp * 16 + SCMZmd;
                Handler SetCmzhandler = new Handler();
                // The 300 ms wait lets every color upload go out first, including the third slot
                // that initCMZColorA posts at 200 ms.
                SetCmzhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Message Spmsg = Message
                                .obtain(null, BluetoothLeService.MSG_CMZ_MOD);
                        StartCMZColor(Spmsg, SCMZcolorNo, SCMZSpeed, SCMZMode);
                    }
                }, 300);
            }
        });
        safBightnessSeekBar
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Stored so the next palette upload scales its channels by this level;
                        // colors already sent are not re-uploaded, only the brightness command
                        // goes out. Runs on every progress change, not just user drags.
                        CMZcolorCR = progress;
                        Message msgBri = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
                        BriCMZColor(msgBri, CMZcolorCR);
                    }
                });
        safSpeedSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar,
                                          int progress, boolean fromUser) {
                // Every move resends the start command with the current slot and mode; in modes 1
                // and 2 the nibble keeps its last value and only the speed changes.
                SCMZSpeed = 9 - progress;
                // In mode 3 progress maps inversely to the nibble, 0 giving 6 down to 6 giving 0,
                // and progress above 6 returns without sending. Example: progress 2 gives nibble
                // 4, so SCMZMode is 4 * 16 + 10 = 74 with speed 7.
                if (CMode == 3) {
                    switch (progress) {
                        case 0:
                            SCMZsp = 6;
                            break;
                        case 1:
                            SCMZsp = 5;
                            break;
                        case 2:
                            SCMZsp = 4;
                            break;
                        case 3:
                            SCMZsp = 3;
                            break;
                        case 4:
                            SCMZsp = 2;
                            break;
                        case 5:
                            SCMZsp = 1;
                            break;
                        case 6:
                            SCMZsp = 0;
                            break;
                        default:
                            return;
                    }

                }
                SCMZMode = SCMZsp * 16 + SCMZmd;
                Message Spmsg = Message.obtain(null, BluetoothLeService.MSG_CMZ_MOD);
                StartCMZColor(Spmsg, SCMZcolorNo, SCMZSpeed, SCMZMode);
            }
        });
    }

    /**
     * Uploads one color slot: slot number and RGB values plus addresses and the on/off flag. A
     * RemoteException is printed and the command is dropped with no retry.
     */
    private void SetCMZColor(Message msg, int ColorNo, int ColorR,
                             int ColorG, int ColorB) {
        try {
            Bundle bb = new Bundle();
            bb.putStringArray("address", address.clone());
            bb.putInt("colorno", ColorNo);
            bb.putInt("colorr", ColorR);
            bb.putInt("colorg", ColorG);
            bb.putInt("colorb", ColorB);
            bb.putBoolean("light", CurrentState);
            msg.setData(bb);
            System.out.println("XXX Activity Set Color XXX " + ColorNo);
            mBluetoothLeService.send(msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the effect start command with slot number, the 9-minus-progress speed and the packed
     * mode int; errors are handled as in SetCMZColor.
     */
    private void StartCMZColor(Message msg3, int ColorNo, int CMZSpeed,
                               int STMode) {
        try {
            Bundle bb = new Bundle();
            bb.putStringArray("address", address.clone());
            bb.putInt("colorno", ColorNo);
            bb.putInt("speed", CMZSpeed);
            bb.putInt("mode", STMode);
            bb.putBoolean("light", CurrentState);
            msg3.setData(bb);
            System.out.println("XXX ActivityStartCMZ XXX " + msg3);
            mBluetoothLeService.send(msg3);
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Mode 1 palette: slot 81 white now and slot 82 yellow (red and green, no blue) 100 ms later;
     * at level 10 each lit channel is 255.
     */
    private void initCMZColorB() {
        Message msg = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
        CMZcolorNo = 81;
        CMZcolorR = CMZcolorCR * 255 / 10;
        CMZcolorG = CMZcolorCR * 255 / 10;
        CMZcolorB = CMZcolorCR * 255 / 10;
        SetCMZColor(msg, CMZcolorNo, CMZcolorR, CMZcolorG, CMZcolorB);
        System.out.println("initCMZColor : " + CMZcolorNo);

        // The delayed upload reads CMZcolorCR when it runs, so a brightness change within those
        // 100 ms affects only slot 82.
        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg2 = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
                CMZcolorNo = 82;
                CMZcolorR = CMZcolorCR * 255 / 10;
                CMZcolorG = CMZcolorCR * 255 / 10;
                CMZcolorB = CMZcolorCR * 0 / 10;
                SetCMZColor(msg2, CMZcolorNo, CMZcolorR, CMZcolorG,
                        CMZcolorB);
                System.out.println("initCMZColor : " + CMZcolorNo);
            }
        }, 100);

    }

    /**
     * Mode 2 palette: slot 81 from base 255/160/0 and slot 82 from 255/47/0 after 100 ms. At level
     * 4 these become 102/64/0 and 102/18/0.
     */
    private void initCMZColorC() {

        Message msg = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
        CMZcolorNo = 81;
        CMZcolorR = CMZcolorCR * 255 / 10;
        CMZcolorG = CMZcolorCR * 160 / 10;
        CMZcolorB = CMZcolorCR * 0 / 10;
        SetCMZColor(msg, CMZcolorNo, CMZcolorR, CMZcolorG, CMZcolorB);
        System.out.println("initCMZColor : " + CMZcolorNo);

        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg2 = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
                CMZcolorNo = 82;
                CMZcolorR = CMZcolorCR * 255 / 10;
                CMZcolorG = CMZcolorCR * 47 / 10;
                CMZcolorB = CMZcolorCR * 0 / 10;
                SetCMZColor(msg2, CMZcolorNo, CMZcolorR, CMZcolorG,
                        CMZcolorB);
                System.out.println("initCMZColor : " + CMZcolorNo);
            }
        }, 100);

    }

    /**
     * Mode 3 palette of three primaries: red in slot 81 at once, green in 82 at 100 ms, blue in 83
     * at 200 ms, each delayed slot reading the level when it runs.
     */
    private void initCMZColorA() {

        Message msg = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
        CMZcolorNo = 81;
        CMZcolorR = CMZcolorCR * 255 / 10;
        CMZcolorG = CMZcolorCR * 0 / 10;
        CMZcolorB = CMZcolorCR * 0 / 10;
        SetCMZColor(msg, CMZcolorNo, CMZcolorR, CMZcolorG, CMZcolorB);
        System.out.println("initCMZColor : " + CMZcolorNo);

        Handler handler1 = new Handler();
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg2 = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
                CMZcolorNo = 82;
                CMZcolorR = CMZcolorCR * 0 / 10;
                CMZcolorG = CMZcolorCR * 255 / 10;
                CMZcolorB = CMZcolorCR * 0 / 10;
                SetCMZColor(msg2, CMZcolorNo, CMZcolorR, CMZcolorG,
                        CMZcolorB);
                System.out.println("initCMZColor : " + CMZcolorNo);
            }
        }, 100);

        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            @Override
            public void run() {
                Message msg3 = Message.obtain(null, BluetoothLeService.MSG_CMZ_COL);
                CMZcolorNo = 83;
                CMZcolorR = CMZcolorCR * 0 / 10;
                CMZcolorG = CMZcolorCR * 0 / 10;
                CMZcolorB = CMZcolorCR * 255 / 10;
                SetCMZColor(msg3, CMZcolorNo, CMZcolorR, CMZcolorG,
                        CMZcolorB);
                System.out.println("initCMZColor : " + CMZcolorNo);

            }
        }, 200);
    }

    /**
     * Sends a brightness command with the level under "progress"; onCreate sends 9 and the
     * brightness slider sends its raw progress.
     */
    private void BriCMZColor(Message msgBri, int Bri) {
        try {
            Bundle bb = new Bundle();
            bb.putStringArray("address", address.clone());
            bb.putInt("progress", Bri);
            bb.putBoolean("light", CurrentState);
            msgBri.setData(bb);
            System.out.println("XXX Brightness Change XXX : " + Bri);
            mBluetoothLeService.send(msgBri);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Stops shake detection while the page is not in the foreground, then sets the fade
        // animation for the transition.
        mSensorManager.unregisterListener(this);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        super.onPause();
    }

    @Override
    protected void onStop() {
        mSensorManager.unregisterListener(this);
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SENSOR_DELAY_GAME delivers samples faster than they are handled; onSensorChanged drops
        // any arriving within 100 ms of the last one processed.
        mSensorManager.registerListener(this, mSensorManager
                        .getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_GAME);

    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Only accelerometer samples reach the detector; the magnetic-field case shares the block
        // but the type check filters it out.
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            case Sensor.TYPE_MAGNETIC_FIELD: {
                float[] values = event.values;
                int sensorType = event.sensor.getType();
                if (sensorType == Sensor.TYPE_ACCELEROMETER) {
                    long curTime = System.currentTimeMillis();
                    // This gate also mutes the detector after a toggle: lastUpdate is then the
                    // toggle time plus 500, so the next sample passes only after 600 ms. On the
                    // first sample lastUpdate is 0, so diffTime is the full epoch time and speed
                    // comes out near zero.
                    if ((curTime - lastUpdate) > 100) {
                        long diffTime = (curTime - lastUpdate);
                        lastUpdate = curTime;
                        x = values[0];
                        y = values[1];
                        z = values[2];
                        // only movement along the x axis counts as a shake
                        float speed = Math.abs(x - last_x)
                                / diffTime * 10000;
                        System.out.println(" Speed " + speed);
                        if (speed > SHAKE_THRESHOLD) {
                            System.out.println("!!!!!!!!Shake " + curTime);
                            if (RunX == 1) {
                                System.out.println("----Double " + curTime);
                                RunX = 0;
                            } else {
                                lastUpdate = 500 + curTime;
                                RunX = 1;
                                // BulbON and CurrentState flip before the send, so this on/off
                                // command already carries the new state under "light"; progress is
                                // always 0 here.
                                Message msg = Message
                                        .obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
                                if (BulbON == 0) {
                                    CurrentState = true;
                                    BulbON = 1;
                                } else {
                                    CurrentState = false;
                                    BulbON = 0;
                                }
                                sendMessage(msg, 0);
                                // Written back so other code reading the singleton sees the
                                // toggled state.
                                MySingleton.getInstance().setBulbON(BulbON);
                            }

                        }
                        // Stored for every processed sample, shake or not, so each comparison is
                        // against the previous processed reading.
                        last_x = x;
                        last_y = y;
                        last_z = z;
                    }
                }
            }
            break;
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * Sends a command with addresses, a "progress" value and the on/off flag; used for the shake
     * on/off command, which passes 0. Errors are printed and dropped.
     */
    private void sendMessage(Message msg, int progress) {
        try {
            Bundle bb = new Bundle();
            bb.putStringArray("address", address.clone());
            bb.putInt("progress", progress);
            bb.putBoolean("light", CurrentState);
            msg.setData(bb);
            mBluetoothLeService.send(msg);
            System.out.println("QQQQQQQQ");
        } catch (RemoteException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Looks up the views from actvity_safeflash and gives the four labels the same asset font;
     * must run after setContentView and before onCreate attaches listeners or sets the device
     * name.
     */
    private void initView() {
        safHomeBtn = (TextView) findViewById(R.id.safHomeBtn);
        safHomeBtn
                .setTypeface(Typeface.createFromAsset(getAssets(),
                        "fonts/WalkwayExpandBold.ttf"));
        TSafSpeed = (TextView) findViewById(R.id.TSafSpeed);
        TSafSpeed.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/WalkwayExpandBold.ttf"));
        TSafBri = (TextView) findViewById(R.id.TSafBri);
        TSafBri
                .setTypeface(Typeface.createFromAsset(getAssets(),
                        "fonts/WalkwayExpandBold.ttf"));
        safImg = (ImageView) findViewById(R.id.safImg);
        safSpeedSeekBar = (SeekBar) findViewById(R.id.safSpeedSeekBar);
        safBightnessSeekBar = (SeekBar) findViewById(R.id.safBightnessSeekBar);
        Ttap = (TextView) findViewById(R.id.Ttap);
        Ttap.setTypeface(Typeface.createFromAsset(getAssets(),
                "fonts/WalkwayExpandBold.ttf"));
        Ttap.setTextColor(Color.LTGRAY);

    }

    /**
     * Replaces the shared Messenger with one wrapping the binder on connect and clears it on
     * disconnect; each send uses whatever the field holds at call time.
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back opens MenuActivity with the addresses and current on/off flag and finishes this
        // page; the key is still passed to the superclass afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(SafeFlashActivity.this,
                    MenuActivity.class);
            intent.putExtra("address", address);
            intent.putExtra("light", CurrentState);
            startActivity(intent);
            SafeFlashActivity.this.finish();
        }
        return super.onKeyDown(keyCode, event);
    }
}
