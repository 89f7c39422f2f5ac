/*
 * Serializable response body combining an Ads list with four Media lists named funds, questions,
 * laws and events.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Media;

import java.io.Serializable;
import java.util.List;

public class HomeHelpResponse implements Serializable {

    public List<Ads> ads;

    public List<Media> funds;

    public List<Media> questions;

    public List<Media> laws;

    public List<Media> events;
}
