package kd.bos.mc.upgrade;

/**
 * What the separate patches chosen for an upgrade bring.
 */
public class PatchInfo {
}
