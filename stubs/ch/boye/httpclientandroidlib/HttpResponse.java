package ch.boye.httpclientandroidlib;

import org.apache.http.StatusLine;

/**
 * Stand-in for httpclientandroidlib's HttpResponse (the library is not served): the response of
 * {@link ch.boye.httpclientandroidlib.client.HttpClient#execute}, with the member its callers use.
 */
public interface HttpResponse {

    /**
     * Returns Apache's StatusLine here; the library returns its own StatusLine type.
     */
    StatusLine getStatusLine();
}
