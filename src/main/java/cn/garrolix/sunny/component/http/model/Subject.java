package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Serializable subject with a nested Reporter. closed and question_total are strings rather than a
 * boolean and a number.
 */
public class Subject implements Serializable {
    public String id;
    public Reporter reporter;
    public String name;
    public String description;
    public String url;
    public String created;
    public String type;
    public String image;
    public String closed;
    public String question_total;
}
