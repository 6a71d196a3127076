/*
 * Small replacement for the Projectile library's Method (org.nicktate.projectile), written for
 * this project; not the real library, which is not served in a usable form.
 */
package org.nicktate.projectile;

import com.android.volley.Request;

/**
 * The HTTP method of a request. GET and DELETE carry the parameters in the query string, POST as
 * a form body.
 */
public enum Method {
    GET(Request.Method.GET),
    POST(Request.Method.POST),
    DELETE(Request.Method.DELETE);

    final int volleyMethod;

    Method(int volleyMethod) {
        this.volleyMethod = volleyMethod;
    }
}
