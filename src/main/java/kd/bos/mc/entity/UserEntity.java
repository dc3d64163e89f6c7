package kd.bos.mc.entity;

import java.util.Date;

/**
 * The properties of the MC user entity mc_user, one field each.
 */
public class UserEntity {
    private long id;
    private String number;
    private String name;
    private String phone;
    private String password;
    private Date expiretime;
    private boolean initialpwd;
    private boolean isguest;
    private boolean isadmin;
}
