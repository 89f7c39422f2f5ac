/*
 * Serializable response body holding LiveComment entries in a field declared as LinkedList rather
 * than List.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.LiveComment;

import java.io.Serializable;
import java.util.LinkedList;

public class LiveDetailResponse implements Serializable {

    public LinkedList<LiveComment> comments;
}
