/*
 * Serializable presenter record, linked to an account by user_id, with its comment count held as a
 * string.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class Emcee implements Serializable {
    public String id;
    public String user_id;
    public String name;
    public String description;
    public String image;
    public String comment_total;
}
