/*
 * Base step holding the session; every handler is a no-op, so subclasses override only the events
 * they react to.
 */
package audiorec.android;

public class RecordStep {
    Session session;    // session being recorded

    public RecordStep(Session _session) {
        session = _session;
    }

    public void doWork() { }

    public void handleRecord() { }

    public void handleAbort() { }

    public void handleStop() { }
}
