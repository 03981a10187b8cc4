package ch.boye.httpclientandroidlib.impl.client;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.HttpClient;

import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Stand-in for httpclientandroidlib's DefaultHttpClient (the library is not served): runs each
 * request on Apache HttpClient's DefaultHttpClient, whose parameters it shares, and reads the
 * response body to the end so the connection is free for the next request.
 */
public class DefaultHttpClient implements HttpClient {

    private final org.apache.http.impl.client.DefaultHttpClient mClient =
            new org.apache.http.impl.client.DefaultHttpClient();

    @Override
    public HttpParams getParams() {
        return mClient.getParams();
    }

    @Override
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        final org.apache.http.HttpResponse response = mClient.execute(request);
        // Drops the body, which HttpClient leaves for the caller to read.
        EntityUtils.consume(response.getEntity());
        final StatusLine statusLine = response.getStatusLine();
        return new HttpResponse() {
            @Override
            public StatusLine getStatusLine() {
                return statusLine;
            }
        };
    }
}
