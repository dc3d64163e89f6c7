// Stand-in for the host platform's repeat modes of a plan; the stand-in scheduler knows the one-shot plan only.
package kd.bos.schedule.api;

public enum RepeatModeEnum {
    NONE
}
