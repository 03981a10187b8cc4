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
 * A helper to query activities, falling back to installed package names.
 */
public class PackageManagerHelper {

    public static final String SCHEME_PACKAGE = "package";

    private PackageManagerHelper() {}

    /**
     * If everything goes well, then this behaves just like
     * {@link PackageManager#queryIntentActivities(Intent, int)}. Otherwise,
     * we'll try our best to get those installed applications.
     * 
     * @param c
     * @param intent
     * @param flags
     * @return a list of {@link ResolveInfo}.
     */
    public static List<ResolveInfo> queryIntentActivities(Context c, Intent intent, int flags) {
        // Normal case...
        final PackageManager pm = c.getPackageManager();
        List<ResolveInfo> ret;
        // Any failure from the normal query, including an Error, switches to the per-package
        // fallback instead of reaching the caller.
        try {
            ret = pm.queryIntentActivities(intent, flags);
        } catch (Throwable t) {
            t.printStackTrace();
            ret = new ArrayList<ResolveInfo>();

            /*
             * Return the result immediately if intent is already fully
             * specified.
             */
            if (!TextUtils.isEmpty(intent.getPackage())) {
                return ret;
            }

            /*
             * Try this way: specify each installed package to the Intent and
             * query again.
             */
            final List<String> packageNames = listPackageNames(false);
            // Results are appended in the order the packages are listed. A failure inside this
            // loop is not caught and goes to the caller.
            for (final String packageName : packageNames) {
                // Interruption ends the loop early and returns the partial list. The interrupted
                // flag is left set.
                if (Thread.currentThread().isInterrupted()) break;

                // This changes the caller's intent. Its package is cleared again below only if the
                // loop finishes without throwing.
                intent.setPackage(packageName);
                ret.addAll(pm.queryIntentActivities(intent, flags));
            }
            intent.setPackage(null);
        }

        return ret;
    }

    /**
     * Collects installed package names.
     * 
     * @param includingDisabled {@code true} to include disabled packages,
     *            {@code false} otherwise.
     */
    private static List<String> listPackageNames(boolean includingDisabled) {
        List<String> ret = new ArrayList<String>();

        // "-e" lists enabled packages and "-d" lists disabled ones. When includingDisabled is
        // false, the loop bound drops the last option, so only "-e" runs.
        final String[] lastOptions = new String[] { "-e", "-d" };

        for (int i = 0; i < lastOptions.length - (includingDisabled ? 0 : 1); i++) {
            String[] cmd = null;
            // Before GINGERBREAD_MR1 no filter option is passed. One unfiltered listing is read,
            // and the loop stops after it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                cmd = new String[] { "pm", "list", "packages", lastOptions[i] };
            } else {
                cmd = new String[] { "pm", "list", "packages" };
            }

            try {
                final Process process = Runtime.getRuntime().exec(cmd);
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = in.readLine()) != null) {
                        // Only lines with the "package:" prefix count. For "package:com.example",
                        // the name starts at index 8, after the prefix and colon.
                        if (line.startsWith(SCHEME_PACKAGE + ":")) {
                            ret.add(line.substring(SCHEME_PACKAGE.length() + 1));
                        }
                    }
                } finally {
                    if (in != null) {
                        in.close();
                    }

                    // The process is destroyed in the finally block, so it is ended even when
                    // reading throws.
                    process.destroy();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // An IOException stops any further listing. The names collected so far are still
                // returned.
                break;
            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1) {
                break;
            }
        }

        return ret;
    }

}
