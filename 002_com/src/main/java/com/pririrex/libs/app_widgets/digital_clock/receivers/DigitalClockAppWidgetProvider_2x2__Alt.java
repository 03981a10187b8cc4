/*
 * Registers this receiver as an alternate widget variant; all its behavior comes from
 * DigitalClockAppWidgetProvider__Alt.
 */
package com.pririrex.libs.app_widgets.digital_clock.receivers;

public class DigitalClockAppWidgetProvider_2x2__Alt extends DigitalClockAppWidgetProvider__Alt {}
