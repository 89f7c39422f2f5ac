/*
 * Serializable response body carrying a Wechat object together with the UserPay record in order.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.UserPay;
import cn.garrolix.sunny.component.http.model.Wechat;

import java.io.Serializable;

public class WechatPrepayResponse implements Serializable {

    public Wechat wechat;

    public UserPay order;
}
