/*
 * Serializable response body holding an Ads list and two Media lists, domestics and regions.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeSocialResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> domestics;

    public List<Media> regions;
}
