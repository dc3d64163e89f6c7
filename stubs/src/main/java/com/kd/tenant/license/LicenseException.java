// Stand-in for the licence library's exception: a licence file it cannot read or does not accept.
package com.kd.tenant.license;

public class LicenseException extends Exception {
    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
