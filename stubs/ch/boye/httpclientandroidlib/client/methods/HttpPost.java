package ch.boye.httpclientandroidlib.client.methods;

/**
 * Stand-in for httpclientandroidlib's HttpPost (the library is not served): Apache HttpClient's
 * POST request.
 */
public class HttpPost extends org.apache.http.client.methods.HttpPost {

    public HttpPost(String uri) {
        super(uri);
    }
}
