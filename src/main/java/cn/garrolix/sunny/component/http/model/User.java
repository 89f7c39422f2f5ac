/*
 * Serializable account record that includes the auth token. toString and fromString convert it to
 * and from JSON with Gson so that SharedPreference can persist it.
 */
package cn.garrolix.sunny.component.http.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class User implements Serializable {
    public String id;
    public String uuid;
    public String name;
    public String mobile;
    /**
     * CommonCallback sends this as x-auth-token, and SharedPreference.getUser treats a null or
     * empty token as signed out.
     */
    public String token;
    public String vip_end;
    public Boolean isVip;
    public String created;
    public String avatar;
    public String gender;
    public String birthday;
    public String status;

    public Boolean expired;
    public Integer expiredon;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for an empty string and throws on malformed JSON, which getUser catches.
     */
    public static User fromString(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, User.class);
    }

}
