// Stand-in for the host platform's colour helper.
package kd.bos.form;

public class ColorUtils {
    /** The colour's name as the client takes it: "#rrggbb". */
    public String getColorNameFromRgb(int r, int g, int b) {
        return String.format("#%02x%02x%02x", r, g, b);
    }
}
