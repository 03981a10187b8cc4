package com.pririrex.libs.commons.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@link PackageManager}.
 * 
 * 
 */
public class PackageManagerHelper {

    /** The scheme {@code package}. */
    public static final String SCHEME_PACKAGE = "package";

    private PackageManagerHelper() {
    }

    /**
     * List available packages.
     * 
     * @param includeDisabled
     *            the property whether it should include disabled packages.
     * @return the list of package names, as listed by the command
     *         {@code pm list packages}, without the {@code package:} prefix.
     */
    private static List<String> listPackageNames(boolean includeDisabled) {
        List<String> result = new ArrayList<>();
        // Index 0 lists enabled packages only, index 1 disabled ones; the loop picks how many of
        // them to run.
        String[] arrPmListPackagesOptions = { "-e", "-d" };
        // The filter options exist only from Gingerbread MR1 on; before that a single unfiltered
        // run is made. Disabled packages add a second run, so both lists are merged.
        adb_shell: for (int i = 0, count = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? (includeDisabled ? 2
                : 1) : 1; i < count; i++) {
            try {
                Process pm = Runtime.getRuntime().exec(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 ? new String[] { "pm", "list",
                                "packages", arrPmListPackagesOptions[i] } : new String[] { "pm", "list", "packages" });
                BufferedReader reader = null;
                try {
                    reader = new BufferedReader(new InputStreamReader(pm.getInputStream()));
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Only lines with the "package:" prefix count; any other output is
                        // ignored.
                        if (line.startsWith(SCHEME_PACKAGE + ":"))
                            result.add(line.substring((SCHEME_PACKAGE + ":").length()));
                    }// while
                } finally {
                    if (reader != null)
                        reader.close();
                    // The child process is destroyed even when reading fails, so no shell process
                    // is left behind.
                    pm.destroy();
                }
            } catch (IOException e) {
                // On an I/O failure the remaining runs are skipped and whatever was already
                // collected is returned.
                e.printStackTrace();
                // and break now
                break adb_shell;
            }
        }// for
        return result;
    }

    /**
     * Queries activities which can handle the given intent.
     * <p>
     * If the package manager fails, this method queries each installed package
     * one by one.
     * </p>
     * 
     * @param context
     *            the context.
     * @param intent
     *            the intent.
     * @param flags
     *            mask for {@code PackageManager.MATCH_*} flags.
     * @return the {@link List} of {@link ResolveInfo}.
     */
    public static List<ResolveInfo> queryIntentActivities(Context context, Intent intent, int flags) {
        final PackageManager pm = context.getPackageManager();
        try {
            // Any Throwable is caught here, so a failing package manager falls through to the
            // slower per-package query below.
            return pm.queryIntentActivities(intent, flags);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        List<ResolveInfo> result = new ArrayList<>();
        // An intent already bound to a package cannot be widened, so the fallback returns an empty
        // list.
        if (!TextUtils.isEmpty(intent.getPackage()))
            return result;

        for (String packageName : PackageManagerHelper.listPackageNames(false)) {
            // The per-package scan can be long; an interrupt stops it and returns the partial
            // result.
            if (Thread.currentThread().isInterrupted())
                break; // quit now
            // This mutates the caller's intent for each query; the package is reset after the
            // loop.
            intent.setPackage(packageName);
            result.addAll(pm.queryIntentActivities(intent, flags));
        }// for

        // Setting null is correct only because the package was known to be empty on entry.
        intent.setPackage(null); // restore the intent

        return result;
    }
}
