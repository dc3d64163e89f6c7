// Stand-in for the host platform's root page cache: the page ids opened under each root page.
package kd.bos.mvc.cache;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class RootPageCache {
    private static final Map<String, Set<String>> PAGES = new ConcurrentHashMap<>();

    public static void addPageId(String rootPageId, String pageId) {
        PAGES.computeIfAbsent(String.valueOf(rootPageId), k -> ConcurrentHashMap.newKeySet()).add(pageId);
    }
}
