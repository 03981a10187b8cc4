package com.pririrex.piptec.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.Policy;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.NotLicensedActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.util.PrefHelper;
import com.pririrex.piptec.util.ThemeUtil;

public class LicenseFrag extends Fragment {
    // Set the Public Key from Google Play Developer Console
    private static final String BASE64_PUBLIC_KEY =
        "YOUR_BASE64_PUBLIC_KEY";

    public Boolean licensed;

    public static final String FRAG_TAG = "license";

    private final static byte[] SALT = new byte[]{
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0};

    private LicenseChecker mChecker;
    private Activity activity;

    @Override
    public void onAttach(Activity hostActivity) {
        Log.i(FRAG_TAG, "onAttach");
        super.onAttach(hostActivity);
        // Kept because the license callback runs later and needs the host for preferences, toasts
        // and intents.
        activity = hostActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_license, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        checkLicense();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tracking
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP).send(new HitBuilders.EventBuilder()
            .setCategory("UI")
            .setAction("open")
            .setLabel(FRAG_TAG)
            .build());
    }

    @Override
    public void onDestroy() {
        Log.i(FRAG_TAG, "onDestroy");
        super.onDestroy();
        // Releases the checker's connection; it relies on checkLicense having run in
        // onActivityCreated, since mChecker is only assigned there.
        mChecker.onDestroy();
    }

    private void checkLicense() {
        Log.i(FRAG_TAG, "checkLicense");

        String deviceId = Settings.Secure.getString(activity.getContentResolver(), "android_id");

        // Construct the LicenseCheckerCallback.
        LicenseCheckerCallback mLicenseCheckerCallback = new MyLicenseCheckerCallback();

        // Instantiate LicenseChecker
        mChecker = new LicenseChecker(
            activity,
            new ServerManagedPolicy(activity, new AESObfuscator(SALT, activity.getPackageName(), deviceId)),
            BASE64_PUBLIC_KEY);
        // The check is asynchronous; its result arrives later on one of the callback methods
        // below.
        mChecker.checkAccess(mLicenseCheckerCallback);
    }

    private void displayDialog(boolean showRetry) {
        // Both refusal and error paths end here, starting NotLicensedActivity through its restart
        // intent.
        startActivity(NotLicensedActivity.newRestartIntent(activity));
    }

    // Implementation of a Single Check
    private class MyLicenseCheckerCallback implements LicenseCheckerCallback {

        @Override
        public void allow(int policyReason) {
            Log.i(FRAG_TAG, "allow");
            // The reply can arrive after the user has left, so a finishing activity is not
            // touched.
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Set Preference
            PrefHelper.setConfigLicense(activity, true);

            Toast.makeText(activity, "App has been Licensed. Thank you for purchasing",
                Toast.LENGTH_SHORT).show();
            // Change the theme after a 1500ms delay
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // After the 1500 ms delay the captured activity is switched to theme 1.
                    ThemeUtil.changeToTheme(activity, 1);
                }
            }, 1500);
        }

        @Override
        public void dontAllow(int policyReason) {
            Log.i(FRAG_TAG, "dontAllow");
            Log.i(FRAG_TAG, Integer.toString(policyReason));
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // Passes whether the policy reason equals Policy.RETRY.
            displayDialog(policyReason == Policy.RETRY);
        }

        @Override
        public void applicationError(int errorCode) {
            Log.i(FRAG_TAG, "applicationError");
            Log.i(FRAG_TAG, Integer.toString(errorCode));
            if (activity.isFinishing()) {
                // Don't update UI if Activity is finishing.
                return;
            }
            // The error code is compared with Policy.RETRY in the same way as a refusal.
            displayDialog(errorCode == Policy.RETRY);
        }
    }
}
