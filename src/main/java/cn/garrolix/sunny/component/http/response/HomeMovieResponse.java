/*
 * Serializable response body holding an Ads list plus two Media lists, films and takers.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeMovieResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> films;

    public List<Media> takers;
}
