// Stand-in for the host platform's multi-select base-data field editor: a base-data field editor on an entry of one
// reference field.
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
