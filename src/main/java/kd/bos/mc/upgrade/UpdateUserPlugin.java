/*
 * Copies every platform user into the MC user table under the same primary key, updating an
 * existing MC user or creating one, and reports the outcome as an UpgradeResult instead of
 * throwing.
 */
package kd.bos.mc.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Brings the users of the platform's user table (bos_user) into the MC user table (mc_user), keeping their ids.
 */
public class UpdateUserPlugin {

    public UpgradeResult afterExecuteSqlWithResult() {
        UpgradeResult result = new UpgradeResult();
        try {
            DynamicObject[] users = BusinessDataServiceHelper.load("bos_user", "", null);
            DynamicObject[] mcUsers = new DynamicObject[users.length];
            for (int i = 0; i < users.length; i++) {
                DynamicObject user = users[i];
                // Looking up by the platform user's key makes a rerun update users rather than
                // duplicate them.
                DynamicObject mcUser = BusinessDataServiceHelper.loadSingle(user.getPkValue(), "mc_user");
                if (mcUser == null) {
                    mcUser = BusinessDataServiceHelper.newDynamicObject("mc_user");
                    mcUser.set("id", user.getPkValue());
                }
                for (String field : new String[] {"number", "name", "phone", "password", "expiretime", "initialpwd"}) {
                    mcUser.set(field, user.get(field));
                }
                // Both flags are recomputed on each run, so a changed user type clears an old
                // flag.
                mcUser.set("isguest", "2".equals(user.getString("usertype")));
                mcUser.set("isadmin", "7".equals(user.getString("usertype")));
                mcUsers[i] = mcUser;
            }
            // All users are saved in one call after the loop, so an exception before this point
            // leaves nothing saved and reports its message as the log.
            SaveServiceHelper.save(mcUsers);
            result.setSuccess(true);
            result.setLog("synchronized " + users.length + " users");
        } catch (Exception e) {
            result.setSuccess(false);
            result.setLog(e.getMessage());
        }
        return result;
    }
}
