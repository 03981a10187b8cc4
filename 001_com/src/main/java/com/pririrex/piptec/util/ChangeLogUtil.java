package com.pririrex.piptec.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.crashlytics.android.Crashlytics;

/*
checkBuild compares the current version code of the app with the one stored in shared preferences.
It returns 0 when the app has been updated and 1 when the versions match.
 */
public class ChangeLogUtil extends Activity {

    private static Context mContext;
    /**
     * Method to check current build with Shared Preference Build value for the first launch for an updated build
     *
     * @param context         - Current context
     * @param prefs           - Preferences holding the last seen build number
     * @return an int - 0 indicating an update and 1 indicating no change in build
     */
    public static int checkBuild(Context context, SharedPreferences prefs) {
        mContext = context;
        // A missing entry defaults to 1, so a first install with version code above 1 reports as
        // updated.
        int savedBuild = prefs.getInt("Build Number", 1);
        int currentBuild = getVersion(mContext);
        // The stored number is saved only when it increases, so a downgrade never lowers it.
        if (currentBuild > savedBuild) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("Build Number", currentBuild);
            editor.apply();
            return 0; // build has been updated
        }
        return 1; // no new update
    }

    /**
     * Method to get the version code of the app
     *
     * @return the version code, or 0 if it cannot be read
     */
    public static int getVersion(Context context) {
        mContext = context;
        int buildVersion = 0;
        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            try {
                // This should not fail for the app's own package, but if it does the method
                // returns 0 and the error is logged.
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                buildVersion = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }
        }
        return buildVersion;
    }

    public static String getBuild(Context context) {
        mContext = context;
        String versionName = null;
        PackageManager packageManager = mContext.getPackageManager();
        if (packageManager != null) {
            try {
                PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
                versionName = packageInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
            }
        }
        // Returns null when the package info cannot be read.
        return versionName;
    }
}
