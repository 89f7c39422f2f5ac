/*
 * Serializable advert record. Its link_type, link_id, link_url and link_module fields are all
 * strings, and the live field nests a Live record.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class Ads implements Serializable {
    public String id;
    public String app_action;
    public String name;
    public String image;
    public String outlink;
    public String type;
    public String link_type;
    public String link_id;
    public String link_url;
    public Live live;
    public String link_module;
}
