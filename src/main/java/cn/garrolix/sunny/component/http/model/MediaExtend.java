/*
 * Serializable attachment entry of a Media item, holding an image, a file and a type.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class MediaExtend implements Serializable {
    public String id;
    public String image;
    public String file;
    public String type;
    public String created;
}
