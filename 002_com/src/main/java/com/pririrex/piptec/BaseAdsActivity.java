/*
 * Adds AdMob banner and interstitial ads to any activity that extends this class, but only in app
 * builds whose id is on a fixed list. Banners are built whenever a content view is set, and only
 * if the layout has an ad_view_container. Interstitials are created in onCreate only when a
 * subclass opts in. mVisible is tracked through the lifecycle callbacks, and a shared last-shown
 * timestamp in AppSettings limits showings to one per minute.
 */
package com.pririrex.piptec;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.pririrex.piptec.util.Ads;
import com.pririrex.piptec.util.AppSettings;

public abstract class BaseAdsActivity extends BaseActivity {

    /**
     * Milliseconds the non-cancelable loading dialog stays up before an interstitial is tried.
     */
    public static final long ADS_LOADING_DIALOG_DELAY = 2000L;
    /**
     * One minute, compared against the persisted last-shown time in showInterstitialAd.
     */
    public static final long MIN_PERIOD_INTERSTITIAL_ADS = 60L * 1000L;

    private static final String CLASSNAME = BaseAdsActivity.class.getName();

    /**
     * With the shown BuildConfig, APPLICATION_ID equals APP_ID__PIPTEC__GREEN, which is not listed
     * here, so isThisAppWithAds returns false and no ads are set up.
     */
    private static final String[] APP_IDS_WITH_ADS = {
            BuildConfig.APP_ID__DARK_FLIGHT_FREE,
            BuildConfig.APP_ID__DARK_VOID_FREE,
            BuildConfig.APP_ID__FLIGHT__LITE,
            BuildConfig.APP_ID__LIGHT_VOID_FREE,
            BuildConfig.APP_ID__LINES_DARK_FREE,
            BuildConfig.APP_ID__LINES__FREE,
            BuildConfig.APP_ID__MATERIAL_THINGS__FREE,
            BuildConfig.APP_ID__PASTY_FREE,
            BuildConfig.APP_ID__PIPTEC__FREE,
            BuildConfig.APP_ID__RAD_PACK_FREE,
            BuildConfig.APP_ID__THEMECRAFT_FREE
    };

    /**
     * Returns true only when this app's APPLICATION_ID is one of APP_IDS_WITH_ADS; both the banner and
     * interstitial setup depend on this result.
     */
    public static boolean isThisAppWithAds() {
        boolean thisAppWithAds = false;
        for (String appId : APP_IDS_WITH_ADS) {
            if (TextUtils.equals(BuildConfig.APPLICATION_ID, appId)) {
                thisAppWithAds = true;
                break;
            }
        }
        return thisAppWithAds;
    }

    private AdView mAdMobAdView = null;
    private ViewGroup mAdViewContainer = null;

    private InterstitialAd mAdMobInterstitialAd = null;
    private int mInterstitialAdsShownCount = 0;
    /**
     * One-shot request set from outside; onResume clears it before acting on it, so the dialog
     * appears on a single resume only.
     */
    private boolean mShowLoadingDialogToShowInterstitialAdInOnResume = false;

    /**
     * True between onStart/onResume and onPause/onStop; showInterstitialAd refuses to show while
     * it is false.
     */
    private boolean mVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // shouldShowAdMobInterstitialAds defaults to false, so only subclasses that override it
        // get an interstitial; the first ad is requested right away so it may be ready by the time
        // it is needed.
        if (BaseAdsActivity.isThisAppWithAds() && Ads.AdMob.isSupported() && shouldShowAdMobInterstitialAds()) {
            String adUnitId = Ads.AdMob.getInterstitialAdUnitId(this);
            if (!TextUtils.isEmpty(adUnitId)) {
                mAdMobInterstitialAd = new InterstitialAd(this);
                mAdMobInterstitialAd.setAdUnitId(adUnitId);
                mAdMobInterstitialAd.setAdListener(mAdMobInterstitialAdAdListener);
                mAdMobInterstitialAd.loadAd(Ads.AdMob.newAdRequest());
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mVisible = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
       
        mVisible = true;

        if (mShowLoadingDialogToShowInterstitialAdInOnResume) {
            mShowLoadingDialogToShowInterstitialAdInOnResume = false;
            showLoadingDialogToShowInterstitialAd();
        }

        if (mAdMobAdView != null) {
            mAdMobAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused before super.onPause, mirroring onResume, which resumes it after
        // super.onResume.
        if (mAdMobAdView != null) {
            mAdMobAdView.pause();
        }
        super.onPause();

        mVisible = false;
    }
    @Override
    protected void onStop() {

        super.onStop();

        mVisible = false;
    }
    
    @Override
    protected void onDestroy() {

        if (mAdMobInterstitialAd != null) {
            // Detaching the listener stops a later onAdClosed from calling loadAd on the field
            // nulled on the next line.
            mAdMobInterstitialAd.setAdListener(null);
            mAdMobInterstitialAd = null;
        }

        destroyBannerAds();

        super.onDestroy();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        // The banner container is looked up only after the layout is in place, so each
        // setContentView overload calls setupBannerAds after super.
        setupBannerAds();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupBannerAds();
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        setupBannerAds();
    }

    protected boolean shouldShowAdMobInterstitialAds() {
        return false;
    }

    public void setShowLoadingDialogToShowInterstitialAdInOnResume(boolean showLoadingDialog) {
        mShowLoadingDialogToShowInterstitialAdInOnResume = showLoadingDialog;
    }

    protected boolean showInterstitialAd() {
        boolean shown = false;
        // Three checks must all pass: the activity is visible, an ad is loaded, and at least
        // 60,000 ms have passed since onAdOpened last stored a time. For example, a last showing
        // 45,000 ms ago gives a delta below the limit, so this returns false.
        if (mVisible && isInterstitialAdLoaded()) {
            long lastShown = AppSettings.getInterstitialAdsLastShown(this);
            long delta = (System.currentTimeMillis() - lastShown);
            if (delta >= MIN_PERIOD_INTERSTITIAL_ADS) {
                mAdMobInterstitialAd.show();
                shown = true;
            }
        }
        return shown;
    }

    protected void showLoadingDialogToShowInterstitialAd() {
        // Nothing happens when no ad is loaded, so the dialog never appears without an ad behind
        // it.
        if (isInterstitialAdLoaded()) {
            final MaterialDialog dialog = new MaterialDialog.Builder(this)
                    .title(R.string.text__loading)
                    .customView(R.layout.dialog_loading, false)
                    .cancelable(false)
                    .build();
            dialog.show();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A failed dismiss is caught and printed so the showInterstitialAd attempt
                    // still runs; its result is ignored, so if the activity has gone invisible by
                    // then, nothing is shown.
                    try {
                        dialog.dismiss();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    showInterstitialAd();
                }
            }, ADS_LOADING_DIALOG_DELAY);
        }
    }

