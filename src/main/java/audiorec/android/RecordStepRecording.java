/*
 * Active recording step. Outside aio mode each utterance gets its own recorder run: it is started
 * in doWork and stopped on stop or abort. In aio mode the recorder keeps running and only its
 * sample count is read. The counts taken at start and stop bound the utterance and are handed to
 * validation, while abort returns to a delay step without them.
 */
package audiorec.android;

public class RecordStepRecording extends RecordStep {

    private long mStartOffset = 0;
    private long mEndOffset = 0;

    public RecordStepRecording(Session session) {
        super(session);
    }

    
    @Override
    public void doWork() {
        if (! session.isAioMode()) {
            AudioRecorder.getInstance().init(session.getTemFile(), true, session.getSampleRate(), session.getAudioSource());

            AudioRecorder.getInstance().startRecord();
        }

        // Read after startRecord, so outside aio mode this is the count just after the fresh run
        // began.
        mStartOffset = AudioRecorder.getInstance().samplesRecorded();
    }

    public void handleStop() {
        if (! session.isAioMode()) {
            AudioRecorder.getInstance().stopRecord();
        }

        mEndOffset = AudioRecorder.getInstance().samplesRecorded();

        RecordController.getInstance().setStep(new RecordStepValidate(session, mStartOffset, mEndOffset));
    }

    @Override
    public void handleAbort() {
        if (! session.isAioMode()) {
            AudioRecorder.getInstance().stopRecord();
            AudioRecorder.getInstance().release();
        }

        RecordController.getInstance().setStep(new RecordStepDelay(session));
    }
}
