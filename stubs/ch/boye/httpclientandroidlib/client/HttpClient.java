package ch.boye.httpclientandroidlib.client;

import ch.boye.httpclientandroidlib.HttpResponse;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.params.HttpParams;

import java.io.IOException;

/**
 * Stand-in for httpclientandroidlib's HttpClient (the library is not served), with the members its
 * callers use; {@link ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient} hands them on to
 * Apache HttpClient.
 */
public interface HttpClient {

    HttpParams getParams();

    /**
     * Takes Apache's HttpUriRequest here; the library takes its own request type and has more
     * execute overloads.
     */
    HttpResponse execute(HttpUriRequest request) throws IOException;
}
