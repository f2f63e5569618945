/*
 * Drives SessionActivity under Robolectric against sessions created through SessionManager. Each
 * test writes a script and creates its session from a config map, then opens the screen with the
 * session name in the "ID" extra. It plays bytes into feed and clicks controls, calling idle or
 * idleFor between steps. Assertions read the on-screen position, the WAV files and segment list
 * under StaticConfig.SESSIONS_DIR, and whether the session can still be resumed.
 */
package audiorec.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SessionActivityTest extends AppTest {
    // the recorder drops its first buffer: twice the 8000-byte minimum at 16 kHz
    private static final int DROPPED = 16000;
    /**
     * GOOD passes the default checks, while the same call with 500 in place of 1500 fails with
     * "head silence too short", so the first argument sets the lead that the head check measures.
     */
    private static final byte[] GOOD = take(1500, SPEECH, 1000);

    /**
     * Holds the lifecycle of the last screen opened, so tests can pause, resume or destroy it.
     */
    private ActivityController<SessionActivity> controller;

    /**
     * The session must exist before the screen opens, since the screen looks it up through the
     * "ID" extra and finishes when that extra is missing.
     */
    private SessionActivity open(Map<String, String> config) throws Exception {
        script("two.txt", "Hello", "Bye");
        SessionManager.getInstance().createSession("two.txt", config);
        return open(new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class).putExtra("ID", "two.txt"));
    }

    private SessionActivity open(Intent intent) {
        controller = Robolectric.buildActivity(SessionActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    private static String text(SessionActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(SessionActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void click(SessionActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** A per-item take: record, the speaker reads, stop, and the delayed stop runs. */
    private void record(SessionActivity activity, byte[] take) {
        click(activity, R.id.btnRecord);
        feed.play(take);
        feed.stop();
        idle();
        click(activity, R.id.btnStop);
        idleFor(1000);
    }

    /**
     * Presses the positive button of the latest dialog, so a dialog must be showing or
     * getLatestAlertDialog returns null.
     */
    private static void yes() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Reads the standard 44-byte header: RIFF chunk size at offset 4, sample rate at 24, bits per
     * sample at 34 and data size at 40. For a file of 44 + N bytes the chunk size must be 36 + N
     * and the data size N.
     */
    private static void assertHeaderFits(File wav, int sampleRate) throws Exception {
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header.array(), 0, 4, "US-ASCII"));
        assertEquals(wav.length() - 8, header.getInt(4));
        assertEquals(sampleRate, header.getInt(24));
        assertEquals(16, header.getShort(34));
        assertEquals(wav.length() - 44, header.getInt(40));
    }

    /**
     * Builds an event at y 10 with the given x, so only the horizontal position of a drag varies.
     */
    private static void touch(View view, int action, float x) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void itemsAreRecordedCheckedSavedAndTheSessionCompleted() throws Exception {
        SessionActivity activity = open(config("two.txt", "SUP"));
        // count shows the current item's zero-based position over the item count, so a fresh
        // session reads 0/2.
        assertEquals("0/2", text(activity, R.id.count));
        assertEquals("two", text(activity, R.id.scriptname));

        // A take with a shorter lead is rejected: the reason is shown and the position stays on
        // the first item.
        record(activity, take(500, SPEECH, 1000));
        assertEquals("head silence too short", text(activity, R.id.recordInfo));
        assertEquals("0/2", text(activity, R.id.count));

        record(activity, GOOD);
        File wav = new File(StaticConfig.SESSIONS_DIR + "/two.txt", "u1.wav");
        assertHeaderFits(wav, 16000);
        byte[] saved = Files.readAllBytes(wav.toPath());
        // The data saved after the 44-byte header is GOOD without its first DROPPED bytes.
        assertArrayEquals(Arrays.copyOfRange(GOOD, DROPPED, GOOD.length), Arrays.copyOfRange(saved, 44, saved.length));
        assertEquals("1/2", text(activity, R.id.count));
        // At 16000 Hz with two bytes per sample, one second is 32000 bytes, so the shown length is
        // (GOOD.length - 16000) / 32000 seconds, printed as a float followed by s.
        assertEquals((GOOD.length - DROPPED) / 32000f + "s", text(activity, R.id.recordInfo));

        record(activity, GOOD);
        assertEquals("2/2", text(activity, R.id.count));
        assertTrue(shown(activity, R.id.btnComplete));
        assertFalse(shown(activity, R.id.btnRecord));
        // Two steps back from position 2 reach the first item, and Next then shows index 1, whose
        // prompt is Bye.
        click(activity, R.id.btnPre);
        click(activity, R.id.btnPre);
        assertEquals("0/2", text(activity, R.id.count));
        click(activity, R.id.btnNext);
        assertEquals("1/2", text(activity, R.id.count));
        assertEquals("Bye", text(activity, R.id.text));
        click(activity, R.id.btnNext);

        click(activity, R.id.btnComplete);
        yes();
        assertTrue(activity.isFinishing());
        // Confirming Complete finishes the screen and leaves the session no longer resumable.
        assertFalse(SessionManager.getInstance().getSession("two.txt").couldResume());
    }

    @Test
    public void theSlideSwitchStopsATake() throws Exception {
        Utility.write2Local(StaticConfig.DIR, "config.json", "{\"stop_button\":\"slide\"}");
        SessionActivity activity = open(config("two.txt", "SUP"));
        // With stop_button set to slide in config.json, the Stop button is hidden and the switch
        // btnStop2 ends the take.
        assertFalse(shown(activity, R.id.btnStop));

        click(activity, R.id.btnRecord);
        feed.play(GOOD);
        feed.stop();
        View slide = activity.findViewById(R.id.btnStop2);
        touch(slide, MotionEvent.ACTION_DOWN, 0);
        // The drag runs from x 0 to the switch's full width; getWidth is non-zero because setup
        // laid the screen out.
        touch(slide, MotionEvent.ACTION_UP, slide.getWidth());
        idleFor(1000);
        assertEquals("1/2", text(activity, R.id.count));
        assertTrue(new File(StaticConfig.SESSIONS_DIR + "/two.txt", "u1.wav").exists());
    }

    @Test
    public void aClippingTakeSetsOffTheAlertWhenAlwaysChecked() throws Exception {
        Map<String, String> config = config("two.txt", "SUP");
        // With check_cliprate at Always, the take built with loud(SPEECH, 8) starts the alert
        // sound and vibration while recording, before any stop.
        config.put("check_cliprate", "Always");
        SessionActivity activity = open(config);
        Vibrator vibrator = activity.getSystemService(Vibrator.class);

        click(activity, R.id.btnRecord);
        feed.play(take(1500, loud(SPEECH, 8), 1000));
        idle();
        assertTrue(activity.mediaPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isVibrating());

        // A touch-down on the screen silences the sound and cancels the vibration.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(activity.mediaPlayer.isPlaying());
        assertTrue(shadowOf(vibrator).isCancelled());
    }

    @Test
    public void aBluetoothSessionWithoutAHeadsetSoundsItsAlert() throws Exception {
        Map<String, String> config = config("two.txt", "SUP");
        config.put("audiosource", "bt");
        SessionActivity activity = open(config);
        assertFalse(activity.mediaPlayernotice.isPlaying());
        // pressing record leaves the headset poll running
        click(activity, R.id.btnRecord);
        idleFor(1000);
        assertTrue(activity.mediaPlayernotice.isPlaying());

        // Once the adapter shadow reports a connected headset, the next poll within 1000 ms stops
        // the notice.
        shadowOf(activity.adapter).setProfileConnectionState(BluetoothProfile.HEADSET, BluetoothProfile.STATE_CONNECTED);
        idleFor(1000);
        assertFalse(activity.mediaPlayernotice.isPlaying());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // The voice-call stream is muted while the session is open and is unmuted when the screen
        // is destroyed.
        assertTrue(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
        controller.pause().stop().destroy();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_VOICE_CALL));
    }

    @Test
    public void theScreenClosesWithoutAnIdOrItsAlertSounds() throws Exception {
        // Only create runs here: without the ID extra the screen finishes at once and shows a
        // toast.
        ActivityController<SessionActivity> noId = Robolectric.buildActivity(SessionActivity.class).create();
        assertTrue(noId.get().isFinishing());
        assertEquals("no id, unable to start session", ShadowToast.getTextOfLatestToast());
        noId.destroy();

        // Every file-descriptor source maps to the key raw, and the player shadow throws
        // IOException for it, so loading the alert sound fails. The screen still opens, with
        // mediaPlayer left null.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw");
        ShadowMediaPlayer.addException(DataSource.toDataSource("raw"), new IOException("unreadable"));
        SessionActivity activity = open(config("two.txt", "SUP"));
        assertNull(activity.mediaPlayer);
        controller.pause().stop().destroy();
    }

    @Test
    public void allInOneRecordsOneFileWithASegmentList() throws Exception {
        SessionActivity activity = open(config("two.txt", "AIO"));
        File wav = new File(StaticConfig.SESSIONS_DIR + "/two.txt", "two.wav");
        // In AIO mode the one WAV file, named after the script, exists as soon as the screen
        // opens.
        assertTrue(wav.exists());

        click(activity, R.id.btnRecord);
        feed.play(GOOD);
        click(activity, R.id.btnStop);
        idleFor(1000);
        // leaving the screen and coming back goes on in the same file
        feed.stop();
        controller.pause();
        long before = wav.length();
        controller.resume();
        idle();
        click(activity, R.id.btnRecord);
        feed.play(GOOD);
        // The second take is appended to the same file, which grows by at least one take less its
        // DROPPED bytes.
        assertTrue(wav.length() >= before + GOOD.length - DROPPED);
        click(activity, R.id.btnStop);
        idleFor(1000);

        // Each segment line holds an item name, a start and an end, separated by tabs. Each end
        // follows its start, and the second segment begins no earlier than the first ends.
        List<String> segments = Files.readAllLines(new File(StaticConfig.SESSIONS_DIR + "/two.txt", "two" + StaticConfig.AIO_SEG_FILE).toPath());
        assertEquals(2, segments.size());
        String[] first = segments.get(0).split("\t"), second = segments.get(1).split("\t");
        assertEquals("u1", first[0]);
        assertEquals("u2", second[0]);
        assertTrue(Long.parseLong(first[1]) < Long.parseLong(first[2]));
        assertTrue(Long.parseLong(first[2]) <= Long.parseLong(second[1]));
        assertTrue(Long.parseLong(second[1]) < Long.parseLong(second[2]));

        feed.stop();
        click(activity, R.id.btnComplete);
        yes();
        assertHeaderFits(wav, 16000);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anAllInOneFileThatCanNotBeOpenedStopsNoScreen() throws Exception {
        script("two.txt", "Hello", "Bye");
        SessionManager.getInstance().createSession("two.txt", config("two.txt", "SIG"));
        // Only create runs here, so the session folder can be deleted before start and resume. The
        // screen must stay open without it.
        controller = Robolectric.buildActivity(SessionActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SessionActivity.class).putExtra("ID", "two.txt")).create();
        File dir = new File(StaticConfig.SESSIONS_DIR, "two.txt");
        delete(dir);
        controller.start().postCreate(null).resume().visible();
        idle();
        assertFalse(controller.get().isFinishing());
        controller.pause().stop().destroy();

        SessionActivity activity = open(config("two.txt", "SIG"));
        feed.stop();
        File wav = new File(dir, "two.wav");
        wav.delete();
        // A directory in place of two.wav cannot be opened as a file, so finishing shows the Can
        // not open toast and closes the screen.
        wav.mkdir();
        click(activity, R.id.stop);
        yes();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can not open "));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sigShowsOnlyTheFinishControlAndEndsFinished() throws Exception {
        SessionActivity activity = open(config("two.txt", "SIG"));
        assertTrue(shown(activity, R.id.stop));
        for (int id : new int[] {R.id.btnRecord, R.id.btnPre, R.id.btnNext, R.id.btnStop, R.id.btnComplete}) {
            assertFalse(shown(activity, id));
        }

        // Audio fed before finishing lands in two.wav, and confirming leaves it with a fitting
        // header and the session not resumable.
        feed.play(GOOD);
        feed.stop();
        click(activity, R.id.stop);
        yes();
        assertTrue(activity.isFinishing());
        assertHeaderFits(new File(StaticConfig.SESSIONS_DIR + "/two.txt", "two.wav"), 16000);
        assertFalse(SessionManager.getInstance().getSession("two.txt").couldResume());
    }

    @Test
    public void theResumeListOffersHalfDoneSessionsAndGoesOnFromTheFirstOpenItem() throws Exception {
        script("done.txt", "Hello", "Bye");
        script("half.txt", "Hello", "Bye");
        Map<String, String> done = config("done.txt", "SUP"), half = config("half.txt", "SUP");
        // done.txt stores COMPLETE 3 for two items and is left out of the list; half.txt stores 1
        // and is the only entry.
        done.put(Session.COMPLETE, "3");
        half.put(Session.COMPLETE, "1");
        // a session stored without a record mode records each item on its own
        half.remove(Session.RECMODE);
        SessionManager.getInstance().createSession("done.txt", done);
        SessionManager.getInstance().createSession("half.txt", half);

        SessionListActivity list = Robolectric.buildActivity(SessionListActivity.class).setup().get();
        ListView view = list.getListView();
        assertEquals(1, view.getCount());
        assertEquals("half.txt", view.getItemAtPosition(0).toString());
        shadowOf(view).performItemClick(0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals("half.txt", intent.getStringExtra("ID"));

        // The resumed screen starts at position 1, so the next good take is saved as u2.wav, since
        // file names count items from 1.
        SessionActivity activity = open(intent);
        assertEquals("1/2", text(activity, R.id.count));
        record(activity, GOOD);
        assertEquals("2/2", text(activity, R.id.count));
        assertTrue(new File(StaticConfig.SESSIONS_DIR + "/half.txt", "u2.wav").exists());
    }
}
