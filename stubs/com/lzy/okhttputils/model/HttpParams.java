// Stand-in for okhttputils (com.lzy.net:okhttputils), written from this app's calls.
package com.lzy.okhttputils.model;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** Request parameters: a repeated key keeps every value, a null value is dropped. */
public class HttpParams {
    public final LinkedHashMap<String, List<String>> urlParamsMap = new LinkedHashMap<>();
    public final LinkedHashMap<String, List<File>> fileParamsMap = new LinkedHashMap<>();

    public void put(String key, String value) {
        if (value != null) {
            values(urlParamsMap, key).add(value);
        }
    }

    public void put(String key, File file) {
        if (file != null) {
            values(fileParamsMap, key).add(file);
        }
    }

    public void putFileParams(String key, List<File> files) {
        if (files != null) {
            values(fileParamsMap, key).addAll(files);
        }
    }

    public void put(HttpParams params) {
        for (String key : params.urlParamsMap.keySet()) {
            values(urlParamsMap, key).addAll(params.urlParamsMap.get(key));
        }
        for (String key : params.fileParamsMap.keySet()) {
            putFileParams(key, params.fileParamsMap.get(key));
        }
    }

    private static <V> List<V> values(LinkedHashMap<String, List<V>> map, String key) {
        List<V> list = map.get(key);
        if (list == null) {
            list = new ArrayList<>();
            map.put(key, list);
        }
        return list;
    }
}
