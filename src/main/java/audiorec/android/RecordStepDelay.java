/*
 * Transitional step whose constructor posts message 0 to a handler on the creating thread's
 * looper. When the message is handled, the controller moves to an idle step. handleAbort removes
 * the pending message, so that move never happens.
 */
package audiorec.android;

import android.os.Handler;
import android.os.Message;

public class RecordStepDelay extends RecordStep {
	
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            NextStep(); 
        }
    };
 
    private void NextStep() {
        RecordController.getInstance().setStep(new RecordStepIdle(session));
    }

    public RecordStepDelay(Session _session) {
        super(_session);

        mHandler.sendEmptyMessage(0);
    }

    public void handleAbort() {
        mHandler.removeMessages(0);
    }
}
