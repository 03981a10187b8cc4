package com.pririrex.piptec;

import android.os.Bundle;
import android.support.annotation.StyleRes;

import com.pririrex.libs.commons.utils.CommonSettings;

/**
 * Base of the app's activities: each is created in the light or the dark theme that the settings
 * hold ({@link CommonSettings#getAppTheme}); an activity with themes of its own overrides the two
 * getters.
 */
public abstract class BaseActivity extends com.pririrex.libs.commons.activities.BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate, which may inflate views with the current
        // theme. A change of the setting reaches only activities created afterwards.
        setTheme(CommonSettings.getAppTheme(this) == CommonSettings.APP_THEME_DARK ? getThemeDark() : getThemeLight());
        super.onCreate(savedInstanceState);
    }

    @StyleRes
    protected int getThemeLight() {
        return R.style.AppTheme;
    }

    @StyleRes
    protected int getThemeDark() {
        return R.style.AppThemeDark;
    }
}
