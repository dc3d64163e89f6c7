// Stand-in for the host platform's AES encrypter of its key management: a marked encoding of the stand-in's own.
package kd.bos.encrypt.impl;

public class KAESEncrypter extends MarkedEncrypter {
    public KAESEncrypter() {
        super("{kaes}");
    }
}
