// Stand-in for the host platform's multi-select base-data field editor (an entry of one reference field; see
// BasedataEdit).
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
