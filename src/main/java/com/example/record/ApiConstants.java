/*
 * Holds the app's endpoint URLs and one preference key as mutable static fields; orderCodeUrl is a
 * format template whose %s takes an order id.
 */
package com.example.record;

public class ApiConstants {

    public static  String orderCodeUrl = "http://orders.example/GetCodeByOrderId.aspx?orderid=%s";
    public static String orderInfoKey = "orderInfo";
    public static String webUrl = "http://exam.example/";
    public static String dataVersionUrl = "http://cdn.example/ver.js";
    public static String apiUrl = "https://api.record.example:9206";
    public static String unifiedOrderUrl = "https://api.mch.weixin.qq.com/pay/unifiedorder";
}
