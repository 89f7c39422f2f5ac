/*
 * Serializable response body pairing an Integer page value with a LinkedList of Media entries.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.LinkedList;

public class VideoListResponse implements Serializable {

    public Integer page;

    public LinkedList<Media> medias;
}
