package kd.bos.mc.upgrade;

/**
 * What an upgrade applies: everything, the metadata only (blue-green) or the preset data only (business data).
 */
public enum UpgradeModel {
    ALL,
    META,
    PRE_INS_DATA;

    /** The model of a number (its position, 0 for ALL); ALL for none. */
    public static UpgradeModel getInstance(Integer number) {
        return number == null ? ALL : values()[number];
    }
}
