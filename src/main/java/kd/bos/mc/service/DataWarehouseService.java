package kd.bos.mc.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataWarehouseService {

    /**
     * The light data warehouses with these ids, with their cluster addresses.
     */
    public static DynamicObject[] get4Save(List<Long> ids) {
        return BusinessDataServiceHelper.load("mc_data_warehouse_entity", "", new QFilter[] {new QFilter("id", "in", ids)});
    }
}
