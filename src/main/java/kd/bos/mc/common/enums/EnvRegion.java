package kd.bos.mc.common.enums;

/**
 * The region of the environment a data centre runs in: the default, or an OEM edition, whose licence limits how many
 * data centres may be enabled.
 */
public enum EnvRegion {
    DEFAULT, OEM
}
