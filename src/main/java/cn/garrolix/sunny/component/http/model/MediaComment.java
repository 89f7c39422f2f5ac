/*
 * Serializable comment tied to a media item by mediaId, with a nested User author and replies as a
 * string.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class MediaComment implements Serializable {
    public String id;
    public String mediaId;
    public String replies;
    public User user;
    public String created;
    public String content;
}
