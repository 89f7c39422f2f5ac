/*
 * Serializable response body holding one list of integers named attachs.
 */
package cn.garrolix.sunny.component.http.response;

import java.io.Serializable;
import java.util.List;

public class AttachResponse implements Serializable {

    public List<Integer> attachs;
}
