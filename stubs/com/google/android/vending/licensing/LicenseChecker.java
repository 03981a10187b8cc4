package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the licence checker of the Play licensing library (not served). Its licence server
 * always refuses: each check asks it with the app's package and public key, hands the answer
 * ({@link Policy#NOT_LICENSED}) to the policy and reports the policy's decision to the callback on
 * the main thread, as the library does after its server answered.
 */
public class LicenseChecker {

    private final Context mContext;
    private final Policy mPolicy;
    private final String mPublicKey;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mPublicKey = encodedPublicKey;
    }

    public synchronized void checkAccess(final LicenseCheckerCallback callback) {
        // The library first calls allow directly if the policy already allows; this always asks
        // the server.
        final int response = askServer(mContext.getPackageName(), mPublicKey);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPolicy.processServerResponse(response);
                if (mPolicy.allowAccess())
                    callback.allow(response);
                else
                    callback.dontAllow(response);
            }
        });
    }

    /** Drops the answers not reported yet. */
    public synchronized void onDestroy() {
        mHandler.removeCallbacksAndMessages(null);
    }

    /** The stand-in licence server: it licenses no package, whatever the key. */
    private static int askServer(String packageName, String publicKey) {
        return Policy.NOT_LICENSED;
    }
}
