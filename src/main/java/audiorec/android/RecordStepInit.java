/*
 * Opening step. In aio mode, doWork posts a zero-delay message whose handling inits the shared
 * recorder on the session's temp file with false as the second argument, starts it, and moves to a
 * delay step. Outside aio mode it goes straight to the delay step. Aborting before the message
 * runs skips both the recorder start and the move.
 */
package audiorec.android;

import android.os.Handler;
import android.os.Message;

public class RecordStepInit extends RecordStep {

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            initAudio();

            RecordController.getInstance().setStep(new RecordStepDelay(session));
        }
    };

    public RecordStepInit(Session session) {
        super(session);
    }

    @Override
    public void handleAbort() {
        mHandler.removeMessages(0);
    }

    @Override
    public void doWork() {
        super.doWork();
        if (session.isAioMode()) {
            mHandler.sendEmptyMessageDelayed(0, 0);
        } else {
            RecordController.getInstance().setStep(new RecordStepDelay(session));
        }

    }

    private void initAudio() {
        AudioRecorder.getInstance().init(session.getTemFile(), false, session.getSampleRate(), session.getAudioSource());

        AudioRecorder.getInstance().startRecord();
    }
}
