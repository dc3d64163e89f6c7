package kd.bos.mc.upgrade.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * What the detail of a patch shows: its attributes and its products, a line each.
 */
public class PatchDetail {
    private final List<String> lines = new ArrayList<>();

    public List<String> getLines() {
        return lines;
    }
}
