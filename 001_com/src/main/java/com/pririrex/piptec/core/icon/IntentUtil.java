package com.pririrex.piptec.core.icon;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

/**
 * The answer to a launcher that asked for an icon.
 */
public class IntentUtil {

    /**
     * The action a launcher starts an icon pack with to have the user pick an icon.
     */
    public static final String ACTION_PICK_ICON = "org.adw.launcher.icons.ACTION_PICK_ICON";

    /**
     * Returns the icon as the activity's result, as a bitmap and as a resource, and finishes it.
     */
    public static void endWithIcon(Activity activity, int resId) {
        // Carries both forms, so a launcher that reads either the "icon" bitmap or the shortcut
        // resource gets the icon.
        Intent intent = new Intent();
        intent.putExtra("icon", BitmapFactory.decodeResource(activity.getResources(), resId));
        intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, resId));
        activity.setResult(Activity.RESULT_OK, intent);
        // Finishing hands the result back to the launcher at once.
        activity.finish();
    }
}
