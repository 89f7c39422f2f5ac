/*
 * Serializable response body that wraps a single Setting value.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Setting;

import java.io.Serializable;

public class CommonResponse implements Serializable {

    public Setting setting;
}
