package com.pririrex.piptec.core.icon;

/**
 * Set while the app runs to pick an icon for another app: the next icon tapped goes back to the
 * caller instead of opening its dialog.
 */
public class ClickBoolean {

    /**
     * Static: held for the whole process and shared by every screen; each MainActivity creation
     * sets it again.
     */
    private static boolean sValue;

    public static boolean getValue() {
        return sValue;
    }

    public static void setValue(boolean value) {
        sValue = value;
    }
}