    protected void onInterstitialAdLoaded() {
        // To be overridden in subclasses...
    }

    protected boolean isInterstitialAdLoaded() {
        return mAdMobInterstitialAd != null && mAdMobInterstitialAd.isLoaded();
    }

    /**
     * Counted per activity instance in onAdOpened; it is not persisted, unlike the last-shown
     * time.
     */
    protected int getInterstitialAdsShownCount() {
        return mInterstitialAdsShownCount;
    }

    protected AdSize getAdMobBannerAdSize() {
        return AdSize.SMART_BANNER;
    }

    protected void setupBannerAds() {
        // A non-null container means setup already succeeded, so repeated setContentView calls
        // don't create a second AdView. If the layout has no container, the field stays null and
        // the next setContentView tries again.
        if (BaseAdsActivity.isThisAppWithAds() && Ads.AdMob.isSupported() && mAdViewContainer == null) {
            final String adUnitId = Ads.AdMob.getBannerAdUnitId(this);
            if (!TextUtils.isEmpty(adUnitId)) {
                mAdViewContainer = (ViewGroup) findViewById(R.id.ad_view_container);
                if (mAdViewContainer != null) { // Banner ads need a view container in the layout
                    mAdMobAdView = new AdView(this);
                    mAdMobAdView.setAdSize(getAdMobBannerAdSize());
                    mAdMobAdView.setAdUnitId(adUnitId);
                    mAdMobAdView.setAdListener(new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                            mAdViewContainer.removeAllViews();
                        }

                        @Override
                        public void onAdLoaded() {
                            // Removing first keeps addView from failing when the AdView already
                            // sits in the container after a repeat load. The banner becomes
                            // visible only once an ad has loaded.
                            mAdViewContainer.removeAllViews();
                            mAdViewContainer.addView(mAdMobAdView);
                        }
                    });
                    mAdMobAdView.loadAd(Ads.AdMob.newAdRequest());
                }
            }
        }
    }

    protected void destroyBannerAds() {
        if (mAdViewContainer != null) {
            mAdViewContainer.removeAllViews();
        }
        AdView adMobAdView = mAdMobAdView;
        // The field is cleared before destroy so that onResume and onPause no longer touch the
        // destroyed AdView.
        mAdMobAdView = null;
        if (adMobAdView != null) {
            adMobAdView.setAdListener(null);
            adMobAdView.destroy();
        }
    }

    private final AdListener mAdMobInterstitialAdAdListener = new AdListener() {
        @Override
        public void onAdFailedToLoad(int code) {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdFailedToLoad() >> " + code);
            // Nothing to do here...
        }

        @Override
        public void onAdLoaded() {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdLoaded()");
            onInterstitialAdLoaded();
        }

        @Override
        public void onAdOpened() {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdOpened()");
            mInterstitialAdsShownCount++;
            // This timestamp is the lastShown value that showInterstitialAd compares against
            // MIN_PERIOD_INTERSTITIAL_ADS.
            AppSettings.setInterstitialAdsLastShown(BaseAdsActivity.this, System.currentTimeMillis());
        }

        @Override
        public void onAdClosed() {
            Log.d(CLASSNAME, "mAdMobInterstitialAdAdListener >>> onAdClosed()");
            // Requesting a fresh ad after each close lets isInterstitialAdLoaded become true again
            // for the next showing.
            mAdMobInterstitialAd.loadAd(Ads.AdMob.newAdRequest());
        }
    };
}
