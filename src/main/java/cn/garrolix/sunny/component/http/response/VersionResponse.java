/*
 * Serializable response body with five public fields: name, Integer code, created, url and
 * content.
 */
package cn.garrolix.sunny.component.http.response;

import java.io.Serializable;

public class VersionResponse implements Serializable {

    public String name;

    public Integer code;

    public String created;

    public String url;

    public String content;
}
