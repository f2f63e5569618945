package audiorec.android;

import android.os.Environment;

/**
 * Folders, file names and markers shared by the screens and the session code.
 */
public class StaticConfig {
    // the app's folder on external storage; ends in "/" since file names are appended to it
    public static final String DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/AudioRec/";
    public static final String SESSIONS_DIR = DIR + "sessions";
    public static final String SCRIPTS_DIR = DIR + "scripts";
    public static final String ZIP_DIR = DIR + "zip";

    // separates the fields of a script line: UtteranceID<->Prompt text<->Mark
    public static final String SCRIPTS_SPERATOR = "<->";

    // suffix of a script file name, stripped to name the all-in-one recording
    public static final String AIO_OUT_FILE = ".txt";
    // suffix of every audio file written
    public static final String SUP_OUT_FILE = ".wav";
    // suffix of the all-in-one segment list
    public static final String AIO_SEG_FILE = "_seg.txt";
    // raw temp file of the per-item take
    public static final String TEMP_PCM_FILE = "temp.pcm";
    // suffix of a session's config file
    public static final String SESSIONS_CONFIG_FILE = "_config.xml";
    // marker in an instruction, stripped before it is shown
    public static final String HIDE_STR = "<hide>";
}
