/*
 * Serializable response body pairing a list of Ads with a list of Media items in discloses.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeDiscloseResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> discloses;
}
