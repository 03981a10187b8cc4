package com.google.android.vending.licensing;

/**
 * Stand-in for the policy of the Play licensing library (not served): it turns the licence
 * server's answer into the decision whether the app may run. The codes are the answers the
 * stand-in server gives and the reasons handed to {@link LicenseCheckerCallback}.
 */
public interface Policy {

    /** The server licensed the app. */
    int LICENSED = 1;
    /** The server refused the app. */
    int NOT_LICENSED = 2;
    /** No definite answer (the server could not be asked): the check may be retried. */
    int RETRY = 3;

    /** Takes the server's answer, one of the codes above. */
    void processServerResponse(int response);

    /** @return whether the last answer lets the app run. */
    boolean allowAccess();
}
