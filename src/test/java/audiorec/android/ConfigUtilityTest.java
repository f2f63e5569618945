/*
 * Checks that writeConfig and readConfig round-trip a map exactly and in order, and that reading a
 * missing file throws. The Robolectric runner supplies the android.util.Xml parser and serializer.
 */
package audiorec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ConfigUtilityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void entriesComeBackInOrderWithTheirValuesAsGiven() throws Exception {
        Map<String, String> config = new LinkedHashMap<String, String>();
        // XML-special characters and an empty value must come back unchanged after escaping.
        config.put("Name", "A<&>\"B'");
        config.put("time", "Dec 17, 2026");
        config.put("batterylevel", "null%");
        config.put("empty", "");
        File file = folder.newFile("c.xml");
        assertTrue(ConfigUtility.writeConfig(file, config));

        Map<String, String> read = ConfigUtility.readConfig(file);
        assertEquals(config, read);
        // Map equality ignores order, so the key lists are compared as well.
        assertEquals(new ArrayList<String>(config.keySet()), new ArrayList<String>(read.keySet()));
        // This throws if the returned map can not be changed.
        read.put("complete", "1");
    }

    @Test(expected = IllegalStateException.class)
    public void aMissingFileCanNotBeRead() {
        ConfigUtility.readConfig(new File(folder.getRoot(), "none.xml"));
    }
}
