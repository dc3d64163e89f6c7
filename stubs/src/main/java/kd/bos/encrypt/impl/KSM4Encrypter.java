// Stand-in for the host platform's SM4 encrypter of its key management: a marked encoding of the stand-in's own.
package kd.bos.encrypt.impl;

public class KSM4Encrypter extends MarkedEncrypter {
    public KSM4Encrypter() {
        super("{ksm4}");
    }
}
