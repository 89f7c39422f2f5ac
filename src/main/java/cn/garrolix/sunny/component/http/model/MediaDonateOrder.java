/*
 * Serializable donation order whose amount, paid flag and order number are stored as strings.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

public class MediaDonateOrder implements Serializable {
    public String id;
    public String amount;
    public String paid;
    public String created;
    public String order_no;
}
