// Stand-in for the host platform's progress bar. While it runs, the client polls it (the runner's "tick" step): each
// poll its progress listeners hear, and the percent they set is shown.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        running = true;
    }

    public void stop() {
        running = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isRunning() {
        return running;
    }

    public int getPercent() {
        return percent;
    }

    /** One poll of the client: the listeners hear it and may set the percent. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this, percent);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        percent = event.getProgress();
    }
}
