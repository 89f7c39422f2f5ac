/*
 * Serializable media item. Unlike DiscloseMedia, overflow here is a Boolean, and the item nests
 * its MediaModule, a MediaDonate record and a list of MediaExtend attachments.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;
import java.util.List;

public class Media implements Serializable {
    public String id;
    public User user;
    public String title;
    public String summary;
    public String image;
    public MediaModule module;
    public String file;
    public String type;
    public String comment_total;
    public String click_number;
    public Boolean overflow;
    public String created;
    public String url;
    public String image_file;
    public String content;
    public MediaDonate donate;
    public List<MediaExtend> attachs;
}
