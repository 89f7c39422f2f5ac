/*
 * Serializable response body holding a list of UserPay records in orders.
 */
package cn.garrolix.sunny.component.http.response;

import cn.garrolix.sunny.component.http.model.UserPay;

import java.io.Serializable;
import java.util.List;

public class MyVipOrderResponse implements Serializable {

    public List<UserPay> orders;
}
