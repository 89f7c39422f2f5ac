/*
 * Serializable response body holding one Yue item and a LinkedList of YueComment entries in
 * comments.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueComment;

import java.io.Serializable;
import java.util.LinkedList;

public class YueDetailResponse implements Serializable {

    public Yue yue;

    public LinkedList<YueComment> comments;
}
