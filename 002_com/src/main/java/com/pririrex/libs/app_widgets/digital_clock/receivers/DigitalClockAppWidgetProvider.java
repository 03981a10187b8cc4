package com.pririrex.libs.app_widgets.digital_clock.receivers;

import android.content.Context;

import androidx.annotation.NonNull;

import com.pririrex.libs.app_widgets.digital_clock.services.DigitalClockAppWidgetsUpdaterService;
import com.pririrex.libs.commons.providers.BaseAppWidgetProvider2;

/**
 * A widget that displays digital time with a lot of configurable settings. Parent of the other
 * sizes and of the alternate variants: the updater service draws the widgets and redraws them each
 * minute.
 */
public class DigitalClockAppWidgetProvider extends BaseAppWidgetProvider2 {

    /**
     * Every provider class; the updater finds all clock widgets through them.
     */
    public static final Class[] ALL_APP_WIDGET_PROVIDER_CLASSES = {
            DigitalClockAppWidgetProvider.class,
            DigitalClockAppWidgetProvider_3x3.class,
            DigitalClockAppWidgetProvider_4x4.class,
            DigitalClockAppWidgetProvider__Alt.class,
            DigitalClockAppWidgetProvider_2x2__Alt.class,
            DigitalClockAppWidgetProvider_3x3__Alt.class,
            DigitalClockAppWidgetProvider_4x4__Alt.class,
    };

    /**
     * Drawing is left to the updater service. The runnable captures the context and the ids it was
     * given.
     */
    @NonNull
    @Override
    protected Runnable newAppWidgetsUpdater(@NonNull final Context context, @NonNull final int[] appWidgetIds) {
        return new Runnable() {
            @Override
            public void run() {
                DigitalClockAppWidgetsUpdaterService.startToUpdateAppWidgets(context, appWidgetIds);
            }
        };
    }

    /**
     * A deleted widget's settings are removed through the updater service as well.
     */
    @Override
    protected void deleteAppWidgetsSettings(@NonNull Context context, @NonNull int[] appWidgetIds) {
        DigitalClockAppWidgetsUpdaterService.deleteAppWidgetSettings(context, appWidgetIds);
    }
}
