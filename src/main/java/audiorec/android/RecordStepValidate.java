/*
 * Checks the just-recorded span of the temp file with checkWave3 using the session's thresholds
 * and sample format. A case-insensitive "OK" result leads to saving the span. Any other result is
 * stored as the session's last record info and returns through a delay step. Timing of the check
 * is logged.
 */
package audiorec.android;

import android.util.Log;

public class RecordStepValidate extends RecordStep {
	
	private long mStartOffset, mEndOffset;
    public RecordStepValidate(Session session, long start, long end) {
        super(session);
		mStartOffset  = start;
		mEndOffset = end;
    }

	
    @Override
    public void doWork() {
		long t = System.currentTimeMillis();

        // Half a second of samples across all channels, e.g. 16000 Hz × 1 channel / 2 = 8000, is
        // skipped at the start before checking.
        long minSilence_sample = session.getSampleRate() * session.getChannels() / 2;

        long startOffset = mStartOffset + minSilence_sample;
        long endOffset = mEndOffset;

        // In aio mode both ends are shifted by the session's stored aio length; the save step
        // still receives the unshifted offsets.
        if (session.isAioMode()) {
            startOffset +=  session.getAioLength();
            endOffset += session.getAioLength();
        }

        String checkRet = "OK";
        try {
            checkRet = checkWave3.isPcmOK(session.getTemFile(),
			startOffset,
			endOffset, 
			session.getMinSnr(), 
			session.getHeadSilence(), 
			session.getTailSilence(),
			session.getMinSpeechSegment(),
			0, session.getSampleRate(), 
			session.getChannels(),
			session.getCheckCliprate(), session.getCheckHead_Tail(), session.getCheckSnr());
        } catch (Exception e) {
            e.printStackTrace();
            checkRet =  "unknown";
        }

        Log.d("xxx", "finish check wave, ret: " + checkRet + " take time:" + (System.currentTimeMillis() - t));
        if(checkRet.equalsIgnoreCase("OK")) {
            RecordController.getInstance().setStep(new RecordStepSave(session, mStartOffset, mEndOffset));
        } else {
            session.setLastRecordInfo(checkRet);
            RecordController.getInstance().setStep(new RecordStepDelay(session));
        }

    }
}
