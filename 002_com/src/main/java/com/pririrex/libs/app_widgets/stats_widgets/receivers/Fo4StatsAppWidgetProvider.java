/*
 * Adds nothing to StatsListAppWidgetProvider; inherits all of its behavior.
 */
package com.pririrex.libs.app_widgets.stats_widgets.receivers;

public class Fo4StatsAppWidgetProvider extends StatsListAppWidgetProvider {
}
