package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable comment tied to a Yue by yueId, with a nested User author and replies as a string.
 */
public class YueComment implements Serializable {
    public String id;
    public String yueId;
    public User user;
    public String created;
    public String content;
    public String replies;
}
