/*
 * Holds fixed identifier strings for the digital clock app widget; the private constructor
 * prevents instances.
 */
package com.pririrex.libs.app_widgets.digital_clock;

/**
 * ID and others.
 */
public class DigitalClockAppWidget {
    private DigitalClockAppWidget() {
    }

    public static final String UID = "33bc1bac-1c70-4075-acc1-23c04922bcac";

    public static final String TAG = "DCAW_05EE8FE9";
}
