package ch.boye.httpclientandroidlib.params;

import org.apache.http.params.HttpParams;

/**
 * Stand-in for httpclientandroidlib's HttpProtocolParams (the library is not served): hands on to
 * Apache HttpCore's.
 */
public final class HttpProtocolParams {

    private HttpProtocolParams() {
    }

    public static void setUseExpectContinue(HttpParams params, boolean b) {
        org.apache.http.params.HttpProtocolParams.setUseExpectContinue(params, b);
    }
}
