package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable reporter reference: an id, the linked user_id and a name.
 */
public class Reporter implements Serializable {
    public String id;
    public String user_id;
    public String name;
}
