// Stand-in for the host platform's large text field editor: the field shows a short text and keeps the whole text in
// its tag field, "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return key + "_tag";
    }
}
