// Stand-in for the host platform's DAbc encrypter: a reversible marked encoding of the stand-in's own.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DAbcEncrypter {
    public String encode0(String text) {
        return "{dabc}" + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
