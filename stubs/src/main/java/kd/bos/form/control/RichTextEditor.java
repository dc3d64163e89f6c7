// Stand-in for the host platform's rich text editor. The text typed into it is kept in the form's data under the
// editor's key (the form's metadata declares a text field of that key).
package kd.bos.form.control;

public class RichTextEditor extends Control {
    public String getText() {
        return (String) view.getModel().getValue(key);
    }
}
