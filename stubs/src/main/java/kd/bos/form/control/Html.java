// Stand-in for the host platform's html control ("setConent" is the platform's spelling).
package kd.bos.form.control;

public class Html extends Control {
    private String content;

    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
