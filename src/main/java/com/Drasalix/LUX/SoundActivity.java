/*
 * Drives the bulbs' brightness from the microphone. Each time the screen comes to the front,
 * onResume opens a fresh recorder and starts a thread that reads a buffer, computes its RMS,
 * converts it with toLevel and posts the level to the UI thread about every 100 ms. UpdateLevel
 * swaps the meter image and, only when the level changed, sends a brightness message for the
 * stored addresses through the messenger taken from LuxActivity. onPause clears the listening flag
 * and releases the recorder, so the thread ends at its next check. onCreate sets party mode 1 and
 * copies the addresses and the on/off state from the intent, and Back hands both back to
 * MenuActivity.
 */
package com.Drasalix.LUX;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Drasalix.LUX.service.BluetoothLeService;

/**
 * Sound mode: while in front it listens to the microphone, turns the loudness times the
 * sensitivity into a level 0..10, shows it and sends it to the bulbs as brightness (23).
 */
public class SoundActivity extends Activity {
	/**
	 * Sample rate in Hz, used both for the buffer size query and for the recorder.
	 */
	private static final int RATE = 8000;
	private TextView SoundHomeBtn = null, TSen = null;
	private ImageView SenImg = null;
	private SeekBar SenSeekBar = null;
	private Messenger mBluetoothLeService;
	private String[] address;
	private boolean CurrentState = true;
	/**
	 * Written on the UI thread and read by the recording thread. It is the thread's stop signal
	 * and also makes UpdateLevel ignore results posted after onPause.
	 */
	private volatile boolean listening = false;
	private AudioRecord record;
	/**
	 * Last level shown and sent. Since toLevel never returns -1, the first reading after onCreate
	 * is always sent, even 0.
	 */
	private int level = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.actvity_sound);
		MySingleton.getInstance().setPartyMode(1);
		initView();
		SoundHomeBtn.setText("" + MySingleton.getInstance().getDeviceName());
		mBluetoothLeService = LuxActivity.mBluetoothLeService;
		// The extra must be a String[] for the cast to succeed; the clone keeps the field apart
		// from the intent's array.
		address = (String[]) getIntent().getCharSequenceArrayExtra("address").clone();
		CurrentState = getIntent().getBooleanExtra("light", true);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getMinBufferSize returns bytes and can return a negative error code. Taking the maximum
		// with 1024 keeps at least 1024 bytes, which is 512 16-bit samples.
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), 1024);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, size);
		record.startRecording();
		listening = true;
		// Local copies let this thread keep reading the recorder it started with, even after a
		// later onResume replaces the field.
		final AudioRecord rec = record;
		// size is in bytes and each sample takes two, so the buffer holds size/2 shorts.
		final short[] buffer = new short[size / 2];
		new Thread() {
			@Override
			public void run() {
				while (listening) {
					// n is the number of samples read. It can be zero or negative once the
					// recorder stops, and the n > 0 check below turns that into level 0.
					int n = rec.read(buffer, 0, buffer.length);
					double sum = 0;
					for (int i = 0; i < n; i++) {
						// Squares are summed in a double: one full-scale sample squared is about
						// 1.07e9, and 512 of them would overflow an int.
						sum += (double) buffer[i] * buffer[i];
					}
					// Example: an RMS of 6553, a fifth of full scale, at the default sensitivity
					// factor 1 gives round(1.9999) = 2.
					final int heard = n > 0 ? toLevel(Math.sqrt(sum / n)) : 0;
					runOnUiThread(new Runnable() {
						public void run() {
							UpdateLevel(heard);
						}
					});
					try {
						// At most about ten level updates a second; an interrupt ends the thread.
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	@Override
	protected void onPause() {
		// Cleared before the recorder stops, so the loop exits and any results still queued are
		// dropped by UpdateLevel.
		listening = false;
		record.stop();
		record.release();
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Returns to MenuActivity with the same addresses and on/off state this screen was
			// started with, then finishes so this screen does not stay in the back stack.
			Intent intent = new Intent(SoundActivity.this, MenuActivity.class);
			intent.putExtra("address", address);
			intent.putExtra("light", CurrentState);
			startActivity(intent);
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	// Loudness (RMS of 16-bit samples) times the sensitivity (bar 0..9 gives 0.2..2) as 0..10
	private int toLevel(double rms) {
		// The default progress 4 set in initView gives a factor of exactly 1.
		double sensitivity = (SenSeekBar.getProgress() + 1) / 5.0;
		// Dividing by 32767, the 16-bit maximum, gives 0..1, which is then scaled to 0..10. The
		// cap matters at high sensitivity: a full-scale RMS at factor 2 gives 20, which is kept as
		// 10.
		return (int) Math.min(10, Math.round(rms / 32767 * 10 * sensitivity));
	}

	private void UpdateLevel(int heard) {
		// Repeats are skipped so the bulbs only get a message when the level moves.
		if (!listening || heard == level) {
			return;
		}
		level = heard;
		// The image bands are 0, 1..3, 4..5, 6..8 and 9..10.
		if (level == 0) {
			SenImg.setImageResource(R.drawable.sound_0);
		} else if (level <= 3) {
			SenImg.setImageResource(R.drawable.sound_13);
		} else if (level <= 5) {
			SenImg.setImageResource(R.drawable.sound_45);
		} else if (level <= 8) {
			SenImg.setImageResource(R.drawable.sound_68);
		} else {
			SenImg.setImageResource(R.drawable.sound_910);
		}
		Message msg = Message.obtain(null, BluetoothLeService.MSG_WHITE_BRIGHTNESS_CHANGE);
		Bundle bb = new Bundle();
		bb.putStringArray("address", address.clone());
		// Levels 9 and 10 both send progress 9.
		bb.putInt("progress", Math.min(level, 9));
		bb.putBoolean("light", CurrentState);
		msg.setData(bb);
		try {
			mBluetoothLeService.send(msg);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		SoundHomeBtn = (TextView) findViewById(R.id.SoundHomeBtn);
		SoundHomeBtn.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		TSen = (TextView) findViewById(R.id.TSen);
		TSen.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/WalkwayExpandBold.ttf"));
		SenImg = (ImageView) findViewById(R.id.SenImg);
		SenSeekBar = (SeekBar) findViewById(R.id.SenSeekBar);
		// Starts at the middle setting, sensitivity factor 1.
		SenSeekBar.setProgress(4);
	}
}
