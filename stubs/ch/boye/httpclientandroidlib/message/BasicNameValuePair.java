package ch.boye.httpclientandroidlib.message;

import ch.boye.httpclientandroidlib.NameValuePair;

/**
 * Stand-in for httpclientandroidlib's BasicNameValuePair (the library is not served): Apache
 * HttpClient's pair.
 */
public class BasicNameValuePair extends org.apache.http.message.BasicNameValuePair implements NameValuePair {

    public BasicNameValuePair(String name, String value) {
        super(name, value);
    }
}
