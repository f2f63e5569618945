/*
 * Lazily created singleton that holds the active RecordStep. setStep stores the step, notifies the
 * listener, then runs the step's doWork. A step's doWork may call setStep again, so whole chains
 * of steps can run before the first call returns.
 */
package audiorec.android;

public class RecordController {
    private RecordStep mCurrentStep;
    private StepListener mListener = null;
    private static RecordController sInstance = null;

    // singleton
    private RecordController() { }

    // get instance
    public static RecordController getInstance() {
        if (sInstance == null) {
            sInstance = new RecordController();
        }
        return sInstance;
    }

    // set  RecordStep object
    public void setStep(RecordStep step) {
        mCurrentStep = step;
        updateListener();

        mCurrentStep.doWork();
    }

    public RecordStep getCurrentStep() {
        return mCurrentStep;
    }

    public void setListener(StepListener listener) {
        mListener = listener;
    }

    private void updateListener() {
        if (mListener != null) {
            mListener.onStepChanged();
        }
    }

    public interface StepListener {
        public void onStepChanged();
    }

}
