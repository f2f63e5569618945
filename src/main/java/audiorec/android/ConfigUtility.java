package audiorec.android;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes the key/value config files (initconfig.xml and each session's config file)
 * as &lt;config&gt;&lt;entry key="..."&gt;value&lt;/entry&gt;...&lt;/config&gt;.
 */
public class ConfigUtility {

    /**
     * Returns the entries in file order; throws IllegalStateException when the file can not be
     * read.
     */
    public static Map<String, String> readConfig(File file) {
        Map<String, String> config = new LinkedHashMap<String, String>();
        try (InputStream in = new FileInputStream(file)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG && parser.getName().equals("entry")) {
                    String key = parser.getAttributeValue(null, "key");
                    config.put(key, parser.nextText());
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("can not read " + file, e);
        }
        return config;
    }

    /**
     * Writes the entries in the map's order; a null value is written as an empty one.
     */
    public static boolean writeConfig(File file, Map<String, String> config) {
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(out, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "config");
            for (Map.Entry<String, String> entry : config.entrySet()) {
                serializer.startTag(null, "entry");
                serializer.attribute(null, "key", entry.getKey());
                serializer.text(entry.getValue() == null ? "" : entry.getValue());
                serializer.endTag(null, "entry");
            }
            serializer.endTag(null, "config");
            serializer.endDocument();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
