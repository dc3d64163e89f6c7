package kd.bos.mc.common.cache;

import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;

/**
 * The state of a form's asynchronous task, kept in its page cache: whether it has started and finished, and what its
 * worker reports under the keys below (its progress in percent, a description of it and the data to return, a JSON
 * map).
 */
public class TaskCache {
    public static final String PROGRESS = "task_progress";
    public static final String PROGRESS_DESC = "task_progress_desc";
    public static final String RETURN_DATA = "task_return_data";
    private static final String START = "task_start";
    private static final String FINISHED = "task_finished";

    public static boolean isStart(IPageCache cache) {
        return Boolean.parseBoolean(cache.get(START));
    }

    public static void setStart(IPageCache cache) {
        cache.put(START, Boolean.TRUE.toString());
    }

    /** The progress the worker reported, 0 before it reports any. */
    public static int getProgress(IPageCache cache) {
        String progress = cache.get(PROGRESS);
        return StringUtils.isEmpty(progress) ? 0 : Integer.parseInt(progress);
    }

    public static String getProgressDesc(IPageCache cache) {
        return cache.get(PROGRESS_DESC);
    }

    public static boolean isFinished(IPageCache cache) {
        return Boolean.parseBoolean(cache.get(FINISHED));
    }

    public static void setFinished(IPageCache cache) {
        cache.put(FINISHED, Boolean.TRUE.toString());
    }

    public static String getReturnData(IPageCache cache) {
        return cache.get(RETURN_DATA);
    }

    /** Forgets the task. */
    public static void clearCache(IPageCache cache) {
        for (String key : new String[] {START, FINISHED, PROGRESS, PROGRESS_DESC, RETURN_DATA}) {
            cache.remove(key);
        }
    }
}
