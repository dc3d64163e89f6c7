package kd.bos.mc.main.pwd;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * The password rules of the management centre.
 */
class PwdValidator {
    /** Digits, letters, blanks and the allowed special characters. */
    private static final String LEGAL_CHARS = "^[0-9A-Za-z ~`!@#$%^&*()_+\\-=\\[\\]{}|\\\\;:'\",.<>/?]*$";

    /**
     * True when the password has no character besides digits, letters, blanks and the allowed specials; an empty
     * or missing password has none.
     */
    static boolean isLegalChar(String pwd) {
        return pwd == null || pwd.matches(LEGAL_CHARS);
    }

    /**
     * True when the password neither starts nor ends with a blank.
     */
    static boolean notAroundWithBlank(String pwd) {
        return pwd.equals(pwd.trim());
    }

    /**
     * True when the password has at least three of: upper case, lower case, digits, special characters.
     */
    static boolean composeValidate(String pwd) {
        int kinds = 0;
        for (String kind : new String[] {".*[A-Z].*", ".*[a-z].*", ".*[0-9].*", ".*[^0-9A-Za-z\\s].*"}) {
            kinds += pwd.matches(kind) ? 1 : 0;
        }
        return kinds >= 3;
    }

    /**
     * True when the password is the system's initial password (setting mc.initpassword).
     */
    static boolean isOriginPwd(String pwd) {
        return System.getProperty("mc.initpassword", "Mc@12345").equals(pwd);
    }

    /**
     * True when the password matches the user's stored one.
     */
    static boolean isRightOldPwd(String pwd, long userId) {
        DynamicObject user = BusinessDataServiceHelper.loadSingle(userId, "mc_new_user");
        return user != null && PasswordEncryptUtil.checkPassword(pwd, user.getString("password"));
    }
}
