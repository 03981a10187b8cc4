package com.google.android.vending.licensing;

import android.content.Context;

/**
 * Stand-in for the server-managed policy of the Play licensing library (not served): the app may
 * run only while the server's last answer was {@link Policy#LICENSED}.
 */
public class ServerManagedPolicy implements Policy {

    private int mLastResponse = RETRY;

    /**
     * Keeps nothing across runs, unlike the library's.
     */
    public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
    }

    @Override
    public void processServerResponse(int response) {
        mLastResponse = response;
    }

    @Override
    public boolean allowAccess() {
        return mLastResponse == LICENSED;
    }
}
