/*
 * Serializable comment tied to a Live record by live_id, with a nested User author and replies as
 * a string.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class LiveComment implements Serializable {
    public String id;
    public String live_id;
    public User user;
    public String created;
    public String content;
    public String replies;
}
