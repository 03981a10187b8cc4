package com.pririrex.piptec.util;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.pririrex.piptec.R;

import java.util.Arrays;

/**
 * The launchers of the arrays launcher_titles and launcher_packages: whether one is installed, and
 * the launcher's own intent that applies this icon pack.
 */
public class Launchers {

    private Launchers() {
    }

    /**
     * Returns the text of R.string.installed when the package is installed, else that of
     * R.string.not_installed.
     */
    public static String isInstalled(Context context, String pkg) {
        try {
            context.getPackageManager().getPackageInfo(pkg, 0);
            return context.getString(R.string.installed);
        } catch (PackageManager.NameNotFoundException e) {
            return context.getString(R.string.not_installed);
        }
    }

    /**
     * Index of the launcher in launcher_titles (and so in the arrays read beside it), or -1.
     */
    public static int indexOf(Context context, String launcherTitle) {
        return Arrays.asList(context.getResources().getStringArray(R.array.launcher_titles)).indexOf(launcherTitle);
    }

    /**
     * Package of the launcher of this title, or null for a title the arrays don't name.
     */
    public static String getPackage(Context context, String launcherTitle) {
        int index = indexOf(context, launcherTitle);
        return index < 0 ? null : context.getResources().getStringArray(R.array.launcher_packages)[index];
    }

    /**
     * Sends the intent by which the launcher of this title applies this icon pack; a launcher that
     * can't take it is told in a toast.
     */
    public static void applyTheme(Context context, String launcherTitle) {
        final String launcher = getPackage(context, launcherTitle);
        final Intent intent = launcher == null ? null : applyIntent(context, launcherTitle, launcher);
        if (intent != null) {
            if (intent.getComponent() == null && intent.getPackage() == null)
                intent.setPackage(launcher);
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (ActivityNotFoundException e) {
                // told below
            }
        }
        Toast.makeText(context, context.getString(R.string.launcher_apply_failed, launcherTitle), Toast.LENGTH_LONG).show();
    }

    /**
     * The launcher's apply intent for this pack, or null when the launcher has none to start.
     */
    private static Intent applyIntent(Context context, String launcherTitle, String launcher) {
        final String pack = context.getPackageName();
        Intent intent;
        if (is(context, launcherTitle, R.string.launcher_action)) {
            intent = context.getPackageManager().getLaunchIntentForPackage(launcher);
            if (intent != null) intent.putExtra("apply_icon_pack", pack);
        } else if (is(context, launcherTitle, R.string.launcher_adw) || is(context, launcherTitle, R.string.launcher_adwex)) {
            intent = new Intent("org.adw.launcher.SET_THEME").putExtra("org.adw.launcher.theme.NAME", pack);
        } else if (is(context, launcherTitle, R.string.launcher_apex)) {
            intent = new Intent("com.anddoes.launcher.SET_THEME").putExtra("com.anddoes.launcher.THEME_PACKAGE_NAME", pack);
        } else if (is(context, launcherTitle, R.string.launcher_atom)) {
            intent = new Intent("com.dlto.atom.launcher.intent.action.ACTION_VIEW_THEME_SETTINGS").putExtra("packageName", pack);
        } else if (is(context, launcherTitle, R.string.launcher_aviate)) {
            intent = new Intent("com.tul.aviate.SET_THEME").putExtra("THEME_PACKAGE", pack);
        } else if (is(context, launcherTitle, R.string.launcher_cm12)) {
            intent = new Intent(Intent.ACTION_MAIN).putExtra("pkgName", pack)
                    .setComponent(new ComponentName(launcher, launcher + ".ChooserActivity"));
        } else if (is(context, launcherTitle, R.string.launcher_go) || is(context, launcherTitle, R.string.launcher_next)) {
            // These take the theme by broadcast, then are brought to the front.
            context.sendBroadcast(new Intent("com.gau.go.launcherex.MyThemes.mythemeaction").setPackage(launcher)
                    .putExtra("type", 1).putExtra("pkgname", pack));
            intent = context.getPackageManager().getLaunchIntentForPackage(launcher);
        } else if (is(context, launcherTitle, R.string.launcher_inspire)) {
            intent = new Intent("com.bam.android.inspirelauncher.action.ACTION_SET_THEME").putExtra("icon_pack_name", pack);
        } else if (is(context, launcherTitle, R.string.launcher_kk)) {
            intent = new Intent("com.kk.launcher.APPLY_ICON_THEME").putExtra("com.kk.launcher.theme.EXTRA_PKG", pack)
                    .putExtra("com.kk.launcher.theme.EXTRA_NAME", context.getString(R.string.app_name));
        } else if (is(context, launcherTitle, R.string.launcher_lucid) || is(context, launcherTitle, R.string.launcher_lucidpro)) {
            intent = new Intent("com.powerpoint45.action.APPLY_THEME").putExtra("icontheme", pack);
        } else if (is(context, launcherTitle, R.string.launcher_nine) || is(context, launcherTitle, R.string.launcher_ninepro)) {
            intent = new Intent("com.gridappsinc.launcher.action.THEME").putExtra("iconpkg", pack).putExtra("launch", true);
        } else if (is(context, launcherTitle, R.string.launcher_nova)) {
            intent = new Intent("com.teslacoilsw.launcher.APPLY_ICON_THEME")
                    .putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_TYPE", "GO")
                    .putExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE", pack);
        } else if (is(context, launcherTitle, R.string.launcher_solo)) {
            intent = new Intent("home.solo.launcher.free.APPLY_THEME").putExtra("EXTRA_PACKAGENAME", pack)
                    .putExtra("EXTRA_THEMENAME", context.getString(R.string.app_name));
        } else if (is(context, launcherTitle, R.string.launcher_smart) || is(context, launcherTitle, R.string.launcher_smartpro)) {
            intent = new Intent("ginlemon.smartlauncher.setGSLTHEME").putExtra("package", pack);
        } else {
            // Themer, TSF and Unicon take icon packs from their own screens: open the launcher.
            intent = context.getPackageManager().getLaunchIntentForPackage(launcher);
        }
        return intent;
    }

    private static boolean is(Context context, String launcherTitle, int titleRes) {
        return context.getString(titleRes).equals(launcherTitle);
    }
}
