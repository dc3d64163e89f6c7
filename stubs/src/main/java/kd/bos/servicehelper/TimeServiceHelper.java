// Stand-in for the host platform's time service: the server's time.
package kd.bos.servicehelper;

import java.util.Date;

public class TimeServiceHelper {
    public static Date now() {
        return new Date();
    }

    /** The server's time, in milliseconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
