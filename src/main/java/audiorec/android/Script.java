/*
 * Parses a script file into rows of uid, prompt text and instruction. The first non-empty line is
 * treated as a header and skipped, and each later line is split on the script separator. Three
 * fields are kept as-is, two are padded with an empty instruction, and other counts are dropped. A
 * final one-element row "test" is appended, so getTotal includes it.
 */
package audiorec.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class Script {
    ArrayList<String[]> scripts = new ArrayList<String[]>();

    public Script(File f) {
        parseFile(f);
    }

    private void parseFile(File file) {
        try {
            FileInputStream in = new FileInputStream(file);
            // InputStreamReader without a charset decodes with the platform default encoding.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));

            String line;
            // The first non-empty line is the header and is skipped; blank lines are ignored
            // everywhere.
            boolean headerSeen = false;
            while ((line = reader.readLine()) != null) {
                if (line.length() > 0) {
                    if (!headerSeen) {
                        headerSeen = true;
                        continue;
                    }
                    // UtteranceID<->Prompt text<->Mark
                    String[] fields = line.split(StaticConfig.SCRIPTS_SPERATOR);

                    Log.d("xxx", "parse script:" + line);
                    Log.d("xxx", "parse get:" + fields.length);

                    if (fields.length == 3) {
                        scripts.add(fields);
                    } else if (fields.length == 2) {

                        String[] triple = new String[3];
                        triple[0] = fields[0];
                        triple[1] = fields[1];
                        triple[2] = "";
                        scripts.add(triple);
                    }
                }
            }

            String[] test = new String[1];
            test[0] = "test";
            scripts.add(test);

            // Reached only when reading completes; on a missing file or read error the rows parsed
            // so far remain and no "test" row is added.
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } 
    }
    /**
     * Only the upper bound is checked: an index at or past the end returns null, while a negative
     * index throws from ArrayList.get; the same holds for the two getters below.
     */
    public String getUid(int no) {
        if (no < scripts.size())
        return scripts.get(no)[0];
        else  
            return null;
    }

    public String getText(int no) {
        if (no < scripts.size())
        return scripts.get(no)[1];
        else 
            return null;
    }

    /**
     * On the final "test" row this index lies past its single element.
     */
    public String getInstruction(int no) {
        if (no < scripts.size())
        return scripts.get(no)[2];
        else 
            return null;
    }


    public int getTotal() {
        return scripts.size();
    }
}
