// Stand-in for the host platform's time service: the server's time.
package kd.bos.servicehelper;

public class TimeServiceHelper {
    /** The server's time, in milliseconds. */
    public static long getTimeStamp() {
        return System.currentTimeMillis();
    }
}
