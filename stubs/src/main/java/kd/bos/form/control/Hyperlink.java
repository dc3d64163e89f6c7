// Stand-in for the host platform's hyperlink control: the address it opens.
package kd.bos.form.control;

public class Hyperlink extends Control {
    private String url;

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
