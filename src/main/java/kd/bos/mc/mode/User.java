/*
 * Holds an MC user's id, login name, real name and phone. All four are set once through the
 * constructor and are only read afterwards.
 */
package kd.bos.mc.mode;

/**
 * An MC user: its id, login name, real name and phone.
 */
public class User {
    private final long id;
    private final String name;
    private final String trueName;
    private final String phone;

    public User(long id, String name, String trueName, String phone) {
        this.id = id;
        this.name = name;
        this.trueName = trueName;
        this.phone = phone;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTrueName() {
        return trueName;
    }

    public String getPhone() {
        return phone;
    }
}
