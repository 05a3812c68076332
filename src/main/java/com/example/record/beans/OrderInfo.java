/*
 * Carries one order's fields through plain getters and setters with no checks. Because it is
 * Serializable, a whole order can be passed in an Intent or Bundle extra.
 */
package com.example.record.beans;

import java.io.Serializable;

/**
 * 订单信息集
 */

public class OrderInfo implements Serializable {
    /**
     * No serialVersionUID is declared, so Java derives one from the class shape. Adding, removing
     * or retyping a field changes that id, and copies serialized before the change no longer
     * deserialize.
     */
    private String appEName;
    private int appID;
    private String appName;
    private int buyWay;
    private int dayType;
    private String now;
    private String orderID;
    /**
     * Kept as an int, so no fractional amount fits here.
     */
    private int price;
    private String userID;
    private String userName;
    private boolean video;

    public String getAppEName() {
        return appEName;
    }

    public int getAppID() {
        return appID;
    }

    public String getAppName() {
        return appName;
    }

    public int getBuyWay() {
        return buyWay;
    }

    public int getDayType() {
        return dayType;
    }

    public String getNow() {
        return now;
    }

    public String getOrderID() {
        return orderID;
    }

    public int getPrice() {
        return price;
    }

    public String getUserID() {
        return userID;
    }

    public String getUserName() {
        return userName;
    }

    public boolean isVideo() {
        return video;
    }

    public void setAppEName(String appEName) {
        this.appEName = appEName;
    }

    public void setAppID(int appID) {
        this.appID = appID;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setBuyWay(int buyWay) {
        this.buyWay = buyWay;
    }

    public void setDayType(int dayType) {
        this.dayType = dayType;
    }

    public void setNow(String now) {
        this.now = now;
    }

    public void setOrderID(String orderID) {
        this.orderID = orderID;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setVideo(boolean video) {
        this.video = video;
    }
}
