package kd.bos.mc.xml.seppkg.ptc;

import java.util.Comparator;

/**
 * One exclusive patch (PTC) of a merged one (PTCM): its product's number (name) and name, display name and version.
 */
public class Ptc implements Comparable<Ptc> {
    private String name;
    private String nameCN;
    private String displayName;
    private String version;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNameCN() {
        return nameCN;
    }

    public void setNameCN(String nameCN) {
        this.nameCN = nameCN;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** By product number, then version. */
    @Override
    public int compareTo(Ptc other) {
        return Comparator.comparing(Ptc::getName, Comparator.nullsFirst(String::compareTo))
            .thenComparing(Ptc::getVersion, Comparator.nullsFirst(String::compareTo)).compare(this, other);
    }
}
