/*
 * Drives CreateActivity's form through Robolectric. Bad input is rejected with a toast naming the
 * field. A good form leads through a confirm dialog to ReleaseActivity, and agreeing there creates
 * the session, saves its config and opens SessionActivity. The tests also pin down
 * ReleaseActivity's result codes and how SessionManager replaces a session made from the same
 * script.
 */
package audiorec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class CreateActivityTest extends AppTest {

    private static ActivityController<CreateActivity> fill(String name, String age, String region) {
        // setup() runs the activity through create, start and resume, so its views exist before
        // the fields are typed into.
        ActivityController<CreateActivity> controller = Robolectric.buildActivity(CreateActivity.class).setup();
        CreateActivity create = controller.get();
        ((EditText) create.findViewById(R.id.firstName)).setText(name);
        ((EditText) create.findViewById(R.id.age)).setText(age);
        ((EditText) create.findViewById(R.id.region)).setText(region);
        ((EditText) create.findViewById(R.id.monitor)).setText("Bob");
        return controller;
    }

    @Test
    public void aBadFormShowsItsToast() throws Exception {
        // no script is left to record
        fill("Ann", "30", "North").get().findViewById(R.id.start).performClick();
        // With a valid form but an empty scripts folder, the script is what the toast reports.
        assertEquals("Can not create. Script input error!", ShadowToast.getTextOfLatestToast());

        script("test.txt", "Hello");
        String[][] forms = {{"", "30", "North", "Name"}, {"Ann", "2", "North", "Age"},
                {"Ann", "91", "North", "Age"}, {"Ann", "99999999999", "North", "Age"}, {"Ann", "30", " _", "Region"}};
        for (String[] form : forms) {
            fill(form[0], form[1], form[2]).get().findViewById(R.id.start).performClick();
            assertEquals("Can not create. " + form[3] + " input error!", ShadowToast.getTextOfLatestToast());
        }

        // A truncated initconfig.xml in the app folder must produce the configuration error.
        Utility.write2Local(StaticConfig.DIR, "initconfig.xml", "<config");
        fill("Ann", "30", "North").get().findViewById(R.id.start).performClick();
        assertEquals("Can not create. configuration file error! Please delete it and again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aGoodFormAndTheReleaseOpenTheSessionWithItsConfig() throws Exception {
        script("test.txt", "Hello");
        script("b.txt", "one", "two");
        ActivityController<CreateActivity> controller = fill("Ann Lee", "30", "North");
        CreateActivity create = controller.get();
        Spinner scripts = create.findViewById(R.id.script);
        assertEquals("b.txt", scripts.getSelectedItem());
        create.findViewById(R.id.start).performClick();
        // The confirm dialog's positive button leads on, and idle() runs the posted work on the
        // main looper before the started activity is checked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        ShadowActivity shadow = shadowOf(create);
        ShadowActivity.IntentForResult release = shadow.getNextStartedActivityForResult();
        assertEquals(ReleaseActivity.class.getName(), release.intent.getComponent().getClassName());
        assertEquals(11, release.requestCode);
        // the form is made anew while the release is shown, as on a rotation
        create = controller.recreate().get();
        shadow = shadowOf(create);
        // The release result arrives on the new instance, with 11 as the request code seen above
        // and 22 as the agree code. The session must therefore be created from state the form kept
        // across recreation.
        shadow.callOnActivityResult(11, 22, null);

        Intent session = shadow.getNextStartedActivity();
        assertEquals(SessionActivity.class.getName(), session.getComponent().getClassName());
        assertEquals("b.txt", session.getStringExtra("ID"));
        assertTrue(create.isFinishing());
        Map<String, String> config = ConfigUtility.readConfig(
                new File(StaticConfig.SESSIONS_DIR + "/b.txt", "b.txt" + StaticConfig.SESSIONS_CONFIG_FILE));
        // The saved name has its space dropped, and the new session starts with complete set to 0.
        assertEquals("AnnLee", config.get("Name"));
        assertEquals("30", config.get("age"));
        assertEquals("AIO", config.get("recmode"));
        assertEquals("16000", config.get("samplerate"));
        assertEquals("0", config.get("complete"));
        assertEquals("3", config.get("total"));
        assertTrue(new File(StaticConfig.DIR + "initconfig.xml").exists());

        // the same script can not be created twice once it has a session
        shadow.callOnActivityResult(11, 22, null);
        assertEquals("A same session exist, please check", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theReleaseScreenAgreesWith22AndDeclinesWithout() {
        Activity release = Robolectric.buildActivity(ReleaseActivity.class).setup().get();
        release.findViewById(R.id.agree).performClick();
        assertEquals(22, shadowOf(release).getResultCode());
        assertTrue(release.isFinishing());

        release = Robolectric.buildActivity(ReleaseActivity.class).setup().get();
        release.findViewById(R.id.decline).performClick();
        // Declining sets no result, so the activity's default RESULT_CANCELED is what comes back.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(release).getResultCode());
        assertTrue(release.isFinishing());
    }

    @Test
    public void testScriptIsCreatedAgainFromItsFirstItem() throws Exception {
        script("test.txt", "Hello", "Bye");
        Map<String, String> done = config("test.txt", "SUP");
        done.put(Session.COMPLETE, "2");
        // createSession saves the given config, so a session made with complete set to 2 reads
        // back two finished items.
        SessionManager.getInstance().createSession("test.txt", done);
        assertEquals(2, SessionManager.getInstance().getSession("test.txt").getFinishedNumber());

        // Creating the same id again clears the old folder's files and saves the fresh config, so
        // progress restarts at item 0.
        Session again = SessionManager.getInstance().createSession("test.txt", config("test.txt", "SUP"));
        assertEquals(0, again.getCurNumber());
        assertEquals(0, SessionManager.getInstance().getSession("test.txt").getFinishedNumber());
        // Asking for an unknown id returns null and makes no folder for it.
        assertNull(SessionManager.getInstance().getSession("nothing.txt"));
        assertTrue(!new File(StaticConfig.SESSIONS_DIR, "nothing.txt").exists());
    }
}
