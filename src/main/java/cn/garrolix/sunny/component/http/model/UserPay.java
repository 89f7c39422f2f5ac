package cn.garrolix.sunny.component.http.model;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * Serializable payment order that converts to and from JSON with Gson, letting SharedPreference
 * store one pending order.
 */
public class UserPay implements Serializable {
    public String id;
    public String name;
    public String amount;
    public String order_no;
    public String created;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for an empty string, which getOrder passes on when nothing is stored.
     */
    public static UserPay fromString(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, UserPay.class);
    }
}
