/*
 * Serializable response body holding three lists: Ads entries, YueModule entries and Yue entries.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.Yue;
import cn.garrolix.sunny.component.http.model.YueModule;

import java.io.Serializable;
import java.util.List;

public class YueResponse implements Serializable {

    public List<Ads> ads;

    public List<YueModule> modules;

    public List<Yue> yues;
}
