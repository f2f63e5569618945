/*
 * Runs one recording session screen: it loads a Session named by the "ID" intent extra, shows its
 * instruction and text, and lets the user step through items, record, stop and finish. Record and
 * stop presses post delayed handler messages (what 1, obj "green" or "stop") whose delays include
 * the session's head or tail silence. The handler then switches lamps and calls the
 * RecordController's current step. Step changes and AudioRecorder level updates come back through
 * listeners that refresh the bars, count and level meter, and a clip flag in a level starts a
 * looping sound-and-vibration alert. Bluetooth sessions turn on SCO and poll the headset every
 * second, with a separate alert when it disconnects.
 */
package audiorec.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import audiorec.android.AudioRecorder.AudioRecordListener;
import audiorec.android.RecordController.StepListener;
import audiorec.android.Session.SessionListener;
import audiorec.android.SlideSwitch.SlideListener;

public class SessionActivity extends Activity {

	/**
	 * Milliseconds added to the session's head silence before the green lamp and "Recording" hint
	 * appear.
	 */
	private static final int HEAD_DELAY = 500;
	/**
	 * Milliseconds added to the session's tail silence before the "stop" message reaches the
	 * current step.
	 */
	private static final int TAIL_DELAY = 500;
	/**
	 * True selects the plain stop button and false the slide switch. It is set from config.json in
	 * initStopButton, which runs inside setupView, before init reads it.
	 */
	private boolean isClick = true;
	private ProgressBar mProgressBar;
	private TextView mRecordInfo;
	private TextView mTextScript;
	private HtmlTextView mhtmlText;
	private TextView mText;
	private TextView mInstruction;
	private TextView mRecordingHint;
	private TextView mRecordState;
	private TextView mCount;
	private Button mBtnRecord;
	private Button mBtnPre;
	private Button mBtnNext;
	private Button mBtnComplete;
	private Button mBtnStop;
	private SlideSwitch mBtnStop2;
	private Button mStop;
	private Button mBtnRetry;
	private LinearLayout ll_stop_button;
	private View mBarIdle;
	private View mBarRecording;
	private View mLampRed;
	private View mLampYellow;
	private View mLampGreen;
	private Session mSession;
	private PowerManager.WakeLock mWakeLock;

