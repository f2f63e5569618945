/*
 * Singleton map from script file names to parsed scripts. Each getScriptIds call clears the map
 * and re-parses every regular file in the scripts folder. getScript and getAllScripts therefore
 * reflect the most recent scan, and the constructor performs the first one.
 */
package audiorec.android;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScriptManager {
    private Map<String, Script> mScripts =  new HashMap<String, Script>();

    private static ScriptManager sInstance = null;

    // singleton
    private ScriptManager() {
        getScriptIds();
    }

    // get instance
    public static ScriptManager getInstance() {
        if (sInstance == null) {
            sInstance = new ScriptManager();
        }
        return sInstance;
    }

    public Script getScript(String scriptId) {
        return mScripts.get(scriptId);
    }

    public Map<String, Script> getAllScripts() {
        // The live map is returned, so it changes whenever getScriptIds rescans.
        return mScripts;
    }

    public List<String> getScriptIds() {
        mScripts.clear();

        File dir = new File(StaticConfig.SCRIPTS_DIR);
        // listFiles yields null when the folder is missing or unreadable, leaving the map and
        // returned list empty.
        File[] files = dir.listFiles();
        Log.d("xxx", "scan scripts dir:" + files);

        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    Script script = new Script(f);
                    mScripts.put(f.getName(), script);
                }
            }
        }

        // A new list of names is returned, so callers may edit it without touching the map.
        return new ArrayList<String>(mScripts.keySet());
    }

}
