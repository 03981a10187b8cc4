/*
 * Adds nothing to Fo4StatsAppWidgetProvider; inherits all of its behavior.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

public class Fo4StatsAppWidgetProvider_3x3 extends Fo4StatsAppWidgetProvider {
}
