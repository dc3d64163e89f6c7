// Stand-in for the host platform's encrypters: a reversible marked encoding of the stand-in's own (not encryption).
// It writes its default mark and reads back every mark the stand-in's encrypters write.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

public class Encrypters {
    private static final String MARK = "{stub}";
    /** The marks of the stand-in's encrypters: its default and those of DAbc, KAES and KSM4. */
    private static final List<String> MARKS = List.of(MARK, "{dabc}", "{kaes}", "{ksm4}");

    public static String encode(String text) {
        if (text == null || text.isEmpty() || isEncrypted(text)) {
            return text;
        }
        return MARK + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        String mark = markOf(text);
        if (mark == null) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(mark.length())), StandardCharsets.UTF_8);
    }

    public static boolean isEncrypted(String text) {
        return markOf(text) != null;
    }

    private static String markOf(String text) {
        return text == null ? null : MARKS.stream().filter(text::startsWith).findFirst().orElse(null);
    }
}
