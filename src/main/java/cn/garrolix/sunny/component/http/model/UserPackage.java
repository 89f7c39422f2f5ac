package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable package with a name, an Integer day count and a price held as a string.
 */
public class UserPackage implements Serializable {
    public String id;
    public String name;
    public Integer days;
    public String price;
}
