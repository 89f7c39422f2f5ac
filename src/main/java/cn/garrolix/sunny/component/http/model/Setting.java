/*
 * Serializable app settings that round-trip through JSON. toString writes the object with Gson and
 * fromString reads it back, which is how SharedPreference stores it.
 */
package cn.garrolix.sunny.component.http.model;

import com.google.gson.Gson;

import java.io.Serializable;

public class Setting implements Serializable {
    public String splash;
    public String servicePhoneNumber;
    public String servicePhoneDescription;
    public String registerAnnounce;
    public String checkoutTerm;

    @Override
    public String toString() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    /**
     * Returns null for an empty string and throws on malformed JSON.
     */
    public static Setting fromString(String json) {
        Gson gson = new Gson();
        return gson.fromJson(json, Setting.class);
    }
}
