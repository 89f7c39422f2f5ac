/*
 * Serializable response body holding an Ads list together with a list of UserPackage entries.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.Ads;
import cn.garrolix.sunny.component.http.model.UserPackage;

import java.io.Serializable;
import java.util.List;

public class MyVipResponse implements Serializable {

    public List<Ads> ads;

    public List<UserPackage> packages;
}
