/*
 * Small replacement for the Projectile library (org.nicktate.projectile), written for this
 * project; not the real library, which is not served in a usable form. It builds a request and
 * hands it on to Volley.
 */
package org.nicktate.projectile;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Fluent request builder: Projectile.draw(ctx).aim(url).method(..).addParam(k, v).timeout(ms)
 * .fire(listener). The method defaults to GET. Parameters go into the query string for GET and
 * DELETE and into a form body for POST.
 */
public class Projectile {

    // One request queue per application context.
    private static final Map<Context, RequestQueue> sQueues = new WeakHashMap<Context, RequestQueue>();

    private final Context mContext;
    private String mUrl;
    private Method mMethod = Method.GET;
    private final Map<String, String> mParams = new LinkedHashMap<String, String>();
    private int mTimeout = DefaultRetryPolicy.DEFAULT_TIMEOUT_MS;

    private Projectile(Context context) {
        mContext = context;
    }

    public static Projectile draw(Context context) {
        return new Projectile(context);
    }

    public Projectile aim(String url) {
        mUrl = url;
        return this;
    }

    public Projectile method(Method method) {
        mMethod = method;
        return this;
    }

    public Projectile addParam(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public Projectile timeout(int millis) {
        mTimeout = millis;
        return this;
    }

    public void fire(final JsonElementListener listener) {
        queue(new Shot<JsonElement>(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        }) {
            @Override
            JsonElement convert(String body) {
                return new JsonParser().parse(body);
            }

            @Override
            protected void deliverResponse(JsonElement response) {
                listener.onResponse(response);
            }
        });
    }

    public void fire(final StringListener listener) {
        queue(new Shot<String>(new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onError(error);
            }
        }) {
            @Override
            String convert(String body) {
                return body;
            }

            @Override
            protected void deliverResponse(String response) {
                listener.onResponse(response);
            }
        });
    }

    private String target() {
        if (mMethod == Method.POST) {
            return mUrl;
        }
        Uri.Builder builder = Uri.parse(mUrl).buildUpon();
        for (Map.Entry<String, String> param : mParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder.build().toString();
    }

    private void queue(Request<?> request) {
        request.setRetryPolicy(new DefaultRetryPolicy(mTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        RequestQueue queue;
        synchronized (sQueues) {
            Context app = mContext.getApplicationContext();
            queue = sQueues.get(app);
            if (queue == null) {
                queue = Volley.newRequestQueue(app);
                sQueues.put(app, queue);
            }
        }
        queue.add(request);
    }

    /** A Volley request whose body is decoded as text (UTF-8 unless the response names a charset). */
    private abstract class Shot<T> extends Request<T> {

        Shot(Response.ErrorListener errorListener) {
            super(mMethod.volleyMethod, target(), errorListener);
        }

        abstract T convert(String body);

        @Override
        protected Map<String, String> getParams() {
            return mParams;
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            try {
                String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
                return Response.success(convert(body), HttpHeaderParser.parseCacheHeaders(response));
            } catch (UnsupportedEncodingException e) {
                return Response.error(new ParseError(response));
            } catch (JsonParseException e) {
                return Response.error(new ParseError(response));
            }
        }
    }
}
