/*
 * Step with no behaviour of its own; every event falls through to the base no-ops.
 */
package audiorec.android;

public class RecordStepNa extends RecordStep {
	
    public RecordStepNa(Session session) {
        super(session);
    }
	
}
