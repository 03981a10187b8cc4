package ch.boye.httpclientandroidlib;

/**
 * Stand-in for httpclientandroidlib's NameValuePair (the library is not served): Apache
 * HttpClient's pair under this library's name, so lists of it go to Apache's form entity.
 */
public interface NameValuePair extends org.apache.http.NameValuePair {
}
