/*
 * Serializable response body carrying one text value in the term field.
 */
package cn.garrolix.sunny.component.http.response;

import java.io.Serializable;

public class DonateTermResponse implements Serializable {

    public String term;
}
