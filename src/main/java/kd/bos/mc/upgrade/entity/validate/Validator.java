/*
 * Pairs one category with its list of checks, both fixed at construction.
 */
package kd.bos.mc.upgrade.entity.validate;

import java.util.List;

/**
 * The checks of one category.
 */
public class Validator {
    private final ValidateCategory category;
    private final List<ValidateType> validateTypes;

    public Validator(ValidateCategory category, List<ValidateType> validateTypes) {
        this.category = category;
        // The caller's list is kept as given, so its later changes show here.
        this.validateTypes = validateTypes;
    }

    public ValidateCategory getCategory() {
        return category;
    }

    public List<ValidateType> getValidateTypes() {
        return validateTypes;
    }
}
