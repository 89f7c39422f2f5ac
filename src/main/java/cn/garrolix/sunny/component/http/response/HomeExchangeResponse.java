/*
 * Serializable response body with one Ads list and three separate Media lists: barters, swaps and
 * stores.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeExchangeResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> barters;

    public List<Media> swaps;

    public List<Media> stores;
}
