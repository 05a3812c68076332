package com.example.record.utils;

import com.google.gson.Gson;

import org.xutils.http.app.ResponseParser;
import org.xutils.http.request.UriRequest;

import java.lang.reflect.Type;

/**
 * Turns a JSON answer into the bean a request asks for; beans name it in @HttpResponse.
 */
public class JsonResponseParser implements ResponseParser<String> {

    @Override
    public void beforeRequest(UriRequest request) {
    }

    @Override
    public void afterRequest(UriRequest request) {
    }

    @Override
    public Object parse(Type resultType, Class<?> resultClass, String result) {
        // resultType, not resultClass, so generic bean types keep their type arguments. Malformed
        // JSON throws from Gson.
        return new Gson().fromJson(result, resultType);
    }
}
