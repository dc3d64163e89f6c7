// Stand-in for the host platform's listener of a progress bar's polls (the platform spells it with three s).
package kd.bos.form.control.events;

public interface ProgresssListener {
    void onProgress(ProgressEvent evt);
}
