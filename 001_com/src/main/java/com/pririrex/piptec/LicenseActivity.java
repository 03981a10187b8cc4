package com.pririrex.piptec;

import android.content.Intent;
import android.os.Bundle;

import com.pririrex.piptec.fragment.LicenseFrag;
import com.pririrex.piptec.util.PrefHelper;

/**
 * The launcher activity, also the launcher's icon picker: once the licence check has allowed the app it
 * goes on to the main screen with the request it was started with;
 * until then it hosts {@link LicenseFrag}, which runs the check (a refusal shows
 * {@link NotLicensedActivity}). Settings hide the app icon by disabling this component.
 */
public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Once licensed, this activity only forwards and finishes; it never shows anything itself.
        if (PrefHelper.getConfigLicense(this)) {
            // Hands on the request it was started with; a launcher picking an icon gets the result.
            startActivity(new Intent(getIntent().getAction()).setClass(this, MainActivity.class)
                    .putExtras(getIntent()).addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT));
            // finish and return, so no licence fragment is added behind the main screen.
            finish();
            return;
        }
        // The application sets the trackers up; this covers a start without it.
        AnalyticsTrackers.initialize(this);
        // On recreation the fragment manager restores LicenseFrag itself; adding it again would
        // stack a second one.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LicenseFrag(), LicenseFrag.FRAG_TAG).commit();
    }
}
