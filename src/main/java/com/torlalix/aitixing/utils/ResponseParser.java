package com.torlalix.aitixing.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.torlalix.aitixing.exception.NotLoginException;

import java.io.IOException;
import java.util.List;

/**
 * Reads the server's answer {"code", "msg", "data"}: code 0 gives data as the asked type, the
 * not-logged-in code throws NotLoginException, and any other code an IOException with msg.
 */
public class ResponseParser {
    public static final int CODE_NOT_LOGIN = 401;

    public static <T> T parse(String body, Class<T> type) throws IOException {
        return JSON.parseObject(data(body), type);
    }

    public static <T> List<T> parseList(String body, Class<T> type) throws IOException {
        return JSON.parseArray(data(body), type);
    }

    private static String data(String body) throws IOException {
        JSONObject response = JSON.parseObject(body);
        int code = response.getIntValue("code");
        if (code == CODE_NOT_LOGIN) {
            throw new NotLoginException(response.getString("msg"));
        }
        if (code != 0) {
            throw new IOException(response.getString("msg"));
        }
        return response.getString("data");
    }
}
