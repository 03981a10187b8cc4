/*
 * Handles broadcasts carrying one of two prefixed actions, but only after checking that the sender
 * package named in an extra appears in BuildConfig.INTERNAL_APP_IDS. The static builders produce
 * the action, extra and permission names, so senders and this receiver must build names through
 * the same helpers for them to match.
 */
package com.pririrex.piptec.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.piptec.BuildConfig;

public class CommonReceiver extends BroadcastReceiver {

    private static final String CLASSNAME = CommonReceiver.class.getName();

    private static final String INTERNAL_ACTION_PREFIX = "8ad61724-83f9-440b-be81-287dce98a7b1";

    /**
     * Joins the fixed prefix and the given name with a dot, so "URIS" becomes the prefix followed
     * by ".URIS". The public action and extra constants below are all built this way.
     */
    @NonNull
    public static final String buildInternalActionName(@NonNull String actionName) {
        return INTERNAL_ACTION_PREFIX + '.' + actionName;
    }

    /**
     * Appends a fixed suffix to the given package name, which gives a separate permission name for
     * each package.
     */
    @NonNull
    public static final String buildMasterPermission(@NonNull String packageName) {
        return packageName + ".f81c2f81_ff18_44b5_9335_d77c5207d098";
    }

    public static final String ACTION_GRANT_URI_PERMISSIONS = buildInternalActionName("GRANT_URI_PERMISSIONS");
    public static final String ACTION_URI_PERMISSIONS_GRANTED = buildInternalActionName("URI_PERMISSIONS_GRANTED");
    public static final String EXTRA_FROM_PACKAGE = buildInternalActionName("FROM_PACKAGE");
    public static final String EXTRA_COMPONENT_NAME = buildInternalActionName("COMPONENT_NAME");
    public static final String EXTRA_URIS = buildInternalActionName("URIS");

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra yields null, which isFromInternalApp rejects, so such a broadcast is
        // ignored.
        final String fromPackage = intent.getStringExtra(EXTRA_FROM_PACKAGE);
        if (!isFromInternalApp(fromPackage))
            return;

        final String action = intent.getAction();
        if (ACTION_GRANT_URI_PERMISSIONS.equals(action)) {
        } else if (ACTION_URI_PERMISSIONS_GRANTED.equals(action)) {
        }
    }

    /**
     * Returns true only for a non-empty name equal to one of the listed ids; null or empty input
     * returns false without scanning.
     */
    private static boolean isFromInternalApp(@Nullable String packageName) {
        if (!TextUtils.isEmpty(packageName)) {
            for (String id : BuildConfig.INTERNAL_APP_IDS)
                if (TextUtils.equals(id, packageName))
                    return true;
        }

        return false;
    }

}
