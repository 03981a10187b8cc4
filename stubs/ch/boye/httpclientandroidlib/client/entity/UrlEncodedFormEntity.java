package ch.boye.httpclientandroidlib.client.entity;

import ch.boye.httpclientandroidlib.NameValuePair;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * Stand-in for httpclientandroidlib's UrlEncodedFormEntity (the library is not served): Apache
 * HttpClient's form entity (application/x-www-form-urlencoded).
 */
public class UrlEncodedFormEntity extends org.apache.http.client.entity.UrlEncodedFormEntity {

    public UrlEncodedFormEntity(List<? extends NameValuePair> parameters)
            throws UnsupportedEncodingException {
        super(parameters);
    }
}
