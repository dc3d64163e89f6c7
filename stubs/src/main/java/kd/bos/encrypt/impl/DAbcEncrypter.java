// Stand-in for the host platform's DAbc encrypter: a reversible marked encoding of the stand-in's own.
package kd.bos.encrypt.impl;

public class DAbcEncrypter extends MarkedEncrypter {
    public DAbcEncrypter() {
        super("{dabc}");
    }

    public String encode0(String text) {
        return encode(text);
    }
}
