/*
 * Serializable response body holding an Ads list, a Topic list and two Media lists, socials and
 * others.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;
import cn.garrolix.sunny.component.http.model.Topic;

import java.io.Serializable;
import java.util.List;

public class HomeRecommResponse implements Serializable {

    public List<Ads> ads;

    public List<Topic> topics;

    public List<Media> socials;

    public List<Media> others;
}
