// Stand-in for the host platform's large text editor: its full text is kept in the tag field "<key>_tag".
package kd.bos.form.field;

public class LargeTextEdit extends FieldEdit {
    public String getTagFieldKey() {
        return key + "_tag";
    }
}
