/*
 * Decides whether a machine is still in use by checking the self-configuration rows first and
 * querying the environment rows only when none of those matches.
 */
package kd.bos.mc.service;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MachineService {
    /**
     * Self-configuration keys whose value holds a machine id.
     */
    private static final String[] SELF_CONF_MACHINE_KEYS =
        {"patchwarehousemachine", "mcappstoremachine", "mcstaticresourcemachine"};

    /**
     * True when a cluster or the MC self-configuration names the machine.
     */
    public static boolean isMachineUsed(Long machineId) {
        // The value is matched against the id's text form, so id 42 matches "42".
        QFilter confFilter = new QFilter("key", "in", SELF_CONF_MACHINE_KEYS)
            .and(new QFilter("value", "=", String.valueOf(machineId)));
        if (QueryServiceHelper.exists("mc_selfconf_entity", new QFilter[] {confFilter})) {
            return true;
        }
        // A reference in either machine column of an environment counts as use.
        QFilter envFilter = new QFilter("appstoremachine", "=", machineId)
            .or(new QFilter("static_rs_machine", "=", machineId));
        return QueryServiceHelper.exists("mc_environment_entity", new QFilter[] {envFilter});
    }
}
