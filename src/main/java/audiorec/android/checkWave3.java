package audiorec.android;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Checks one take of 16-bit little-endian PCM before it is saved: head and tail silence, speech
 * length, signal-to-noise ratio and clipping. The take is cut into 10 ms frames; a frame is
 * speech when its energy stands out from the noise floor (the quietest tenth of the frames).
 */
public class checkWave3 {
    private static final int FRAME_MS = 10;
    // a frame this many dB above the noise floor is speech
    private static final double SPEECH_ABOVE_NOISE_DB = 3;
    // and never quieter than this (about -60 dBFS)
    private static final double MIN_SPEECH_DB = 30;

    /**
     * Reads the take from startOffset to endOffset (bytes). maxClipRate
     * is the percentage of full-scale samples tolerated. Returns "OK" or why the take fails.
     */
    public static String isPcmOK(String file, long startOffset, long endOffset, double minSnr,
            int headSilence, int tailSilence, int minSpeechSegment, int maxClipRate,
            int sampleRate, int channels, int checkCliprate, int checkHeadTail, int checkSnr) throws IOException {
        short[] samples = readSamples(file, startOffset, endOffset);
        int frame = sampleRate * channels * FRAME_MS / 1000;
        int frames = samples.length / frame;
        if (frames == 0) {
            return "no speech";
        }
        double[] db = new double[frames];
        int clipped = 0;
        for (int f = 0; f < frames; f++) {
            double sum = 0;
            for (int i = f * frame; i < (f + 1) * frame; i++) {
                sum += (double) samples[i] * samples[i];
                if (samples[i] >= Short.MAX_VALUE || samples[i] == Short.MIN_VALUE) {
                    clipped++;
                }
            }
            db[f] = 10 * Math.log10(sum / frame + 1);
        }
        double[] sorted = db.clone();
        Arrays.sort(sorted);
        double threshold = Math.max(sorted[frames / 10] + SPEECH_ABOVE_NOISE_DB, MIN_SPEECH_DB);

        int first = -1, last = -1, speechFrames = 0;
        double speechPower = 0, noisePower = 0;
        for (int f = 0; f < frames; f++) {
            double power = Math.pow(10, db[f] / 10);
            if (db[f] > threshold) {
                if (first < 0) {
                    first = f;
                }
                last = f;
                speechFrames++;
                speechPower += power;
            } else {
                noisePower += power;
            }
        }
        if (first < 0) {
            return "no speech";
        }
        if (checkHeadTail == 1) {
            if (first * FRAME_MS < headSilence) {
                return "head silence too short";
            }
            if ((frames - 1 - last) * FRAME_MS < tailSilence) {
                return "tail silence too short";
            }
        }
        if ((last - first + 1) * FRAME_MS < minSpeechSegment) {
            return "speech too short";
        }
        if (checkSnr == 1) {
            // the noise is taken out of the speech frames' power before comparing
            double noise = noisePower / (frames - speechFrames);
            double snr = 10 * Math.log10(speechPower / speechFrames / noise - 1);
            if (snr < minSnr) {
                return "SNR too low";
            }
        }
        if (checkCliprate == 1 && clipped * 100.0 / samples.length > maxClipRate) {
            return "clipping";
        }
        return "OK";
    }

    private static short[] readSamples(String file, long startOffset, long endOffset) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = Math.min(endOffset, in.length());
            byte[] data = new byte[(int) Math.max(0, end - startOffset)];
            in.seek(startOffset);
            in.readFully(data);
            short[] samples = new short[data.length / 2];
            for (int i = 0; i < samples.length; i++) {
                samples[i] = (short) ((data[2 * i + 1] << 8) | (data[2 * i] & 0xFF));
            }
            return samples;
        }
    }
}
