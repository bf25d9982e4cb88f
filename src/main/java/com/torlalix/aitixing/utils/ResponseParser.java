package com.torlalix.aitixing.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.DefaultJSONParser;
import com.torlalix.aitixing.exception.NotLoginException;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Reads the server's answer {"code", "msg", "data"}: code 0 gives data as the asked type, the
 * not-logged-in code throws NotLoginException, and any other code an IOException with msg.
 */
public class ResponseParser {
    public static final int CODE_NOT_LOGIN = 401;

    public static <T> T parse(String body, Class<T> type) throws IOException {
        String data = data(body);
        if (data == null || !type.isMemberClass() || Modifier.isStatic(type.getModifiers())) {
            return JSON.parseObject(data, type);
        }
        // A model's inner class, such as NotifyDay.Notify, is made inside an instance of its
        // enclosing class and then filled.
        try {
            Class<?> outer = type.getEnclosingClass();
            T object = type.getDeclaredConstructor(outer).newInstance(outer.getDeclaredConstructor().newInstance());
            new DefaultJSONParser(data).parseObject(object);
            return object;
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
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
