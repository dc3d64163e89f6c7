// Stand-in for the host platform's search box listener: the user pressed Enter.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
}
