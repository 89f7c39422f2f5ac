package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable event record with an owning User. enrolled and isOwner are Booleans and count is an
 * Integer, while amount and enrollTotal stay strings.
 */
public class Yue implements Serializable {
    public String id;
    public User user;
    public String title;
    public String startTime;
    public String address;
    public String amount;
    public String content;
    public String enrollTotal;
    public Boolean enrolled;
    public Boolean isOwner;
    public Integer count;
    public String commentTotal;
    public String created;
    public String type;
}