	/**
	 * Loops the clip alert sound. It is null when preparing the raw resource failed, and
	 * startNotice then only vibrates.
	 */
	MediaPlayer mediaPlayer;
	/**
	 * Loops the headset-disconnected alert sound, or is null if its preparation failed.
	 */
	MediaPlayer mediaPlayernotice;
	Vibrator vibrator;
	/**
	 * True while the clip alert runs, so repeated clipped levels do not restart it.
	 */
	boolean notice;
	/**
	 * True while the headset alert runs. The poll uses it to raise the alert only once per
	 * disconnect.
	 */
	boolean btnotice;
	/**
	 * Spinner shown by showProgressDialog. A "finished" message acts only while it is non-null: it
	 * cancels it, starts intent and closes this screen.
	 */
	ProgressDialog pd = null;
	Intent intent = null;
	BluetoothAdapter adapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupView();
		init();
	}

	/**
	 * Reads "stop_button" from config.json and matches it without case. "slide" picks the slide
	 * switch, and "click", an empty file or any other value picks the button. For example
	 * {"stop_button":"Slide"} gives isClick false. A missing key makes getString throw
	 * JSONException, which also falls back to click.
	 */
	private void initStopButton() {
		String readFromLocal = Utility.readFromLocal(StaticConfig.DIR,
				"config.json");
		try {
			if (readFromLocal.isEmpty()) {
				isClick = true;
			} else {
				JSONObject jsonObject = new JSONObject(readFromLocal);
				String string = jsonObject.getString("stop_button");
				if (string == null) {
					isClick = true;
				} else {
					if ("click".equalsIgnoreCase(string)) {
						isClick = true;
					} else if ("slide".equalsIgnoreCase(string)) {
						isClick = false;
					} else {
						isClick = true;
					}
				}

			}
			checkStopButton(isClick);
		} catch (JSONException e) {
			isClick = true;
			checkStopButton(isClick);
			e.printStackTrace();
		}
	}

	/**
	 * Hides only the control that is not used: click mode hides the slide container, and slide
	 * mode hides mBtnStop.
	 */
	private void checkStopButton(boolean isClick) {
		if (isClick) {
			ll_stop_button.setVisibility(View.GONE);
		} else {
			mBtnStop.setVisibility(View.GONE);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onResume() {
		super.onResume();
		mWakeLock.acquire();
		if (mSession.isBt()) {
			AudioManager audioManager = (AudioManager) getBaseContext()
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, true);
			audioManager.startBluetoothSco();
			audioManager.setBluetoothScoOn(true);
			RecordController.getInstance().setStep(
					new RecordStepInit(mSession));
			mHandler.postDelayed(runnable, 1000);
		} else {
			RecordController.getInstance().setStep(new RecordStepInit(mSession));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.d("xxx", "onPause current: "
				+ RecordController.getInstance().getCurrentStep());

		RecordController.getInstance().getCurrentStep().handleAbort();
		RecordController.getInstance().setStep(new RecordStepDeinit(mSession));

		if (mWakeLock.isHeld()) {
			mWakeLock.release();
		}

		turnOffLamp();
		// pending lamp and stop messages and the headset poll, which onResume posts again
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * Binds every view and listener. Any view used by init or the listeners must be found here
	 * first.
	 */
	private void setupView() {
		setContentView(R.layout.recording);
		setTitle("Session Record");

		mBtnRecord = findViewById(R.id.btnRecord);
		mBtnPre = findViewById(R.id.btnPre);
		mBtnNext = findViewById(R.id.btnNext);
		mBtnComplete = findViewById(R.id.btnComplete);
		mBtnStop = findViewById(R.id.btnStop);
		mBtnStop2 = findViewById(R.id.btnStop2);
		mStop = findViewById(R.id.stop);
		ll_stop_button = this
				.findViewById(R.id.ll_stop_button);
		mBarIdle = findViewById(R.id.buttonBarIdle);
		mBarRecording = findViewById(R.id.buttonBarRecording);

		mInstruction = findViewById(R.id.instruction);
		mInstruction.setMovementMethod(ScrollingMovementMethod.getInstance());
		mText = findViewById(R.id.text);
		mText.setMovementMethod(ScrollingMovementMethod.getInstance());
		mText.setOnClickListener(mStopNoticeClickListener);
		mInstruction.setOnClickListener(mStopNoticeClickListener);

		mTextScript = findViewById(R.id.scriptname);
		mCount = findViewById(R.id.count);
		mRecordingHint = findViewById(R.id.recording);
		mProgressBar = findViewById(R.id.progressBar);
		mRecordInfo = findViewById(R.id.recordInfo);
		mLampRed = findViewById(R.id.redLamp);
		mLampYellow = findViewById(R.id.yellowLamp);
		mLampGreen = findViewById(R.id.greenLamp);

		mBtnRecord.setOnClickListener(mRecordClickListener);
		mBtnStop.setOnClickListener(mStopClickListener);
		// The slide switch starts closed and slideable. Opening it is the slide-mode stop.
		mBtnStop2.setState(false);
		mBtnStop2.setSlideListener(new SlideListener() {

			@Override
			public void open() {
				// Locks the switch until the "stop" message closes it and makes it slideable
				// again, so a second slide cannot queue another stop meanwhile.
				mBtnStop2.setSlideable(false);
				stopNotice();
				showRedLamp();
				mRecordingHint.setText("Waiting");
				mText.setTextColor(Color.BLUE);
				// The lamp and stop messages are what 1, so removeMessages(1) cancels any pending
				// "green" or "stop" before this one is queued, and leaves the headset poll.
				// Only the latest press takes effect.
				Message message = Message.obtain(mHandler, 1);
				message.obj = "stop";
				mHandler.removeMessages(1);
				mHandler.sendMessageDelayed(message,
						mSession.getTailSilence() + TAIL_DELAY);
			}

			@Override
			public void close() {
			}
		});
		mStop.setOnClickListener(mStopSIGClickListener);
		mBtnPre.setOnClickListener(mPreClickListener);
		mBtnNext.setOnClickListener(mNextClickListener);
		// Complete opens the same finish confirmation as the sig-mode stop.
		mBtnComplete.setOnClickListener(mStopSIGClickListener);
		adapter = BluetoothAdapter.getDefaultAdapter();
		initStopButton();
	}

	@SuppressLint({ "NewApi", "InvalidWakeLockTag" })
	private void init() {
		checkDir();

		vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		mediaPlayer = new MediaPlayer();// 产生对象
		mediaPlayernotice = new MediaPlayer();// 产生对象
		notice = false;
		btnotice = false;
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayernotice.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Both players loop until stopNotice or stopBtNotice pauses them.
		mediaPlayer.setLooping(true);
		mediaPlayernotice.setLooping(true);
		AssetFileDescriptor fd = getResources().openRawResourceFd(R.raw.test);
		try {
			mediaPlayer.setDataSource(fd.getFileDescriptor(),
					fd.getStartOffset(), fd.getLength());
			fd.close();
			mediaPlayer.setVolume(1, 1);
			mediaPlayer.prepare();
		} catch (IOException e) {
			Log.w("", e);
			mediaPlayer = null;
		}
		AssetFileDescriptor fdn = getResources().openRawResourceFd(R.raw.btnotice);
		try {
			mediaPlayernotice.setDataSource(fdn.getFileDescriptor(),
					fdn.getStartOffset(), fdn.getLength());
			fdn.close();
			mediaPlayernotice.setVolume(1, 1);
			mediaPlayernotice.prepare();
		} catch (IOException e) {
			Log.w("", e);
			mediaPlayernotice = null;
		}

		showRedLamp();
		mRecordingHint.setText("");

		// finish() does not end this method. The null check stops setup only when no session was
		// set, as when the ID extra is missing.
		checkSessionId();
		if (mSession == null) {
			return;
		}
		mSession.setInfoUpdateListener(mSessionListener);
		updateSessionInfo();
		updatebutton();
		// Shows the session id without its last four characters: for example "s01_text" becomes
		// "s01_". An id shorter than four characters would make subSequence throw.
		mTextScript.setText(mSession.getSessionId().subSequence(0,
				mSession.getSessionId().length() - 4));

		AudioRecorder.getInstance().setListener(mRecListener);

		RecordController.getInstance().setListener(mStepListener);

		// FULL_WAKE_LOCK keeps the screen on while held. ON_AFTER_RELEASE makes the screen stay on
		// a little longer once it is released.
		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE, "recording");
		// Sig mode hides navigation, record, lamps and count, and shows mStop, which opens the
		// finish dialog. The stop control that matches isClick is made INVISIBLE rather than GONE,
		// and the other one is removed.
		if (mSession.isSigMode()) {
			mStop.setVisibility(View.VISIBLE);
			mBtnPre.setVisibility(View.INVISIBLE);
			mBtnNext.setVisibility(View.INVISIBLE);
			mBtnRecord.setVisibility(View.INVISIBLE);
			if (isClick) {
				mBtnStop.setVisibility(View.INVISIBLE);
				mBtnStop2.setVisibility(View.GONE);
			} else {
				mBtnStop2.setVisibility(View.INVISIBLE);
				mBtnStop.setVisibility(View.GONE);
			}
			mTextScript.setVisibility(View.INVISIBLE);
			mInstruction.setVisibility(View.INVISIBLE);
			mLampRed.setVisibility(View.INVISIBLE);
			mLampYellow.setVisibility(View.INVISIBLE);
			mLampGreen.setVisibility(View.INVISIBLE);
			mCount.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Enables Pre and Next from the current item versus the count of finished items. For example
	 * cur 2 with finished 5 enables both, and cur 5 with finished 5 enables only Pre. A cur above
	 * finished matches no branch and keeps the previous states. On the last item (cur == all - 1,
	 * cur > 0) Next is disabled and Record gives way to Complete.
	 */
	private void updatebutton() {
		if (mSession.getCurNumber() == 0 && mSession.getFinishedNumber() == 0) {
			mBtnPre.setEnabled(false);
			mBtnNext.setEnabled(false);
		} else if (mSession.getCurNumber() == 0
				&& mSession.getFinishedNumber() > 0) {
			mBtnPre.setEnabled(false);
			mBtnNext.setEnabled(true);
		} else if (mSession.getCurNumber() > 0
				&& mSession.getCurNumber() < mSession.getFinishedNumber()) {
			mBtnPre.setEnabled(true);
			mBtnNext.setEnabled(true);
		} else if (mSession.getCurNumber() > 0
				&& mSession.getCurNumber() == mSession.getFinishedNumber()) {
			mBtnPre.setEnabled(true);
			mBtnNext.setEnabled(false);
		}
		if (mSession.getCurNumber() > 0
				&& mSession.getCurNumber() == mSession.getAllNumber() - 1) {
			mBtnPre.setEnabled(true);
			mBtnNext.setEnabled(false);
			mBtnRecord.setVisibility(View.GONE);
			mBtnComplete.setVisibility(View.VISIBLE);
		} else {
			// sig mode reads the whole script in one take, so Record stays hidden there
			mBtnRecord.setVisibility(mSession.isSigMode() ? View.INVISIBLE : View.VISIBLE);
			mBtnComplete.setVisibility(View.GONE);
		}
	}

	/**
	 * mkdir creates only the last directory level. If it fails, the user is told and the screen
	 * closes.
	 */
	private void checkDir() {
		File file = new File(StaticConfig.DIR);
		if (!file.exists()) {
			if (!file.mkdir()) {
				Toast.makeText(
						this,
						"Can not create dir:" + StaticConfig.DIR
								+ " unable to start record",
						Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}

	/**
	 * Takes the session from SessionManager by the "ID" extra. A session that cannot resume shows
	 * a toast and finishes but is still stored.
	 */
	private void checkSessionId() {

		if (getIntent().hasExtra("ID")) {
			String sessionId = getIntent().getExtras().getString("ID");
			Session session = SessionManager.getInstance()
					.getSession(sessionId);
			if (!session.couldResume()) {
				Toast.makeText(
						this,
						"unable to start session, script invalid, or a same session exist and finished, please check",
						Toast.LENGTH_LONG).show();
				finish();
			}
			setSession(session);
		} else {
			Toast.makeText(this, "no id, unable to start session",
					Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Forwards Session callbacks: info changes refresh the screen, and finishing runs
	 * onSessionFinished.
	 */
	private SessionListener mSessionListener = new SessionListener() {

		@Override
		public void onInfoUpdate() {
			updateSessionInfo();
		}

		@Override
		public void onFinished() {
			onSessionFinished();
		}
	};
	private AudioRecordListener mRecListener = new AudioRecordListener() {

		@Override
		public void onStateChanged(boolean isRecording) {
			Log.d("xxx", "AudioRecordListener isrecording:" + isRecording);
			updateRecordState(isRecording);
		}

		// obj must be an Integer. For example 235 means clipped with level 35, and 35 means level
		// 35 without clipping. The alert starts only when the session enables real clip-rate
		// alerts and none is already running.
		@Override
		public void onValueUpdated(Object obj) {
			int value = (Integer) obj;

			// values of 200 and above carry a clip flag on top of the level
			if (value >= 200) {
				if (mSession.getRealCliprate()) {
					if (!notice) {
						startNotice();
					}
				}
				value -= 200;
			}
			mProgressBar.setProgress(value);
		}
	};

	/**
	 * Runs on each controller step change and redraws from whichever step is current.
	 */
	private StepListener mStepListener = new StepListener() {

		@Override
		public void onStepChanged() {
			RecordStep step = RecordController.getInstance().getCurrentStep();
			updateStepState(step);
		}
	};
	String doGet = "";

	private View.OnClickListener mRecordClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopNotice();
			RecordController.getInstance().getCurrentStep().handleRecord();
			mRecordingHint.setText("Waiting");
			Message msg = Message.obtain(mHandler, 1);
			msg.obj = "green";
			mHandler.removeMessages(1);
			mHandler.sendMessageDelayed(msg,
					mSession.getHeadSilence() + HEAD_DELAY);
		}

	};
	private View.OnClickListener mStopClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopNotice();
			showRedLamp();
			mRecordingHint.setText("Waiting");
			mText.setTextColor(Color.BLUE);

			Message msg = Message.obtain(mHandler, 1);
			msg.obj = "stop";
			mHandler.removeMessages(1);
			mHandler.sendMessageDelayed(msg, mSession.getTailSilence()
					+ TAIL_DELAY);
		}
	};
	private View.OnClickListener mStopSIGClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
					SessionActivity.this);
			alertDialogBuilder.setTitle("Are you sure Finish?");
			alertDialogBuilder.setPositiveButton("YES",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							stopNotice();
							mSession.makeSigSeg();
							onSessionFinished();
						}
					});

			alertDialogBuilder.setNegativeButton("NO",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			Log.d("aaaaaaa", "bbbbbbb");
			alertDialogBuilder.create().show();
		}
	};
	private View.OnClickListener mRetryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			RecordController.getInstance().getCurrentStep().handleAbort();
			turnOffLamp();
			mHandler.removeMessages(1);
		}
	};
	private View.OnClickListener mPreClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			stopNotice();
			// Moves back only while above item 0.
			if (mSession.getCurNumber() > 0) {
				mSession.SubCurNumber();
				updateSessionInfo();
			}

		}
	};
	private View.OnClickListener mNextClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopNotice();
			// Moves forward only up to the count of finished items, so navigation never passes the
			// first unrecorded item.
			if (mSession.getCurNumber() < mSession.getFinishedNumber()) {
				mSession.AddCurNumber();
				updateSessionInfo();
			}

		}
	};
	private View.OnClickListener mStopNoticeClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			stopNotice();
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			final String obj = (String) msg.obj;
			Log.d("xxx", "handleMessage: " + obj);
			if (obj.equalsIgnoreCase("green")) {
				showGreenLamp();
				mRecordingHint.setText("Recording");
				mText.setText(mSession.getText());
				if (mSession.getInstruction().contains(StaticConfig.HIDE_STR)) {
					mText.setTextColor(Color.BLUE);
				} else {
					mText.setTextColor(Color.BLUE);
				}
			} else if (obj.equalsIgnoreCase("stop")) {
				// Stops whichever step is current when the delay ends, not the one that was
				// current at the press.
				RecordController.getInstance().getCurrentStep().handleStop();
				showRedLamp();
				mRecordingHint.setText("");
				if (!isClick) {
					mBtnStop2.setState(false);
					mBtnStop2.setSlideable(true);
				}
			} else if (obj.equalsIgnoreCase("finished")) {
				if (pd != null) {
					pd.cancel();
					pd = null;
					startActivity(intent);
					finish();
				}
			}
		};
	};

	Runnable runnable = new Runnable() {

		@SuppressLint("NewApi")
		@Override
		public void run() {
			// Only a fully disconnected headset raises the alert, once, and a connected one ends it.
			// The connecting and disconnecting states are ignored. The poll reposts itself every
			// second.
			if (BluetoothProfile.STATE_CONNECTED == adapter.getProfileConnectionState(BluetoothProfile.HEADSET)) {
				Log.d("xxxx", "connected");
				if (btnotice) {
					stopBtNotice();
				}
			} else if (!btnotice && adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_DISCONNECTED) {
				Log.d("xxxx", "disconnected");
				startBtNotice();
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	/**
	 * Hides both bars and then shows at most one. The recording bar waits 2 s and compares by
	 * identity, so a step that has since changed never shows it.
	 */
	private void updateStepState(RecordStep step) {
		Log.d("xxx", "updateRecordState: " + step);
		updateSessionInfo();
		mBarIdle.setVisibility(View.INVISIBLE);
		mBarRecording.setVisibility(View.INVISIBLE);

		if (step instanceof RecordStepIdle) {
			mBarIdle.setVisibility(View.VISIBLE);
		} else if (step instanceof RecordStepRecording) {
			// The recording bar appears 2 s after the step enters recording, if it is still
			// recording. The handler is created on the UI thread.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (RecordController.getInstance().getCurrentStep() == step)
						mBarRecording.setVisibility(View.VISIBLE);
				}
			}, 2000);
		} else if (step instanceof RecordStepDelay) {

		}
	}

	/**
	 * Each recorder state change resets the level meter to 0 out of 100.
	 */
	private void updateRecordState(boolean isRecording) {
		mRecordingHint.setVisibility(isRecording ? View.VISIBLE
				: View.INVISIBLE);
		mProgressBar.setProgress(0);
		mProgressBar.setMax(100);
	}

	private void setSession(Session session) {
		this.mSession = session;
	}

	/**
	 * An instruction that fails to load leaves a blank field, and failed text keeps the previous
	 * text. The counter shows the last index: with 10 items on item 3 it reads "3/9". It ends with
	 * updatebutton so the buttons match the new position.
	 */
	private void updateSessionInfo() {

		try {
			mInstruction.setText(mSession.getInstruction().replace(
					StaticConfig.HIDE_STR, ""));

		} catch (Exception e) {
			mInstruction.setText("");
		}
		mInstruction.scrollTo(0, 0);
		mText.scrollTo(0, 0);
		try {

			mText.setText(mSession.getText());

		} catch (Exception e) {
		}
		mText.setTextColor(Color.BLUE);

		mCount.setText(mSession.getCurNumber() + "/"
				+ (mSession.getAllNumber() - 1));

		mRecordInfo.setText(mSession.getLastRecordInfo());
		updatebutton();
	}

	/**
	 * In aio mode it stops the recorder and rewrites a 16-bit mono WAV header at offset 0 of the
	 * temp file, using the file's length and the session's sample rate. Only a failed open aborts,
	 * with a toast. Seek, write and close errors are logged and the screen still closes.
	 */
	private void onSessionFinished() {
		if (mSession.isAioMode()) {

			AudioRecorder.getInstance().stopRecord();
			RandomAccessFile raf = null;
			try {
				raf = new RandomAccessFile(mSession.getTemFile(), "rw");
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				Toast.makeText(this, "Can not open " + mSession.getTemFile(), Toast.LENGTH_LONG).show();
				finish();
				return;
			}
			try {
				raf.seek(0);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				Utility.writeWavHeader(raf, raf.length(),
						mSession.getSampleRate(), 16, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				raf.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		if (mSession.isBt()) {
			mHandler.removeCallbacks(runnable);
		}
		finish();
	}

	/**
	 * Reuses pd if it exists. The spinner cannot be dismissed by the user and stays until a
	 * "finished" message cancels it.
	 */
	private void showProgressDialog() {
		if (pd == null) {
			pd = new ProgressDialog(this);
		}
		pd.setMessage("Waiting...");
		pd.setIndeterminate(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.setCancelable(false);
		pd.show();
	}

	/**
	 * Collects the files under baseDir depth-first, descending into each subdirectory. baseDir
	 * must be a readable directory, because listFiles returns null otherwise.
	 */
	private List getSubFiles(File baseDir) {
		List ret = new ArrayList();
		File[] tmp = baseDir.listFiles();
		for (int i = 0; i < tmp.length; i++) {
			if (tmp[i].isFile()) {
				ret.add(tmp[i]);
			}
			if (tmp[i].isDirectory()) {
				ret.addAll(getSubFiles(tmp[i]));
			}
		}
		return ret;
	}

	/**
	 * Builds the path relative to baseDir by walking up parents. For example base "/a" and file
	 * "/a/b/c.wav" give "b/c.wav". File.equals compares paths, so baseDir must be spelled as the
	 * file's parents are.
	 */
	private String getAbsFileName(String baseDir, File realFileName) {
		File baseFile = new File(baseDir);
		File realFile = realFileName;
		String ret = realFile.getName();
		while (true) {
			realFile = realFile.getParentFile();
			if (realFile == null)
				break;
			if (realFile.equals(baseFile))
				break;
			else {
				ret = realFile.getName() + "/" + ret;
			}
		}
		System.out.println("TTTTT" + ret);
		return ret;
	}

	/**
	 * Shows exactly one lamp.
	 */
	private void showRedLamp() {
		mLampRed.setVisibility(View.VISIBLE);
		mLampYellow.setVisibility(View.INVISIBLE);
		mLampGreen.setVisibility(View.INVISIBLE);
	}

	private void showYellowLamp() {
		mLampRed.setVisibility(View.INVISIBLE);
		mLampYellow.setVisibility(View.VISIBLE);
		mLampGreen.setVisibility(View.INVISIBLE);
	}

	private void showGreenLamp() {
		mLampRed.setVisibility(View.INVISIBLE);
		mLampYellow.setVisibility(View.INVISIBLE);
		mLampGreen.setVisibility(View.VISIBLE);
	}

	/**
	 * Leaves the red lamp as it is and hides the other two.
	 */
	private void turnOffLamp() {
		mLampYellow.setVisibility(View.INVISIBLE);
		mLampGreen.setVisibility(View.INVISIBLE);
	}

	@SuppressLint("NewApi")
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mSession != null && mSession.isBt()) {
			AudioManager audioManager = (AudioManager) getBaseContext()
					.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
			audioManager.stopBluetoothSco();
			audioManager.setBluetoothScoOn(false);
			mHandler.removeCallbacks(runnable);
		}
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		mediaPlayer = null;
		if (mediaPlayernotice != null) {
			mediaPlayernotice.release();
		}
		mediaPlayernotice = null;
		notice = false;
		btnotice = false;
		vibrator.cancel();
		vibrator = null;
	}

	/**
	 * With a repeat index of 0, the pattern waits 300 ms, vibrates 500 ms and repeats until
	 * cancelled.
	 */
	public void startNotice() {
		notice = true;
		// 循环播放此提示音
		long[] pattern = { 300, 500 };
		vibrator.vibrate(pattern, 0);

		if (mediaPlayer != null) {
			mediaPlayer.start();
		}
	}

	/**
	 * Shares the single vibrator with startNotice, so stopping either alert also stops the other's
	 * vibration.
	 */
	public void startBtNotice() {
		btnotice = true;
		// 循环播放此提示音
		long[] pattern = { 300, 500 };
		vibrator.vibrate(pattern, 0);

		if (mediaPlayernotice != null) {
			mediaPlayernotice.start();
		}
	}

	/**
	 * pause keeps the player prepared, so the next start() plays the looping sound again without
	 * preparing it.
	 */
	public void stopNotice() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (mediaPlayer != null && mediaPlayer.isPlaying()) {
			mediaPlayer.pause();
		}
		notice = false;
	}

	public void stopBtNotice() {
		if (vibrator != null) {
			vibrator.cancel();
		}
		if (mediaPlayernotice != null && mediaPlayernotice.isPlaying()) {
			mediaPlayernotice.pause();
		}
		btnotice = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			stopNotice();
		}
		return false;// 返回为flase
	}

	/**
	 * Posts a notification that plays only the default sound, with a random id seeded by the
	 * current time. The id is returned so the caller can cancel it.
	 */
	public static int PlaySound(Context mContext) {// 发声
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.defaults = Notification.DEFAULT_SOUND; // 设置为默认的声音
		int mId = new Random(System.currentTimeMillis())
				.nextInt(Integer.MAX_VALUE); // 获取一个随机数
		mNotificationManager.notify(mId, notification);
		return mId;
	}
}
