package com.pririrex.libs.embedded_apk_installer;

/**
 * Holds only constants shared by the embedded APK installer.
 */
public class Constants {
    /** MIME type of an APK file, as the system installer expects it. */
    public static final String MIME_TYPE_APK = "application/vnd.android.package-archive";
}
