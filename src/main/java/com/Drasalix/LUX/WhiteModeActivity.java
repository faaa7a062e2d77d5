/*
 * Runs the white-light control screen: colour-temperature and brightness bars with plus and minus
 * steps, an on/off toggle, a night button, and dialogs for an on/off timer and a wake-up time.
 * Each control builds a Message and hands it to sendMessage, which attaches the device addresses,
 * the progress value, the four schedule fields and the light state before sending it through the
 * Messenger taken from LuxActivity in onCreate. When the launch extra "from" is 1, the first
 * message is preceded by a reset and a 200 ms pause. When it is 3, a reset is posted 200 ms after
 * creation. Accepted dialog times are stored in private preferences so that each dialog reopens
 * prefilled.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.Drasalix.LUX.service.BluetoothLeService;

public class WhiteModeActivity extends Activity{
        /**
         * Preference file and keys for the dialogs; values are stored as the text the user typed,
         * not as parsed numbers, so a leading zero such as "07" survives.
         */
        private static final String MARLIGHT_BLE = "marlight_ble";
        private static final String WHITE_TURN_ON_FIRST = "white_turn_on_first";
        private static final String WHITE_TURN_ON_SEC = "white_turn_on_sec";
        private static final String WHITE_TURN_OFF_FIRST = "white_turn_off_first";
        private static final String WHITE_TURN_OFF_SEC = "white_turn_off_sec";
        private static final String WHITE_WAKE_UP_FIRST = "white_wake_up_first";
        private static final String WHITE_WAKE_UP_SEC = "white_wake_up_sec";

        private TextView whiteTitleHomeBtn = null;
        private TextView whiteTitleRGBBtn = null;
        private ImageButton whiteTitleSwitchBtn = null;
        private ImageButton whiteCCTMinus = null;
        private ImageButton whiteCCTPlus = null;
        private ImageButton whiteBightnessMinus = null;
        private ImageButton whiteBightnessPlus = null;
        private ImageButton whiteBtnTimer = null;
        private ImageButton whiteBtnWakeUp = null;
        private ImageButton whiteBtnNight = null;
        private SeekBar whiteCCTSeekBar = null;
        private SeekBar whiteBightnessSeekBar = null;

        public static final String INSTANCE_WHITE = "instance_white";

        private LayoutInflater inflater = null;
        /**
         * Holds the preference values read when a dialog opens; they are reloaded on every open
         * and only serve to prefill the fields.
         */
        private String strTurnOnFirst = "";
        private String strTurnOnSec = "";
        private String strTurnOffFirst = "";
        private String strTurnOffSec = "";
        private String strWakeUpFirst = "";
        private String strWakeUpSec = "";
        private Resources res = null;
        private SharedPreferences sPre = null;
        /**
         * Device addresses copied from the launching intent; every outgoing bundle gets its own
         * clone of this array rather than the array itself.
         */
        private String[] address;
        /**
         * Launch source from the "from" extra, default 1. A value of 1 makes the first sendMessage
         * call send a reset first, 3 schedules a delayed reset in onCreate, and any other value
         * does neither.
         */
        private int from = 1;
        /**
         * Whether the light is on. It decides which controls are enabled and travels as "light" in
         * every message built by sendMessage.
         */
        private boolean CurrentState = true;
        /**
         * One-shot flag so that, when from is 1, the reset goes out before only the first message
         * of this activity instance; onCreate sets it back to true.
         */
        private boolean isFirst = true;

        /**
         * Sets and clears the same mBluetoothLeService field that onCreate fills from LuxActivity,
         * so whichever assignment came last is the one used.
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
         * Target for all outgoing messages; it may be null, in which case send throws inside the
         * catch blocks and the message is dropped with only a stack trace.
         */
        private Messenger mBluetoothLeService;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Back finishes the activity, and the key is still passed on to the superclass
                // handler.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                        finish();
                }
                return super.onKeyDown(keyCode, event);
        }

        /**
         * Builds one bundle per message. Example: with from 1, the first bar move to 40 clears
         * isFirst, sends the reset, blocks the calling thread for 200 ms, then sends the bar
         * message with progress 40. Later calls skip straight to the send.
         */
        private void sendMessage(Message msg, int progress) {
                try {
                        Bundle bb = new Bundle();
                        bb.putStringArray("address", address.clone());
                        bb.putInt("progress", progress);
                        // Schedule fields are 0 until a dialog assigns them, and they are sent
                        // with every message type, not only timer ones.
                        bb.putInt("startHour", startHour);
                        bb.putInt("startMinute", startMinute);
                        bb.putInt("endHour", endHour);
                        bb.putInt("endMinute", endMinute);
                        bb.putBoolean("light", CurrentState);
                        msg.setData(bb);
                        // The sleep runs on the thread that called sendMessage, which for these
                        // listeners is the UI thread, so the screen is held for 200 ms while the
                        // reset leads.
                        if (from == 1 && isFirst) {
                                isFirst = false;
                                sendWhiteReset();
                                Thread.sleep(200);
                        }
                        // Any exception here or above, such as a RemoteException from a dead
                        // service or a null Messenger, is swallowed by the catch below.
                        mBluetoothLeService.send(msg);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        /**
         * The home, RGB and power buttons are left out, so the user can still switch the light
         * back on or leave while the other controls are disabled.
         */
        public void changeViewState(boolean isEnable) {
                whiteCCTSeekBar.setEnabled(isEnable);
                whiteBightnessSeekBar.setEnabled(isEnable);
                whiteCCTMinus.setEnabled(isEnable);
                whiteCCTPlus.setEnabled(isEnable);
                whiteBightnessMinus.setEnabled(isEnable);
                whiteBightnessPlus.setEnabled(isEnable);
                whiteBtnTimer.setEnabled(isEnable);
                whiteBtnWakeUp.setEnabled(isEnable);
                whiteBtnNight.setEnabled(isEnable);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Window features must be requested before setContentView, so this order is
                // required.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                setContentView(R.layout.actvity_white_mode);
                res = getResources();
                isFirst = true;
                inflater = LayoutInflater.from(this);
                // initView runs after setContentView so findViewById can find the views, and
                // before changeViewState and the listeners, which use those fields.
                initView();
                // Reads LuxActivity's static Messenger once; if it is null at this point, messages
                // fail until the service connection sets the field.
                mBluetoothLeService = LuxActivity.mBluetoothLeService;
                // Requires the launching intent to carry "address" as a string array; without it,
                // clone throws and onCreate fails.
                address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
                from = getIntent().getIntExtra("from", 1);
                CurrentState = getIntent().getBooleanExtra("light", true);
                // Controls start enabled or disabled to match the incoming light state, which
                // defaults to on.
                changeViewState(CurrentState);
                whiteCCTSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }



                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_CCT_CHANGE);
                                sendMessage(msg, progress);
                        }
                });

                whiteBightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
                                sendMessage(msg, progress);
                        }
                });

                whiteTitleHomeBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                finish();
                        }
                });

                whiteTitleRGBBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Hands the addresses and light state to the RGB screen with no
                                // "from" extra, then finishes, so Back from there does not return
                                // here.
                                Intent intent = new Intent(WhiteModeActivity.this, RGBModeActivity.class);
                                intent.putExtra("address", address);
                                intent.putExtra("light", CurrentState);
                                startActivity(intent);
                                finish();
                        }
                });

                whiteTitleSwitchBtn.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_ON_OFF);
                                // The state is flipped before sendMessage reads it, so the
                                // outgoing "light" value is the new state, and the controls change
                                // first.
                                CurrentState = !CurrentState;
                                changeViewState(CurrentState);
                                sendMessage(msg, 0);
                        }
                });

                whiteCCTMinus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // setProgress clamps to the bar's range, so at 0 a further minus
                                // leaves the value unchanged and no change callback or message
                                // follows.
                                whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getProgress() - 1);
                        }
                });

                whiteCCTMinus.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                                // Returning false leaves the long press unconsumed, so releasing
                                // it still performs the click and steps the bar once.
                                return false;
                        }
                });

                whiteCCTPlus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Steps the bar up by one; at the maximum the value stays put and
                                // nothing is sent.
                                whiteCCTSeekBar.setProgress(whiteCCTSeekBar.getProgress() + 1);
                        }
                });

                whiteCCTPlus.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                                return false;
                        }
                });

                whiteBightnessMinus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Same single-step pattern as the colour-temperature minus button,
                                // applied to brightness.
                                whiteBightnessSeekBar.setProgress(whiteBightnessSeekBar.getProgress() - 1);
                        }
                });

                whiteBightnessMinus.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                                return false;
                        }
                });

                whiteBightnessPlus.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // Same single-step pattern as the colour-temperature plus button,
                                // applied to brightness.
                                whiteBightnessSeekBar.setProgress(whiteBightnessSeekBar.getProgress() + 1);
                        }
                });

                whiteBightnessPlus.setOnLongClickListener(new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(View v) {
                                return false;
                        }
                });

                whiteBtnTimer.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // The dialog is prefilled from preferences, where each accepted
                                // entry is kept. A key with no stored value gives an empty field.
                                sPre = getSharedPreferences(MARLIGHT_BLE, MODE_PRIVATE);
                                strTurnOnFirst = sPre.getString(WHITE_TURN_ON_FIRST, "");
                                strTurnOnSec = sPre.getString(WHITE_TURN_ON_SEC, "");
                                strTurnOffFirst = sPre.getString(WHITE_TURN_OFF_FIRST, "");
                                strTurnOffSec = sPre.getString(WHITE_TURN_OFF_SEC, "");

                                AlertDialog.Builder builder = new AlertDialog.Builder(WhiteModeActivity.this);
                                View contentView = inflater.inflate(R.layout.white_timer_dialog_view, null);
                                final EditText whiteDiagTurnOnET1 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOnET1);
                                final EditText whiteDiagTurnOnET2 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOnET2);
                                final EditText whiteDiagTurnOffET1 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOffET1);
                                final EditText whiteDiagTurnOffET2 = (EditText) contentView.findViewById(R.id.whiteDiagTurnOffET2);
                                whiteDiagTurnOnET1.setText(strTurnOnFirst);
                                whiteDiagTurnOnET2.setText(strTurnOnSec);
                                whiteDiagTurnOffET1.setText(strTurnOffFirst);
                                whiteDiagTurnOffET2.setText(strTurnOffSec);
                                builder.setView(contentView);
                                builder.setTitle(R.string.white_dag_title);
                                builder.setNegativeButton(R.string.white_dag_btn_negetive, null);
                                builder.setPositiveButton(R.string.white_dag_btn_positive, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // Fields are trimmed, so surrounding spaces such as
                                                // " 7 " still parse, and the trimmed text is what
                                                // gets stored.
                                                String turnOnET1 = whiteDiagTurnOnET1.getText().toString().trim();
                                                String turnOnET2 = whiteDiagTurnOnET2.getText().toString().trim();
                                                String turnOffET1 = whiteDiagTurnOffET1.getText().toString().trim();
                                                String turnOffET2 = whiteDiagTurnOffET2.getText().toString().trim();
                                                try {
                                                        // All four values are parsed before any range check;
                                                        // an empty or non-numeric field throws
                                                        // NumberFormatException, which the catch turns into
                                                        // the same hint toast.
                                                        startHour = Integer.parseInt(turnOnET1);
                                                        startMinute = Integer.parseInt(turnOnET2);
                                                        endHour = Integer.parseInt(turnOffET1);
                                                        endMinute = Integer.parseInt(turnOffET2);
                                                        // Hours must be 0–23 and minutes 0–59. Example: 7
                                                        // and 30 pass, while 24 for the hour shows the hint
                                                        // and keeps the dialog's values out of preferences.
                                                        if (startHour < 0 || startMinute < 0
                                                                || startHour > 23 || startMinute > 59) {
                                                                Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
                                                                return;
                                                        }
                                                        if (endHour < 0 || endMinute < 0
                                                                || endHour > 23 || endMinute > 59) {
                                                                Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
                                                                return;
                                                        }
                                                } catch (Exception e) {
                                                        Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
                                                        return;
                                                }
                                                // Preferences are written only after every check
                                                // passes, so a rejected entry leaves the previously
                                                // stored text for the next prefill.
                                                sPre.edit().putString(WHITE_TURN_ON_FIRST, turnOnET1).putString(WHITE_TURN_ON_SEC, turnOnET2)
                                                                .putString(WHITE_TURN_OFF_FIRST, turnOffET1).putString(WHITE_TURN_OFF_SEC, turnOffET2).apply();
                                                // 设置多个开关
                                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_TIMER);
                                                // The bundle carries the start and end fields just
                                                // parsed, with progress 0.
                                                sendMessage(msg, 0);
                                                Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint1, Toast.LENGTH_SHORT).show();
                                        }
                                });
                                builder.show();
                        }
                });

                whiteBtnWakeUp.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                sPre = getSharedPreferences(MARLIGHT_BLE, MODE_PRIVATE);
                                strWakeUpFirst = sPre.getString(WHITE_WAKE_UP_FIRST, "");
                                strWakeUpSec = sPre.getString(WHITE_WAKE_UP_SEC, "");

                                AlertDialog.Builder builder = new AlertDialog.Builder(WhiteModeActivity.this);
                                View contentView = inflater.inflate(R.layout.white_wake_up_view, null);
                                final EditText whiteDiagWET1 = (EditText) contentView.findViewById(R.id.whiteDiagWET1);
                                final EditText whiteDiagWET2 = (EditText) contentView.findViewById(R.id.whiteDiagWET2);
                                whiteDiagWET1.setText(strWakeUpFirst);
                                whiteDiagWET2.setText(strWakeUpSec);
                                builder.setView(contentView);
                                builder.setPositiveButton(R.string.white_dag_btn_positive, new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                                // Unlike the timer dialog, these fields are not
                                                // trimmed, so text with surrounding spaces fails to
                                                // parse and shows the hint.
                                                String strWhiteDiagW1 = whiteDiagWET1.getText().toString();
                                                String strWhiteDiagW2 = whiteDiagWET2.getText().toString();
                                                try {
                                                        // The wake-up time goes into endHour and endMinute,
                                                        // the same fields as the timer's off time; the start
                                                        // fields keep whatever they held before.
                                                        endHour = Integer.parseInt(strWhiteDiagW1);
                                                        endMinute = Integer.parseInt(strWhiteDiagW2);
                                                        if (endHour < 0 || endMinute < 0
                                                                || endHour > 23 || endMinute > 59) {
                                                                Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
                                                                return;
                                                        }
                                                } catch (Exception e) {
                                                        Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint, Toast.LENGTH_SHORT).show();
                                                        return;
                                                }
                                                // Stored only when both values are in range, which
                                                // keeps the next prefill to the last accepted
                                                // wake-up time.
                                                sPre.edit().putString(WHITE_WAKE_UP_FIRST, strWhiteDiagW1).putString(WHITE_WAKE_UP_SEC, strWhiteDiagW2).apply();
                                                // 唤醒闹钟
                                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_WAKE_UP);
                                                // Sent with the wake-up time in the end fields and
                                                // progress 0.
                                                sendMessage(msg, 0);
                                                Toast.makeText(WhiteModeActivity.this, R.string.white_dag_btn_positive_hint1, Toast.LENGTH_SHORT).show();
                                        }
                                });
                                builder.setNegativeButton(R.string.white_dag_btn_negetive, null);
                                builder.show();
                        }
                });

                whiteBtnNight.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                                // The night command carries progress 0 along with the current
                                // schedule fields and light state.
                                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_NIGHT);
                                sendMessage(msg, 0);
                        }
                });
                // from 为 3 时延迟 200 毫秒发送白光重置
                if (from == 3) {
                        // The Handler posts to the UI thread's queue, so the reset runs 200 ms
                        // after onCreate without blocking. It bypasses sendMessage, so isFirst is
                        // unaffected.
                        new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                        sendWhiteReset();
                                }
                        }, 200);
                }
        }

        /**
         * The reset carries only a copy of the addresses, with no progress, schedule or light
         * state. Like sendMessage, it catches any exception, so a null Messenger drops it.
         */
        private void sendWhiteReset() {
                Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_RESET);
                Bundle bb = new Bundle();
                bb.putStringArray("address", address.clone());
                msg.setData(bb);
                try {
                        mBluetoothLeService.send(msg);
                } catch (Exception e) {
                        e.printStackTrace();
                }
        }

        @Override
        protected void onPause() {
                super.onPause();
        }

        @Override
        protected void onResume() {
                super.onResume();
        }

        /**
         * Binds every view field; each lookup depends on the layout already set in onCreate.
         */
        private void initView() {
                whiteTitleHomeBtn = (TextView) findViewById(R.id.whiteTitleHomeBtn);
                whiteTitleRGBBtn = (TextView) findViewById(R.id.whiteTitleRGBBtn);
                whiteTitleSwitchBtn = (ImageButton) findViewById(R.id.whiteTitleSwitchBtn);
                whiteCCTMinus = (ImageButton) findViewById(R.id.whiteCCTMinus);
                whiteCCTPlus = (ImageButton) findViewById(R.id.whiteCCTPlus);
                whiteBtnNight = (ImageButton) findViewById(R.id.whiteBtnNight);
                whiteBtnWakeUp = (ImageButton) findViewById(R.id.whiteBtnWakeUp);
                whiteBtnTimer = (ImageButton) findViewById(R.id.whiteBtnTimer);
                whiteCCTSeekBar = (SeekBar) findViewById(R.id.whiteCCTSeekBar);
                whiteBightnessMinus = (ImageButton) findViewById(R.id.whiteBightnessMinus);
                whiteBightnessPlus = (ImageButton) findViewById(R.id.whiteBightnessPlus);
                whiteBightnessSeekBar = (SeekBar) findViewById(R.id.whiteBightnessSeekBar);
        }
        /**
         * Schedule fields shared by both dialogs and sendMessage; the dialogs assign them and
         * every outgoing bundle reads them.
         */
        private int startHour = 0;
        private int startMinute = 0;
        private int endHour = 0;
        private int endMinute = 0;
}
