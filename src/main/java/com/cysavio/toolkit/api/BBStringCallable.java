package com.cysavio.toolkit.api;

/**
 * Callback handed a string result, e.g. the response body of a BBApiWrapper call (passed in the
 * "callback" entry of its parameter map).
 */
public interface BBStringCallable {
    public void call(String result);
}
