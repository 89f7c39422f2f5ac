/*
 * Holds the fields of a WeChat Pay request as strings; being Serializable lets it travel in an
 * Intent or Bundle.
 */
package cn.garrolix.sunny.component.http.model;

import java.io.Serializable;

/**
 * 微信支付请求参数
 */
public class Wechat implements Serializable {
    public String appId;
    public String partnerId;
    public String prepayId;
    public String nonceStr;
    public String timeStamp;
    public String packageValue;
    public String sign;
}
