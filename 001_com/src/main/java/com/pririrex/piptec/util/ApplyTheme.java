/*
 * Stores a theme number in the private "my_prefs" preferences under "app_theme" and applies a
 * light or dark style to a Context based on it. The apply methods also record the result in
 * ThemeUtil.sTheme and in the shared static theme field, so all of these calls read the same
 * stored value.
 */
package com.pririrex.piptec.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.pririrex.piptec.R;

public class ApplyTheme {

    public static final String TAG = "ApplyTheme";
    /**
     * Holds the last value read by any apply or getTheme call and is shared across all callers.
     */
    private static int theme;


    private static String THEME = "app_theme";
    private static String PREFERENCE_NAME = "my_prefs";
    public static final int THEME_DEFAULT = 0;

    public static int getConfigTheme(Context context) {
        SharedPreferences settings=getPreferences(context);
        // Defaults to THEME_DEFAULT (0) when nothing has been stored.
        return settings.getInt(THEME,THEME_DEFAULT);
    }

    public static void setConfigTheme(Activity context, int n) {
        SharedPreferences settings=getPreferences(context);
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        // No style is applied to any Context here.
        settings.edit().putInt(THEME,n).apply();
    }
    public static void setConfigTheme2(Activity context, int n) {
        SharedPreferences settings=getPreferences(context);
        settings.edit().putInt(THEME,n).apply();
        // Only 0 and 1 are passed on to ThemeUtil.changeToTheme; any other value is stored and
        // nothing else happens.
        if(n==0){
            ThemeUtil.changeToTheme(context,0);
        }
        if( n ==1){
            ThemeUtil.changeToTheme(context,1);
        }


    }
    private static SharedPreferences getPreferences(Context context){
        return   context.getSharedPreferences(PREFERENCE_NAME,Context.MODE_PRIVATE);
    }

    public static void applyThemeWall(Context context) {

        Log.i(TAG,"applyThemeWall");
        theme = getConfigTheme(context);

            // 0 gives the light wallpaper style, and any other stored value gives the dark one.
            if (theme == 0) {
                context.setTheme(R.style.WallPaperTheme);
            } else
                context.setTheme(R.style.WallPaperThemeDark);

    }
  public static void applyThemeMain(Context context) {

        Log.i(TAG,"applyTheme");
        theme = getConfigTheme(context);

            // As in applyThemeWall, any non-zero value selects dark, and ThemeUtil.sTheme is set
            // to 0 or 1 to match.
            if (theme == 0) {
                context.setTheme(R.style.AppTheme);
                ThemeUtil.sTheme=0;
            } else {
                context.setTheme(R.style.AppThemeDark);
                ThemeUtil.sTheme=1;
            }


    }
    public static void applyThemeMuzei(Context context) {

        Log.i(TAG,"applyTheme");
        theme = getConfigTheme(context);

            if (theme == 0) {
                context.setTheme(R.style.MuzeiTheme);
                ThemeUtil.sTheme=0;
            } else {
                context.setTheme(R.style.MuzeiThemeDark);
                ThemeUtil.sTheme=1;
            }


    }

    public static int getTheme(Context context) {
        int ret;
        theme = getConfigTheme(context);
        // Unlike applyThemeMain, only 1 selects dark here. Any other value, such as 2, sets
        // AppTheme and returns 0.
        switch (theme) {
            case 0:
                ret = 0;
                context.setTheme(R.style.AppTheme);
                break;
            case 1:
                ret = 1;
                context.setTheme(R.style.AppThemeDark);
                break;
            default:
                ret = 0;
                context.setTheme(R.style.AppTheme);
                break;
        }
        return ret;

    }

}
