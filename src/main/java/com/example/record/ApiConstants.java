package com.example.record;

public class ApiConstants {

    public static  String orderCodeUrl = "http://orders.example/GetCodeByOrderId.aspx?orderid=%s";
    public static String orderInfoKey = "orderInfo";
}
