package com.pririrex.libs.commons.utils;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import bratania.android.simpleprovider.SimpleProvider;

public class ResUtils {

    private ResUtils() {}

    public static Bitmap getAppIconBitmap(Context context) {
        final Drawable drawable = getAppIconDrawable(context);
        // The bitmap takes the icon's intrinsic size. A drawable with no intrinsic size reports
        // -1, and createBitmap then throws IllegalArgumentException.
        final Bitmap ret = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(ret);
        drawable.setBounds(0, 0, ret.getWidth(), ret.getHeight());
        drawable.draw(canvas);
        return ret;
    }

    public static Drawable getAppIconDrawable(Context context) {
        /* Get icon from application info. */
        ApplicationInfo appInfo;
        // The app's own package is always installed, so a lookup failure is turned into an
        // unchecked exception.
        try {
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            /* We should NEVER have this case! */
            throw new RuntimeException(e);
        }

        Drawable ret = appInfo.loadIcon(context.getPackageManager());
        return ret;
    }

    /**
     * Checks whether a component (activity/service/provider/receiver) enabled
     * or not.
     * 
     * <p>
     * If there's no value for
     * {@link PackageManager#getComponentEnabledSetting(ComponentName)}, then
     * check the value of {@code android:enabled} of the component in the
     * manifest file.
     * 
     * @param context
     * @param componentName
     * @return {@code true} if the component is enabled, {@code false}
     *         otherwise.
     */
    public static boolean isComponentEnabled(Context context, ComponentName componentName) {
        boolean ret = false;
        // A setting made at runtime takes precedence. Only the DEFAULT state falls back to the
        // manifest's android:enabled value.
        switch (context.getPackageManager().getComponentEnabledSetting(componentName)) {
            case PackageManager.COMPONENT_ENABLED_STATE_DEFAULT:
                Class<?> clazz = null;
                try {
                    // The class is loaded with this class's loader. If it can't be loaded here,
                    // the result is false.
                    clazz = Class.forName(componentName.getClassName());
                } catch (ClassNotFoundException e) {
                    /*
                     * This's not possible!
                     */
                    e.printStackTrace();
                    break;
                }
                ComponentInfo componentInfo = null;
                try {
                    // The component type is taken from the class hierarchy, and it picks which
                    // PackageManager lookup to use.
                    if (Activity.class.isAssignableFrom(clazz)) {
                        componentInfo = context.getPackageManager().getActivityInfo(componentName, 0);
                    } else if (BroadcastReceiver.class.isAssignableFrom(clazz)) {
                        componentInfo = context.getPackageManager().getReceiverInfo(componentName, 0);
                    } else if (ContentProvider.class.isAssignableFrom(clazz)) {
                        // Providers are looked up by class through SimpleProvider rather than by
                        // ComponentName.
                        componentInfo = SimpleProvider.getProviderInfo(context, (Class) clazz, 0);
                    } else if (Service.class.isAssignableFrom(clazz)) {
                        componentInfo = context.getPackageManager().getServiceInfo(componentName, 0);
                    } else {
                        /*
                         * Do nothing. We may not want to devote too many
                         * conditions here.
                         */
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    /*
                     * Again, this's not possible to happen! If we can run this
                     * code, then the component is found already.
                     */
                    e.printStackTrace();
                    break;
                }

                // Types not matched above leave componentInfo null, so they report false.
                ret = componentInfo != null && componentInfo.enabled;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                ret = true;
                break;
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED:
            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED:
                ret = false;
                break;
            // Unknown states report false.
            default:
                break;
        }
        return ret;
    }

}
