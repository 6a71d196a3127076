/*
 * Small replacement for the framework's android.net.http.AndroidHttpClient, which is gone from
 * SDK 35; not the framework class. It hands each request on to httpclient's DefaultHttpClient.
 */
package android.net.http;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

import java.io.IOException;

public final class AndroidHttpClient {

    private final DefaultHttpClient mDelegate = new DefaultHttpClient();

    private AndroidHttpClient(String userAgent) {
        HttpProtocolParams.setUserAgent(mDelegate.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mDelegate.execute(request);
    }

    /** Releases the connections; the client cannot be used afterwards. */
    public void close() {
        mDelegate.getConnectionManager().shutdown();
    }
}
