package kd.bos.mc.auditlog;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;

/**
 * Hooks through which a caller of {@link MCAduitLog#customOpBuffer} adjusts the audit record before it is written:
 * the state the changes are measured against, its operation, description and object, and the changes it holds. Each
 * hands back what it gets unless overridden.
 */
public interface Log {

    default DynamicObject customCacheObject(DynamicObject cacheObj) {
        return cacheObj;
    }

    default AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
        return auditLogInfo;
    }

    default EntityModifyInfo customModifyInfo(EntityModifyInfo entityModifyInfo) {
        return entityModifyInfo;
    }
}
