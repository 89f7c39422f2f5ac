// Stand-in for okhttputils (com.lzy.net:okhttputils), written from this app's calls.
package com.lzy.okhttputils.model;

import java.util.LinkedHashMap;

/** Request headers; a later value for the same name replaces the earlier one. */
public class HttpHeaders {
    public final LinkedHashMap<String, String> headersMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (value != null) {
            headersMap.put(key, value);
        }
    }

    public void put(HttpHeaders headers) {
        headersMap.putAll(headers.headersMap);
    }
}
