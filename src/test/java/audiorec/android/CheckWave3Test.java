/*
 * Runs checkWave3.isPcmOK on takes built from the speech recording, one test per outcome. Most
 * tests then switch a single check off to show that only that check made the take fail.
 */
package audiorec.android;

import static audiorec.android.AppTest.SPEECH;
import static audiorec.android.AppTest.loud;
import static audiorec.android.AppTest.noisy;
import static audiorec.android.AppTest.take;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class CheckWave3Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Checks a take with the default settings, each check on or off as given. */
    private String check(byte[] take, int minSpeech, int cliprate, int headTail, int snr) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), take);
        // The settings are fixed: 5 dB minimum SNR, 500 ms head and tail silence, 16 kHz mono and
        // a clip rate of 0. With clip checking on, even one full-scale sample fails the take.
        return checkWave3.isPcmOK(file.getPath(), 0, take.length, 5.0, 500, 500, minSpeech, 0, 16000, 1, cliprate, headTail, snr);
    }

    @Test
    public void takeWithASecondOfSilenceAroundTheSpeechPasses() throws Exception {
        assertEquals("OK", check(take(1000, SPEECH, 1000), 200, 1, 1, 1));
    }

    @Test
    public void missingHeadOrTailSilenceFailsUnlessThatCheckIsOff() throws Exception {
        assertEquals("head silence too short", check(take(0, SPEECH, 1000), 200, 1, 1, 1));
        assertEquals("tail silence too short", check(take(1000, SPEECH, 0), 200, 1, 1, 1));
        assertEquals("OK", check(take(0, SPEECH, 0), 200, 1, 0, 1));
    }

    @Test
    public void speechShorterThanTheMinimumFails() throws Exception {
        assertEquals("speech too short", check(take(1000, SPEECH, 1000), 2000, 1, 1, 1));
    }

    @Test
    public void speechBuriedInNoiseFailsUnlessTheSnrCheckIsOff() throws Exception {
        // Noise of RMS 3000 puts each silent frame near 10·log10(9,000,000) ≈ 69.5 dB, so the
        // speech frames stand too little above it.
        byte[] take = noisy(take(1000, SPEECH, 1000), 3000);
        assertEquals("SNR too low", check(take, 200, 1, 1, 1));
        assertEquals("OK", check(take, 200, 1, 1, 0));
    }

    @Test
    public void clippedSpeechFailsUnlessTheClipCheckIsOff() throws Exception {
        byte[] take = take(1000, loud(SPEECH, 8), 1000);
        assertEquals("clipping", check(take, 200, 1, 1, 1));
        assertEquals("OK", check(take, 200, 0, 1, 1));
    }

    @Test
    public void silenceHasNoSpeech() throws Exception {
        // All-zero frames give 10·log10(0 + 1) = 0 dB, which is under the 30 dB floor of the
        // threshold, so no frame counts as speech.
        assertEquals("no speech", check(take(1000, new byte[0], 1000), 200, 1, 1, 1));
    }
}
