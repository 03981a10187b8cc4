/*
 * Tests how WebViewFragment chooses what to load from its EXTRA_TARGET argument: HTML text is
 * loaded as data, a Uri or http(s) text as a URL, and a missing target fails. The helpers open the
 * fragment inside ActivityWithFragments and fetch it back from the fragment container.
 * Robolectric's ShadowWebView records the loads and exposes the WebViewClient, whose link handling
 * is also checked.
 */
package bratania.android.fad7.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import bratania.android.fad7.ActivityWithFragments;
import bratania.android.fad7.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WebViewFragmentTest {

    private static ActivityWithFragments open(Bundle args) {
        final Intent intent = new ActivityWithFragments.IntentBuilder(RuntimeEnvironment.getApplication(),
                ActivityWithFragments.class).setFragment(WebViewFragment.class, args).build();
        // setup runs the lifecycle through resume, so the fragment has created its WebView and
        // started its load.
        return Robolectric.buildActivity(ActivityWithFragments.class, intent).setup().get();
    }

    private static WebViewFragment fragmentOf(ActivityWithFragments activity) {
        return (WebViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fad7_f5f48ccd__fragment);
    }

    /** HTML is loaded as data; mailto: and tel: links open the mail and dial apps. */
    @Test
    public void loadsHtmlAndOpensMailtoAndTelLinksInTheirApps() {
        final Bundle args = new Bundle();
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, "<a href='mailto:a@example.com'>mail</a>");
        final ActivityWithFragments activity = open(args);
        final WebView webView = fragmentOf(activity).getWebView();
        final ShadowWebView shadow = shadowOf(webView);
        // Text that is not a URL reaches loadDataWithBaseURL unchanged, with the text/html MIME
        // type.
        assertEquals("<a href='mailto:a@example.com'>mail</a>", shadow.getLastLoadDataWithBaseURL().data);
        assertEquals("text/html", shadow.getLastLoadDataWithBaseURL().mimeType);

        // A true result means the WebView does not load the link itself; an intent is started from
        // the activity instead.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "mailto:a@example.com"));
        // getNextStartedActivity takes the intent off the queue, so the tel: check below sees only
        // its own intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        // The address after mailto: becomes the only entry of the EXTRA_EMAIL array.
        assertArrayEquals(new String[]{"a@example.com"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, "tel:123"));
        started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        // The dial intent carries the whole tel: URI as its data.
        assertEquals(Uri.parse("tel:123"), started.getData());
    }

    @Test
    public void uriAndHttpTargetsAreLoadedAsUrls() {
        Bundle args = new Bundle();
        args.putParcelable(WebViewFragment.EXTRA_TARGET, Uri.parse("file:///android_asset/about.html"));
        // A Uri parcelable is loaded as a URL even when its scheme is file rather than http.
        assertEquals("file:///android_asset/about.html",
                     shadowOf(fragmentOf(open(args)).getWebView()).getLastLoadedUrl());

        args = new Bundle();
        args.putCharSequence(WebViewFragment.EXTRA_TARGET, "https://example.com/");
        assertEquals("https://example.com/", shadowOf(fragmentOf(open(args)).getWebView()).getLastLoadedUrl());
    }

    @Test
    public void missingTargetIsAnError() {
        // Opening with no target at all must throw IllegalArgumentException while the activity is
        // set up.
        assertThrows(IllegalArgumentException.class, () -> open(new Bundle()));
    }
}
