/*
 * Ending step; in aio mode it stops and releases the shared recorder, then adds its sample count
 * to the session's aio length; otherwise it does nothing.
 */
package audiorec.android;

public class RecordStepDeinit extends RecordStep {

    public RecordStepDeinit(Session _session) {
        super(_session);
    }


    @Override
    public void doWork() {
        super.doWork();
        if (session.isAioMode()) {
            deinitAudio();
        }
    }

    private void deinitAudio() {
        AudioRecorder.getInstance().stopRecord();
        AudioRecorder.getInstance().release();

        session.addAioLength(AudioRecorder.getInstance().samplesRecorded());
    }
}
