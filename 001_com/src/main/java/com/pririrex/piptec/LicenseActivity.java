package com.pririrex.piptec;

import android.content.Intent;
import android.os.Bundle;

import com.pririrex.piptec.fragment.LicenseFrag;
import com.pririrex.piptec.util.PrefHelper;

/**
 * The launcher activity: once the licence check has allowed the app it goes on to the main screen;
 * until then it hosts {@link LicenseFrag}, which runs the check (a refusal shows
 * {@link NotLicensedActivity}). Settings hide the app icon by disabling this component.
 */
public class LicenseActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (PrefHelper.getConfigLicense(this)) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        // The application sets the trackers up; this covers a start without it.
        AnalyticsTrackers.initialize(this);
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new LicenseFrag(), LicenseFrag.FRAG_TAG).commit();
    }
}
