/*
 * Serializable id and name pair. The constructor lets code build modules directly, not only from
 * parsed data.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class MediaModule implements Serializable {
    public String id;
    public String name;

    public MediaModule(String id, String name) {
        this.id = id;
        this.name = name;
    }
}
