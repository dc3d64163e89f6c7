package kd.bos.mc.core.env.version;

/**
 * The version of one product installed for a tenant, as a version record lists it. No upgrade of this build records
 * versions yet (UpgradeVersionService), so it carries nothing.
 */
public class VersionDetail {
}
