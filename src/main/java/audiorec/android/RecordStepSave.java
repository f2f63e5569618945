/*
 * Writes the samples between the given offsets of the session's temp file to the session output,
 * then returns through a delay step to idle.
 */
package audiorec.android;

public class RecordStepSave extends RecordStep {
	private long mStartOffset, mEndOffset;

    public RecordStepSave(Session _session, long start, long end) {
        super(_session);
        mStartOffset = start;
        mEndOffset = end;
    }


    @Override
    public void doWork() {
        session.saveOutput(session.getTemFile(), mStartOffset, mEndOffset);

        RecordController.getInstance().setStep(new RecordStepDelay(session));
    }
}
