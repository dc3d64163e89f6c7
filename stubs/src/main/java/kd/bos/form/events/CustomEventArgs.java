// Stand-in for the host platform's arguments of a custom event the client raises: its name and arguments.
package kd.bos.form.events;

public class CustomEventArgs {
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(String eventName, String eventArgs) {
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    /** The key of the control that raised it: the runner names the event after its control. */
    public String getKey() {
        return eventName;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
