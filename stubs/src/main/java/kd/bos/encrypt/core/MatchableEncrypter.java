// Stand-in for the host platform's encrypter that knows its own cipher texts.
package kd.bos.encrypt.core;

public interface MatchableEncrypter {
    String encode(String text);

    /** Whether the text is a cipher text of this encrypter. */
    boolean isMatch(String text);

    /** The custom encryption parameters (kd_bos_encrypt_CustEncryptConfig); the standard encrypters take none. */
    default void setConfig(String config) {
    }
}
