/*
 * Serializable response body with one Media item, a List of Media in relates and a LinkedList of
 * MediaComment entries.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.MediaComment;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class VideoDetailResponse implements Serializable {

    public Media media;

    public List<Media> relates;

    public LinkedList<MediaComment> comments;
}
