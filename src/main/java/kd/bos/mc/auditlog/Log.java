package kd.bos.mc.auditlog;

import kd.bos.mc.mode.AuditLogInfo;
import kd.bos.mc.mode.EntityModifyInfo;

/**
 * Hooks through which a caller of {@link MCAduitLog#customOpBuffer} adjusts the audit record before it is written:
 * its operation and description, and the changes it holds. Both hand back what they get unless overridden.
 */
public interface Log {

    default AuditLogInfo customAuditLogInfo(AuditLogInfo auditLogInfo) {
        return auditLogInfo;
    }

    default EntityModifyInfo customModifyInfo(EntityModifyInfo entityModifyInfo) {
        return entityModifyInfo;
    }
}
