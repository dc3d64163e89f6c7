// Stand-in for the host platform's session manager: the main page ids of the current session.
package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, String> mainPageIds = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public void putMainPageId(String rootPageId, String pageId) {
        mainPageIds.put(String.valueOf(rootPageId), pageId);
    }
}
