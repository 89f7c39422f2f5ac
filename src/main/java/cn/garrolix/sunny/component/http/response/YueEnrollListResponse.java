/*
 * Serializable response body holding a list of YueEnroll entries in enrolls.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.YueEnroll;

import java.io.Serializable;
import java.util.List;

public class YueEnrollListResponse implements Serializable {

    public List<YueEnroll> enrolls;
}
