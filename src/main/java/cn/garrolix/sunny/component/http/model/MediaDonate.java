/*
 * Serializable donation settings; amount, total and enabled are all strings.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class MediaDonate implements Serializable {
    public String id;
    public String amount;
    public String total;
    public String enabled;
}
