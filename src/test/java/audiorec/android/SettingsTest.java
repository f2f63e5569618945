/*
 * Opens Settings with no saved file and checks each control's default. It rejects bad numbers
 * field by field and saves through a confirm dialog into StaticConfig.DIR, so a second Settings
 * screen reads the values back. The select and saveYes helpers call idle so that work posted by
 * the spinner and the dialog runs before the assertions.
 */
package audiorec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SettingsTest extends AppTest {
    /**
     * The settings file that a refused save must never create.
     */
    private final File initfile = new File(StaticConfig.DIR + "initconfig.xml");

    private static Settings open() {
        return Robolectric.buildActivity(Settings.class).setup().get();
    }

    private static String selected(Settings settings, int id) {
        return ((Spinner) settings.findViewById(id)).getSelectedItem().toString();
    }

    private static String text(Settings settings, int id) {
        return ((EditText) settings.findViewById(id)).getText().toString();
    }

    /**
     * Scans for the item whose text equals value and selects it; with no match the selection stays
     * as it was. idle follows because Spinner reports a selection through a posted message, and
     * the bluetooth test needs that listener to have run.
     */
    private static void select(Settings settings, int id, String value) {
        Spinner spinner = settings.findViewById(id);
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).equals(value)) {
                spinner.setSelection(i);
            }
        }
        idle();
    }

    /**
     * Presses save, then the positive button of the confirm dialog it opens.
     */
    private static void saveYes(Settings settings) {
        settings.findViewById(R.id.save).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void opensWithTheDefaultsWhenNoFileExists() {
        Settings settings = open();
        assertEquals("16000", selected(settings, R.id.samplingrate));
        assertEquals("AIO", selected(settings, R.id.recmode));
        assertEquals("MIC", selected(settings, R.id.audiosource));
        assertEquals("200", text(settings, R.id.minspeechsegment));
        assertEquals("5.0", text(settings, R.id.snr));
        assertEquals("500", text(settings, R.id.head));
        assertTrue(((CheckBox) settings.findViewById(R.id.snr_check)).isChecked());
        assertTrue(((RadioButton) settings.findViewById(R.id.rb_click)).isChecked());
    }

    @Test
    public void aBadNumberShowsItsFieldsToastAndSavesNothing() {
        Settings settings = open();
        // Each field is paired by index with the name its error toast uses.
        int[] fields = {R.id.minspeechsegment, R.id.snr, R.id.head, R.id.tail};
        String[] toasts = {"MinSpeechSegment", "MinSnr", "MinHead", "MinTail"};
        for (int i = 0; i < fields.length; i++) {
            EditText field = settings.findViewById(fields[i]);
            String good = field.getText().toString();
            // A non-number, an empty field and a value that is too large are each refused with
            // that field's toast and no confirm dialog. The reset clears any earlier dialog, so
            // the null check covers this click alone.
            for (String bad : new String[] {"abc", "", "100000000"}) {
                field.setText(bad);
                ShadowAlertDialog.reset();
                settings.findViewById(R.id.save).performClick();
                assertEquals(toasts[i] + " input error! Please check it and again!", ShadowToast.getTextOfLatestToast());
                assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
            }
            // The good value is put back so that the next field is the only bad one.
            field.setText(good);
        }
        assertFalse(initfile.exists());
    }

    @Test
    public void yesSavesAndReopeningShowsTheSavedValues() {
        Settings settings = open();
        select(settings, R.id.samplingrate, "22050");
        select(settings, R.id.recmode, "SIG");
        select(settings, R.id.clipratecheck, "Always");
        ((EditText) settings.findViewById(R.id.tail)).setText("800");
        ((CheckBox) settings.findViewById(R.id.snr_check)).setChecked(false);
        ((RadioButton) settings.findViewById(R.id.rb_slide)).setChecked(true);
        saveYes(settings);

        // Confirming finishes Settings and starts MainActivity, and the slide choice is written to
        // config.json.
        assertTrue(settings.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Utility.readFromLocal(StaticConfig.DIR, "config.json").contains("\"slide\""));
        Settings again = open();
        assertEquals("22050", selected(again, R.id.samplingrate));
        assertEquals("SIG", selected(again, R.id.recmode));
        assertEquals("Always", selected(again, R.id.clipratecheck));
        assertEquals("800", text(again, R.id.tail));
        assertFalse(((CheckBox) again.findViewById(R.id.snr_check)).isChecked());
        assertTrue(((RadioButton) again.findViewById(R.id.rb_slide)).isChecked());
    }

    @Test
    public void choosingBluetoothSelects8000() {
        Settings settings = open();
        select(settings, R.id.audiosource, "bt");
        assertEquals("8000", selected(settings, R.id.samplingrate));
    }
}
