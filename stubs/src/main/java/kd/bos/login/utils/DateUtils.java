// Stand-in for the host platform's date helper of the login module.
package kd.bos.login.utils;

import java.util.Calendar;

public class DateUtils {
    public static int getYear() {
        return Calendar.getInstance().get(Calendar.YEAR);
    }
}
