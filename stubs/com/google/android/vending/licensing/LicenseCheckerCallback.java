package com.google.android.vending.licensing;

/**
 * Stand-in for the callback of the Play licensing library (not served): {@link LicenseChecker}
 * hands it the result of a check, on the main thread.
 */
public interface LicenseCheckerCallback {

    /** The app may run; {@code reason} is a {@link Policy} code. */
    void allow(int reason);

    /** The app may not run; {@code reason} is a {@link Policy} code. */
    void dontAllow(int reason);

    /** The check could not be made. */
    void applicationError(int errorCode);
}
