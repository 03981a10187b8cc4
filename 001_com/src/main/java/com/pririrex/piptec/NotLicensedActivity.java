/*
 * Shows a screen with two buttons that both close it. The buy button first opens this app's Play
 * Store page in whatever app handles the web URL. newRestartIntent builds an intent that
 * relaunches the task with this activity as its only, root activity.
 */
package com.pririrex.piptec;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

public class NotLicensedActivity extends BaseActivity {

    public static final Intent newRestartIntent(final Context context) {
        return Intent.makeRestartActivityTask(new ComponentName(context, NotLicensedActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_not_licensed);

        // One shared listener serves both buttons and dispatches on the view id, so the layout
        // must contain both ids or findViewById returns null here.
        for (int id : new int[] { R.id.button_cancel, R.id.button_buy })
            findViewById(id).setOnClickListener(mButtonsOnClickListener);
    }

    /**
     * OnClickListener for buttons.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.button_cancel:
                    finish();
                    break;
                case R.id.button_buy:
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri
                            .parse("http://play.google.com/store/apps/details?id=" + getPackageName()));
                    // If no installed app can open the URL, the exception is only printed, and the
                    // activity still finishes below.
                    try{
                        startActivity(marketIntent);
                    }catch (ActivityNotFoundException e){
                        e.printStackTrace();
                    }
                    finish();
                    break;
                default:
                    break;
            }
        }
    };
}
