package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable category with an id, a name and an icon URL string.
 */
public class YueModule implements Serializable {
    public String id;
    public String name;
    public String iconurl;
}
