package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable topic that nests its parent Subject and a list of Media items.
 */
public class Topic implements Serializable {
    public String id;
    public Subject subject;
    public String name;
    public String description;
    public String image;
    public String url;
    public String status;
    public String created;
    public List<Media> medias;
}
