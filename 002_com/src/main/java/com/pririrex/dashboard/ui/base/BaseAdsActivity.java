/*
 * Base activity that, on every resume, calls VC.init and then passes itself to Config.setContext.
 * Its four ad and consent hooks do nothing here, and showInterstitialAd always returns false.
 */
package com.pririrex.dashboard.ui.base;

import com.afollestad.assent.AssentActivity;
import com.pririrex.dashboard.config.Config;
import com.pririrex.dashboard.util.VC;

public abstract class BaseAdsActivity extends AssentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        VC.init(this);
        Config.setContext(this);
    }

    public boolean showInterstitialAd() {
        return false;
    }

    public void showInterstitialAdOnResume() {
    }

    public void updateGDPRconsent() {
    }

    public void showGDPRrequest() {
    }
}
