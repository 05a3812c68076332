/*
 * Bean that JsonResponseParser fills from the signing server's answer. HeadImageOssUtil uses msg
 * as the signature only when status is 200.
 */
package com.example.record.beans;

import com.example.record.utils.JsonResponseParser;

import org.xutils.http.annotation.HttpResponse;

/**
 * 签名服务器返回的JSON: {"status":200,"msg":"<签名或错误信息>"}
 */
@HttpResponse(parser = JsonResponseParser.class)
public class SignInfo {
    private int status;
    private String msg;

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
