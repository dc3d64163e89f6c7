package kd.bos.mc.core.service;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.mc.common.enums.EnvRegion;
import kd.bos.mc.common.utils.SystemParam;
import kd.bos.util.StringUtils;

/**
 * Information on the environment of the platform the data centres run in.
 */
public class CosmicInformationServiceHelper {

    /**
     * The region of each data centre, as the mapper gives it. The data centres of this management centre run in the
     * region of its environment (setting mc.env.region, default EnvRegion.DEFAULT).
     */
    public static <R> Map<Long, R> mergeEnvRegion(List<Long> dataCenterIds, Function<EnvRegion, R> mapper) {
        String name = SystemParam.getEnvRegion();
        EnvRegion region = StringUtils.isEmpty(name) ? EnvRegion.DEFAULT : EnvRegion.valueOf(name.toUpperCase());
        Map<Long, R> regions = new LinkedHashMap<>();
        dataCenterIds.forEach(id -> regions.put(id, mapper.apply(region)));
        return regions;
    }
}
