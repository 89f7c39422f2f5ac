/*
 * Serializable response body pairing an Integer page value with a LinkedList of Yue entries.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Yue;

import java.io.Serializable;
import java.util.LinkedList;

public class YueListResponse implements Serializable {

    public Integer page;

    public LinkedList<Yue> yues;
}
