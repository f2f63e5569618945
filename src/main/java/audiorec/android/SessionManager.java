package audiorec.android;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

/**
 * Finds the sessions stored under StaticConfig.SESSIONS_DIR (a folder holding its config file)
 * and creates new ones.
 */
public class SessionManager {
    private static SessionManager sInstance = null;

    private SessionManager() { }

    public static SessionManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionManager();
        }
        return sInstance;
    }

    /**
     * Session id to Session, read anew from the sessions folder on each call.
     */
    public Map<String, Session> getAllSessions() {
        Map<String, Session> sessions = new TreeMap<String, Session>();
        File[] dirs = new File(StaticConfig.SESSIONS_DIR).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (configFile(dir.getName()).isFile()) {
                    sessions.put(dir.getName(), new Session(dir.getName()));
                }
            }
        }
        return sessions;
    }

    /**
     * The stored session, or null when there is none; asking makes no folder.
     */
    public Session getSession(String id) {
        return configFile(id).isFile() ? new Session(id) : null;
    }

    /**
     * A new session with nothing finished, saved with its config; a stored session of the same
     * id is replaced. Returns null when it can not be saved.
     */
    public Session createSession(String id, Map<String, String> config) {
        File[] old = new File(StaticConfig.SESSIONS_DIR, id).listFiles();
        if (old != null) {
            for (File f : old) {
                f.delete();
            }
        }
        Session session = new Session(id);
        session.setConfig(config);
        return session.saveSessionConfig() ? session : null;
    }

    private File configFile(String id) {
        return new File(new File(StaticConfig.SESSIONS_DIR, id), id + StaticConfig.SESSIONS_CONFIG_FILE);
    }
}
