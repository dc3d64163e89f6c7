package kd.bos.mc.kms;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.common.log.LoggerBuilder;
import kd.bos.mc.service.KmsService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

import org.slf4j.Logger;

/**
 * The scheduled deletion of a master key (job parameter "id"), planned by KmsDeleteFormPlugin. Cancelling the deletion
 * leaves the job in place, so the key is deleted only while it is still planned for deletion and its deletion time has
 * come.
 */
public class KmsDeleteTask extends AbstractTask {
    private static final Logger LOGGER = LoggerBuilder.getLogger(KmsDeleteTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) {
        long id = Long.parseLong(String.valueOf(map.get("id")));
        DynamicObject kms = KmsService.getKms4Save(id);
        if (kms == null || KmsCmkStatus.get(kms.getInt("keystatus")) != KmsCmkStatus.DELETED) {
            return;
        }
        Date deleteTime = kms.getDate("deletetime");
        if (deleteTime == null || deleteTime.after(new Date())) {
            return;
        }
        DeleteServiceHelper.delete("mc_kms_entity", new QFilter[] {new QFilter("id", "=", id)});
        LOGGER.info("master key {} [{}] deleted", id, kms.getString("name"));
    }
}
