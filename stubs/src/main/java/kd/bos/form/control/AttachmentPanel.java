// Stand-in for the host platform's attachment panel: files uploaded into it are heard by its upload listeners
// (afterUpload), one attachment each (a map of its name, url and size).
package kd.bos.form.control;

public class AttachmentPanel extends Button {
}
