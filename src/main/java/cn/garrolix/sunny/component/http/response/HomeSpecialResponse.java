/*
 * Serializable response body pairing an Ads list with one Media list named specials.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeSpecialResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> specials;
}
