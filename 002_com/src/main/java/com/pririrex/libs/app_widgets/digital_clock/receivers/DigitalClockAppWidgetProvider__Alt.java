/*
 * Flags every updated widget ID as alternate in CommonSettings, then runs the base update, so
 * LibSettings.getTheme later picks the alternate theme array.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.content.Context;

import com.pririrex.libs.commons.utils.CommonSettings;

public class DigitalClockAppWidgetProvider__Alt extends DigitalClockAppWidgetProvider {
    @Override
    protected void updateAppWidgets(Context context, int[] appWidgetIds) {
        // A null or empty array skips both the flagging and the base update.
        if (appWidgetIds == null || appWidgetIds.length == 0)
            return;

        for (int appWdgId : appWidgetIds) {
            CommonSettings.setAppWidgetAlternate(appWdgId, true);
        }

        super.updateAppWidgets(context, appWidgetIds);
    }
} // Class
