/*
 * Runs the configuration screen for the flashlight app widget: it gives the base activity a layout
 * and a settings fragment, then installs a handler that asks for the camera permission. When the
 * permission is approved and only one theme exists, the screen returns RESULT_OK with the widget
 * id and closes, since there is nothing to choose. Otherwise the fragment's theme list sets the
 * result. The cancel button returns RESULT_CANCELED.
 */
package com.pririrex.libs.app_widgets.flashlight;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.pririrex.libs.app_widgets.flashlight.fragments.FragmentAppWidgetSettings;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;

import bratania.android.fad7.ActivityWithFragments;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings{

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // The builder is filled in before super.onCreate is called, so the layout and fragment are
        // already set when the base class starts.
        assignIntentBuilder()
        .setLayoutId(R.layout.nw__flashlight_appwidget__activity__app_widget_settings)
        .setFragment(FragmentAppWidgetSettings.class, R.id.nw__flashlight_appwidget__fragment, null);

        super.onCreate(savedInstanceState);
        // super.onCreate may already have finished the activity; in that case no permission
        // handler or click listeners are installed.
        if (isFinishing())
            return;

        setPermissionsHandler(new ActivityWithFragments.PermissionsHandler(){
            @Override
            public String[] getPermissions(){
                return new String[]{Manifest.permission.CAMERA};
            }

            @Override
            public CharSequence getPermissionsDetailsMessage(){
                return getString(R.string.nw__flashlight_appwidget__msg__app_widget__permissions_details);
            }

            @Override
            public boolean shouldFinishWhenRequestingPermissionsNotApproved(){
                // Returning true asks for the screen to close when the camera permission is not
                // granted, after the denial message is offered.
                return true;
            }

            @Override
            public CharSequence getUserDenialExplainingMessage(){
                return getString(R.string.nw_commons__msg_sorry_widget_cant_work_without_permissions);
            }

            @Override
            public void onPermissionsApproved() {
                // This mirrors the single-theme check in the fragment, so the activity closes
                // without showing the list once the permission is in place.
                if (AppWidgetTheme.getThemes(ActivityAppWidgetSettings.this).length == 1) {
                    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId()));
                    finish();
                }
            }
        });

        // Each id in the array gets the shared listener, which tells buttons apart by view id; the
        // array holds only the cancel button.
        for (int id: new int[]{
                R.id.nw__flashlight_appwidget__button__cancel}) {
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
        }
    }

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if (v.getId() == R.id.nw__flashlight_appwidget__button__cancel) {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    };
}
