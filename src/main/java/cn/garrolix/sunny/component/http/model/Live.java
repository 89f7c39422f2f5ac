/*
 * Serializable live record whose stream, url, content and click_number fields are all plain
 * strings.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class Live implements Serializable {
    public String id;
    public String created;
    public String stream;
    public String title;
    public String image;
    public String url;
    public String summary;
    public String content;
    public String click_number;
}
