/*
 * Waiting step; a record request replaces it with a recording step for the same session.
 */
package audiorec.android;

public class RecordStepIdle extends RecordStep {
	
    public RecordStepIdle(Session session) {
        super(session);
    }
    public void handleRecord() {
        RecordController.getInstance().setStep(new RecordStepRecording(session));
    }
}
