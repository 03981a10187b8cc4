/*
 * Resolves this app's icon and whether a component is enabled. getAppIconBitmap renders the
 * drawable from getAppIconDrawable, which looks up the app's own ApplicationInfo and rethrows a
 * missing package as a RuntimeException. isComponentEnabled accepts an explicit setting from the
 * package manager; only when the setting is the default does it load the component class, choose
 * activity, receiver, provider or service info by supertype, and read that info's enabled flag.
 * Lookup failures are logged and reported as disabled.
 */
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
import android.util.Log;

import bratania.android.simpleprovider.SimpleProvider;

/**
 * Resource utilities.
 * 
 * 
 */
public class ResUtils {

    private static final String CLASSNAME = ResUtils.class.getName();

    private ResUtils() {
    }

    /**
     * Converts the app icon to a {@link Bitmap}.
     * 
     * @param context
     *            the context.
     * @return the bitmap.
     */
    public static Bitmap getAppIconBitmap(Context context) {
        Drawable drawable = getAppIconDrawable(context);
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        // The bitmap takes the drawable's intrinsic size, and the bounds stretch the drawable over
        // the whole bitmap, because a drawable paints only inside its bounds.
        drawable.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
        drawable.draw(canvas);
        return bmp;
    }

    /**
     * @param context
     *            the context.
     * @return the app icon, as a {@link Drawable}.
     */
    public static Drawable getAppIconDrawable(Context context) {
        ApplicationInfo appInfo;
        try {
            // Flags 0 request no extra metadata; the icon comes from the returned info.
            appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
        return appInfo.loadIcon(context.getPackageManager());
    }

    /**
     * Indicates whether a component is enabled.
     * 
     * @param context
     *            the context.
     * @param cn
     *            the component.
     * @return the property.
     * @see Context#getPackageManager()
     * @see PackageManager#getComponentEnabledSetting(ComponentName)
     */
    public static boolean isComponentEnabled(Context context, ComponentName cn) {
        int state = context.getPackageManager().getComponentEnabledSetting(cn);
        // The default state means no runtime override, so the component's own enabled flag
        // decides.
        if (PackageManager.COMPONENT_ENABLED_STATE_DEFAULT == state)
            try {
                // Class.forName uses this class's loader, so a class it cannot load ends in the
                // ClassNotFoundException branch and returns false.
                Class componentClass = Class.forName(cn.getClassName());
                ComponentInfo componentInfo = null;
                // The first matching supertype wins; a class matching none leaves componentInfo
                // null, which returns false.
                if (Activity.class.isAssignableFrom(componentClass))
                    componentInfo = context.getPackageManager().getActivityInfo(cn, 0);
                else if (BroadcastReceiver.class.isAssignableFrom(componentClass))
                    componentInfo = context.getPackageManager().getReceiverInfo(cn, 0);
                else if (ContentProvider.class.isAssignableFrom(componentClass))
                    componentInfo = SimpleProvider.getProviderInfo(context, componentClass, 0);
                else if (Service.class.isAssignableFrom(componentClass))
                    componentInfo = context.getPackageManager().getServiceInfo(cn, 0);
                return componentInfo != null && componentInfo.enabled;
            } catch (ClassNotFoundException e) {
                Log.w(CLASSNAME, String.format("Get component class failed for: %s", cn.getClassName()), e);
                return false;
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(CLASSNAME, String.format("Get component info failed for: %s", cn.getClassName()), e);
                return false;
            }
        // Among explicit states, only ENABLED gives true.
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}
