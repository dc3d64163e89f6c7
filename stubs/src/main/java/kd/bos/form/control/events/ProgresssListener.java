// Stand-in for the host platform's progress bar listener (the name as the platform spells it).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent e);
}
