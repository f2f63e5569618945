/*
 * Records mono 16-bit PCM from a chosen audio source into a file through one shared
 * FileAudioRecord, reading on a background AsyncTask. Callers call init, then startRecord, then
 * stopRecord. The task reports each written buffer's peak level, and the start and end of
 * recording, to the listener on the UI thread.
 */
package audiorec.android;

import android.media.AudioFormat;
import android.os.AsyncTask;
import android.util.Log;

public class AudioRecorder {
	private static AudioRecorder sInstance;
	private FileAudioRecord mRecorder;
	/**
	 * Written by stopRecord on the caller's thread and read by the background loop, hence
	 * volatile.
	 */
	private volatile boolean mIsStopped = false;

	private AudioRecorder() {

	}

	public static AudioRecorder getInstance() {
		if (sInstance == null) {
			sInstance = new AudioRecorder();
		}
		return sInstance;
	}

	public void init(String fileName, boolean deleteOld, int sampleRate, int audioSource) {
		// Stops and cleans up any earlier recorder first; any exception it throws is swallowed.
		release();
		mRecorder = new FileAudioRecord(fileName, deleteOld, audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
	}

	public void release() {
		if (mRecorder != null) {
			try {
				mRecorder.stop();
				mRecorder.cleanUp();
			} catch (Exception ignored) {
			}
		}
	}

	public void startRecord() {
		if (mRecorder.init()) {
			mIsStopped = false;
			updateState(true);
			new RecordTask().execute();
		}
	}

	public void stopRecord() {
		try {
			mIsStopped = true;
			mRecorder.stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public long samplesRecorded() {
		// Returns the count of bytes written to the file so far, or 0 before init.
		if (mRecorder != null) {
			Log.d("xxx", "samplesRecorded: " + mRecorder.bytesRecorded);
			return mRecorder.bytesRecorded;
		} else
			return 0;
	}

	private class RecordTask extends AsyncTask<Void, Integer, Void> {
		@Override
		protected Void doInBackground(Void... v) {
			FileAudioRecord recorder = mRecorder;
			recorder.start();
			recorder.readBuffer();

			// The first buffer is read and discarded
			while (!mIsStopped && recorder.readBuffer()) {
				// Checked again after the blocking read so a buffer read after stopRecord is not
				// written.
				if (mIsStopped)
					break;
				recorder.writeBuffer();
				publishProgress(recorder.getBufferPeak());
			}
			recorder.cleanUp();
			return null;
		}

		@Override
		protected void onPostExecute(Void v) {
			updateState(false);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			updateValue(values[0]);
		}
	}

	public void setListener(AudioRecordListener listener) {
		mListener = listener;
	}

	private void updateValue(Object value) {
		if (mListener != null) {
			mListener.onValueUpdated(value);
		}
	}

	private void updateState(boolean recording) {
		if (mListener != null) {
			mListener.onStateChanged(recording);
		}
	}

	public interface AudioRecordListener {
		void onValueUpdated(Object value);

		void onStateChanged(boolean recording);
	}

	private AudioRecordListener mListener = null;
}
