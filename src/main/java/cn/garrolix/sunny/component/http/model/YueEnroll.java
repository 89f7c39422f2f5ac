package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable enrollment holding the enrolling User, a telephone, and amount and paid values as
 * strings.
 */
public class YueEnroll implements Serializable {
    public String id;
    public User user;
    public String name;
    public String amount;
    public String telephone;
    public String paid;
    public String created;
}
