/*
 * getValidators builds three validators, each pairing a category key and label with check types
 * made from numeric ids, and getColorByState maps a state code to a colour by testing success,
 * then warning, then failure or error.
 */
package kd.bos.mc.validate.service;

import java.util.Arrays;
import java.util.List;

import kd.bos.mc.common.enums.ValidateStatus;
import kd.bos.mc.upgrade.entity.validate.ValidateCategory;
import kd.bos.mc.upgrade.entity.validate.ValidateType;
import kd.bos.mc.upgrade.entity.validate.Validator;

/**
 * The pre-upgrade checks, by category, and the colours of their states.
 */
public class ValidatorHelper {

    /**
     * Arrays.asList returns a fixed-size list, so callers can't add or remove validators.
     */
    public static List<Validator> getValidators() {
        return Arrays.asList(
            new Validator(new ValidateCategory("patch", "补丁包校验"), types(1, 2, 3, 4)),
            new Validator(new ValidateCategory("cluster", "集群环境校验"), types(9, 10, 11, 13, 14)),
            new Validator(new ValidateCategory("records", "回迁记录校验"), types(17, 18, 19)));
    }

    /**
     * Each id becomes one ValidateType, in the order given; types(17, 18, 19) yields three.
     */
    private static List<ValidateType> types(int... ids) {
        return Arrays.stream(ids).mapToObj(ValidateType::new).collect(java.util.stream.Collectors.toList());
    }

    /** Green for success, orange for warnings, red for a failure or error, grey otherwise. */
    public static String getColorByState(String state) {
        if (ValidateStatus.SUCCESS.getCode().equals(state)) {
            return "#18BC71";
        }
        if (ValidateStatus.WARNING.getCode().equals(state)) {
            return "#FF991C";
        }
        if (ValidateStatus.FAILED.getCode().equals(state) || ValidateStatus.ERROR.getCode().equals(state)) {
            return "#FB2323";
        }
        // Any other code falls through to here, including null, since equals on the constant's
        // code returns false for null.
        return "#666666";
    }
}
