/*
 * Serializable comment on a presenter, carrying its author as a nested User and replies as a
 * string.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class EmceeComment implements Serializable {
    public String id;
    public User user;
    public String created;
    public String content;
    public String replies;
}
