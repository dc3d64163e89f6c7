// Stand-in for the host platform's listener of hyperlink clicks on a list control's columns.
package kd.bos.form.events;

public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent e);
}
