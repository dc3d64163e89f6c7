// Stand-in for the host platform's upload listener.
package kd.bos.form.control.events;

public interface UploadListener {
    void upload(UploadEvent evt);
}
