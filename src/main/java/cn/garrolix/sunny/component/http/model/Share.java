package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * Pairs an Integer image value with a name and is built only through its constructor.
 */
public class Share implements Serializable {
    public Integer image;
    public String name;


    public Share(Integer image, String name) {
        this.image = image;
        this.name = name;
    }
}
