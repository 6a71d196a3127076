/*
 * Plain stand-in for the Facebook Android SDK 3.x HttpMethod (com.facebook), written for this
 * project; not the real SDK, which is not available here. Sign-in is not rebuilt: no session
 * is ever opened, so nothing reaches Facebook.
 */
package com.facebook;

public enum HttpMethod {
    GET,
    POST,
    DELETE
}
