package com.pririrex.libs.app_widgets.digital_clock.receivers;

/**
 * A widget that displays digital time with a lot of configurable settings.
 */
public class DigitalClockAppWidgetProvider_4x4 extends DigitalClockAppWidgetProvider { }
