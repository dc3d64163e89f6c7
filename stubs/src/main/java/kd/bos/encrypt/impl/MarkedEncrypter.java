// Stand-in for the host platform's encrypters: a reversible marked encoding of the stand-in's own (not encryption),
// each class with its own mark.
package kd.bos.encrypt.impl;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.bos.encrypt.core.MatchableEncrypter;

abstract class MarkedEncrypter implements MatchableEncrypter {
    private final String mark;

    MarkedEncrypter(String mark) {
        this.mark = mark;
    }

    @Override
    public String encode(String text) {
        return mark + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public boolean isMatch(String text) {
        return text != null && text.startsWith(mark);
    }
}
