// Stand-in for the host platform's progress bar. While started, the client polls it: each poll its progress listeners
// hear and report the progress and its text (the runner polls after each step until every started bar of the open
// views has stopped, or once with its "tick" step).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;

public class ProgressBar extends Control {
    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean started;
    private int percent;
    private String text;

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }

    public void setPercent(int percent) {
        this.percent = percent;
    }

    public boolean isStarted() {
        return started;
    }

    /** One poll of the client: the listeners report the progress. */
    public void poll() {
        ProgressEvent event = new ProgressEvent(this, percent);
        new ArrayList<>(listeners).forEach(l -> l.onProgress(event));
        percent = event.getProgress();
        text = event.getText();
    }

    public int getPercent() {
        return percent;
    }

    public String getText() {
        return text;
    }
}
