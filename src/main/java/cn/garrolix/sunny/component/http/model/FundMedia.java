/*
 * Serializable media item with the same fields as DiscloseMedia: a nested User author, with
 * counters and overflow stored as strings.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class FundMedia implements Serializable {
    public String id;
    public User user;
    public String title;
    public String summary;
    public String image;
    public String file;
    public String type;
    public String module_id;
    public String comment_total;
    public String overflow;
    public String click_number;
    public String created;
    public String url;
    public String image_file;
    public String content;
}
