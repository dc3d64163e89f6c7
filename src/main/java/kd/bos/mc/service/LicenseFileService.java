package kd.bos.mc.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The licence files imported for the tenants (t_mc_license_file_entity): serial number (number), software name, text
 * (content), tenant and times, kept so that a licence of the past can be imported again.
 */
public class LicenseFileService {
    static final String ENTITY = "t_mc_license_file_entity";

    public static int get4Count(List<QFilter> filters) {
        return QueryServiceHelper.query(ENTITY, "id", filters.toArray(new QFilter[0])).size();
    }

    /** A page of the files the filters give, in the order. */
    public static DynamicObjectCollection get4Display(List<QFilter> filters, String orderBy, int start, int limit) {
        return new DynamicObjectCollection(BusinessDataServiceHelper.type(ENTITY), Arrays.asList(
            BusinessDataServiceHelper.load(ENTITY, "", filters.toArray(new QFilter[0]), orderBy, start, limit)));
    }

    /** The file with the id, its serial number (number) and text (content). */
    public static DynamicObject get4Recover(String licenseFileId) {
        return BusinessDataServiceHelper.loadSingle(licenseFileId, ENTITY);
    }
}
