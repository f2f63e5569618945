/*
 * Starts MainActivity under Robolectric, with and without the runtime permissions granted, and
 * checks what startup writes: the version label, the default script test.txt, and the session and
 * zip folders. Other tests click the create and resume buttons. They read the next started
 * activity and the latest alert dialog to see which screen opens and which warning appears, with
 * free storage faked through ShadowStatFs.
 */
package audiorec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.Spinner;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

public class MainActivityTest extends AppTest {

    /**
     * setup runs create, start, resume and visible, so the start-up work has already run when the
     * activity is returned.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Grants go to the application shadow and must come before start, because the permission check
     * runs during setup.
     */
    private static void grantAll() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                permission.WRITE_EXTERNAL_STORAGE, permission.READ_EXTERNAL_STORAGE, permission.RECORD_AUDIO,
                permission.MODIFY_AUDIO_SETTINGS, permission.READ_PHONE_STATE, permission.REQUEST_INSTALL_PACKAGES);
    }

    @Test
    public void startWritesTheTestScriptAndMakesTheFoldersOnceGranted() throws Exception {
        // The whole app folder is removed first, so the folders asserted below must have been made
        // by this start.
        delete(new File(StaticConfig.DIR));
        grantAll();
        MainActivity activity = start();

        assertEquals("1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
        String text = new String(Files.readAllBytes(new File(StaticConfig.SCRIPTS_DIR, "test.txt").toPath()), "UTF-8");
        // The script begins with a header row whose columns are split by "<->", followed by item 1
        // with the prompt Hello.
        assertTrue(text.startsWith("UtteranceID<->Prompt text<->Mark\n1<->Hello<->"));
        assertTrue(new File(StaticConfig.SESSIONS_DIR).isDirectory());
        assertTrue(new File(StaticConfig.ZIP_DIR).isDirectory());
    }

    @Test
    public void withoutPermissionsTheFoldersAreNotMadeAndTheActivityIsAsked() {
        // Without grantAll, test.txt is still written, but ZIP_DIR is not made and a permission
        // request is sent instead.
        MainActivity activity = start();
        assertFalse(new File(StaticConfig.ZIP_DIR).exists());
        assertTrue(new File(StaticConfig.SCRIPTS_DIR, "test.txt").exists());
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions.length > 0);
    }

    @Test
    public void createOffersOnlyScriptsWithoutWorkUntilNoneIsLeft() throws Exception {
        // a.txt has one item and its session is stored with COMPLETE at 1, so it is left out of
        // the create screen. test.txt, whose session has no COMPLETE, is the only script offered.
        script("a.txt", "one");
        Map<String, String> used = config("a.txt", "SUP");
        used.put(Session.COMPLETE, "1");
        SessionManager.getInstance().createSession("a.txt", used);
        SessionManager.getInstance().createSession("test.txt", config("test.txt", "SUP"));
        grantAll();
        MainActivity activity = start();

        activity.findViewById(R.id.create).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CreateActivity.class.getName(), intent.getComponent().getClassName());
        Activity create = Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
        Spinner scripts = create.findViewById(R.id.script);
        assertEquals(1, scripts.getCount());
        assertEquals("test.txt", scripts.getItemAtPosition(0));

        // With test.txt deleted no script is left to offer, so create starts nothing and asks for
        // an import instead.
        new File(StaticConfig.SCRIPTS_DIR, "test.txt").delete();
        activity.findViewById(R.id.create).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Please import script!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void resumeAndCreateNeedFreeStorage() {
        // 100 MiB free: enough to resume, not to create
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 25600, 25600);
        MainActivity activity = start();

        activity.findViewById(R.id.create).performClick();
        assertEquals("The free storage less than 120M, please delete some data!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        activity.findViewById(R.id.resume).performClick();
        assertEquals(SessionListActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // 10000 blocks of Robolectric's 4096-byte StatFs block give about 39 MiB, which is below
        // the 80M that resume needs.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 10000, 10000);
        activity.findViewById(R.id.resume).performClick();
        assertEquals("The free storage less than 80M, please delete some data!",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void menuOpensSettings() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.settings);
        assertEquals(Settings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
