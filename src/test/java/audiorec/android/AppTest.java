package audiorec.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntUnaryOperator;

/**
 * The host's part for the app's tests: mounted storage with free space, an empty app folder,
 * media info for the alert sounds, and a microphone fed from a real speech recording.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static final int RATE = 16000;
    // "hello there, how are you", 16 kHz 16-bit mono, silence trimmed
    static final byte[] SPEECH = load("/speech.pcm");

    final Feed feed = new Feed();

    @Before
    public void setUpHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        delete(new File(StaticConfig.DIR));
        new File(StaticConfig.SCRIPTS_DIR).mkdirs();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowAudioRecord.setSource(feed);
    }

    @After
    public void endFeed() {
        feed.end();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void script(String name, String... prompts) throws IOException {
        try (FileWriter w = new FileWriter(new File(StaticConfig.SCRIPTS_DIR, name))) {
            w.write("UtteranceID<->Prompt text<->Mark\n");
            for (int i = 0; i < prompts.length; i++) {
                w.write("u" + (i + 1) + "<->" + prompts[i] + "<->read it\n");
            }
        }
        // the scripts are scanned again, as the main and create screens do before a session starts
        ScriptManager.getInstance().getScriptIds();
    }

    /** The settings that CreateActivity writes for a session, in the given record mode. */
    static Map<String, String> config(String script, String recmode) {
        Map<String, String> config = new LinkedHashMap<String, String>();
        config.put("Name", "Ann");
        config.put("script", script);
        config.put("recmode", recmode);
        config.put("audiosource", "MIC");
        config.put("samplerate", "16000");
        config.put("channels", "1");
        config.put("headsilence", "500");
        config.put("tailsilence", "500");
        config.put("minspeechsegment", "200");
        config.put("snr", "5.0");
        config.put("allowskip", "NO");
        config.put("check_cliprate", "YES");
        config.put("check_snr", "YES");
        config.put("check_head_tail", "YES");
        return config;
    }

    /** headMs of silence, the speech, tailMs of silence. */
    static byte[] take(int headMs, byte[] speech, int tailMs) {
        byte[] take = new byte[(headMs + tailMs) * RATE / 1000 * 2 + speech.length];
        System.arraycopy(speech, 0, take, headMs * RATE / 1000 * 2, speech.length);
        return take;
    }

    /** The speech amplified by gain, clipped at full scale. */
    static byte[] loud(byte[] speech, int gain) {
        return eachSample(speech, s -> s * gain);
    }

    /** Adds white noise of the given RMS to a take. */
    static byte[] noisy(byte[] take, double rms) {
        Random random = new Random(1);
        return eachSample(take, s -> s + (int) (random.nextGaussian() * rms));
    }

    private static byte[] eachSample(byte[] pcm, IntUnaryOperator change) {
        byte[] out = new byte[pcm.length];
        for (int i = 0; i < pcm.length; i += 2) {
            int s = change.applyAsInt((short) ((pcm[i + 1] << 8) | (pcm[i] & 0xFF)));
            s = Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, s));
            out[i] = (byte) s;
            out[i + 1] = (byte) (s >> 8);
        }
        return out;
    }

    static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static byte[] load(String name) {
        try (InputStream in = AppTest.class.getResourceAsStream(name)) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The microphone: hands the recorder each chunk that a test plays, and ends its read loop
     * (a read of 0) on end().
     */
    static class Feed implements ShadowAudioRecord.AudioRecordSource {
        private static final byte[] END = new byte[0];
        private final BlockingQueue<byte[]> queue = new LinkedBlockingQueue<byte[]>();
        private final AtomicInteger played = new AtomicInteger();
        private final AtomicInteger ended = new AtomicInteger();
        private byte[] chunk = END;
        private int pos;
        private int chunks;

        @Override
        public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
            if (pos == chunk.length) {
                if (chunk != END) {
                    // the recorder asks again only once the chunk is written
                    played.incrementAndGet();
                }
                try {
                    chunk = queue.poll(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    chunk = null;
                }
                pos = 0;
                if (chunk == null || chunk == END) {
                    chunk = END;
                    ended.incrementAndGet();
                    return 0;
                }
            }
            int n = Math.min(size, chunk.length - pos);
            System.arraycopy(chunk, pos, buffer, offset, n);
            pos += n;
            return n;
        }

        /** Plays the data into the running recorder and waits until it is written. */
        void play(byte[] data) {
            int target = ++chunks;
            queue.add(data);
            await(played, target);
        }

        /** Ends the recorder's read loop and waits for it. */
        void stop() {
            int target = ended.get() + 1;
            queue.add(END);
            await(ended, target);
        }

        void end() {
            queue.add(END);
        }

        private static void await(AtomicInteger counter, int target) {
            long deadline = System.currentTimeMillis() + 10000;
            while (counter.get() < target && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    break;
                }
            }
            assertTrue("the recorder did not take the audio", counter.get() >= target);
        }
    }
}
