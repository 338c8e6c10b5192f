package com.pelrevex.plugin.mqtt.model;

import com.alibaba.fastjson.JSONObject;

/**
 * What the page receives from a callback or from isConnected: whether it succeeded, the event or
 * status text, and the error message, status code or data that goes with it.
 */
public class Result {
    public final boolean success;
    public final String event;
    public final String message;
    public final Integer code;
    public final JSONObject data;

    /**
     * Every public constructor sets one of message, code or data and leaves the other two null.
     * fastjson leaves null fields out, so the page sees only the one that was set.
     */
    private Result(boolean success, String event, String message, Integer code, JSONObject data) {
        this.success = success;
        this.event = event;
        this.message = message;
        this.code = code;
        this.data = data;
    }

    public Result(boolean success, String event) {
        this(success, event, null, null, null);
    }

    public Result(boolean success, String event, String message) {
        this(success, event, message, null, null);
    }

    /**
     * code is an Integer, so a result without a code carries null rather than 0.
     */
    public Result(boolean success, String event, int code) {
        this(success, event, null, code, null);
    }

    public Result(boolean success, String event, JSONObject data) {
        this(success, event, null, null, data);
    }
}
