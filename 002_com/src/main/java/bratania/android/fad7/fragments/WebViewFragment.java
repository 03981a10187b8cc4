package bratania.android.fad7.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.R;
import bratania.android.res.Ru;
import bratania.android.res.intents.EmailBuilder;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fragment for WebView.
 */
public class WebViewFragment extends Fad7 {

    /** @hide */
    private static final String CLASSNAME = "bratania.android.fad7.fragments.WebViewFragment";

    public static final String SCHEME_TEL = "tel";

    public static final String SCHEME_MAILTO = "mailto";

    /**
     * (message type) User has clicked on a URI defined in {@link #EXTRA_COMMAND_URIS}.<br>
     * The actual clicked URI will be in {@link android.os.Message#getData()} and
     * the key is {@link #EXTRA_COMMAND_URI}.
     */
    public static final int MSG_COMMAND_URI_CLICKED = 99;

    /** The first user message code. */
    public static final int MSG_FIRST_USER = 100;

    public static final String EXTRA_TARGET = WebViewFragment.class.getName() + ".TARGET";

    public static final String EXTRA_COMMAND_URIS = WebViewFragment.class.getName() + ".COMMAND_URIS";

    public static final String EXTRA_COMMAND_URI = WebViewFragment.class.getName() + ".COMMAND_URI";

    /** @hide */
    private static final String METHOD_ON_PAUSE = "onPause", METHOD_ON_RESUME = "onResume";

    private WebView webView;

    private ProgressBar progressBar;

    /**
     * Sets a URL to load in the web view.
     *
     * @param target URL.
     */
    public <T extends WebViewFragment> T setTarget (Uri target)
    {
        // Stored in the fragment arguments, so the arguments Bundle must already be set before
        // this is called. A Uri target is always loaded as a URL.
        getArguments().putParcelable(EXTRA_TARGET, target);
        return (T) this;
    }//setTarget()

    /**
     * Sends raw HTML to WebView or loads from an HTTP/HTTPS URL.
     *
     * @param target URL, or raw HTML.
     */
    public <T extends WebViewFragment> T setTarget (CharSequence target)
    {
        getArguments().putCharSequence(EXTRA_TARGET, target);
        return (T) this;
    }//setTarget()

    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T setCommandUris (Collection<Uri> values)
    {
        // An ArrayList is stored as the same instance, so later changes to the caller's list show
        // up in the arguments. Any other collection is copied. Null stores a null entry, which
        // disables command URI matching.
        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS,
                                              values == null ? null
                                                             : values instanceof ArrayList ? (ArrayList<Uri>) values
                                                                                           : new ArrayList<Uri>(values));
        return (T) this;
    }//setCommandUris()

    public <T extends WebViewFragment> T setCommandUris (Uri... values)
    {
        // A null array stays null rather than becoming an empty list, so both overloads treat null
        // the same way.
        ArrayList<Uri> list = values == null ? null : new ArrayList<Uri>();
        if (values != null)
            Collections.addAll(list, values);
        return setCommandUris(list);
    }//setCommandUris()

    @SuppressWarnings("unchecked")
    public <T extends WebViewFragment> T addCommandUris (Collection<Uri> values)
    {
        if (values == null)
            return (T) this;
        // Appends in place to the stored list. Duplicates are kept, which is harmless because
        // matching uses contains().
        ArrayList<Uri> list = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
        if (list == null)
            list = new ArrayList<Uri>();
        list.addAll(values);
        return setCommandUris(list);
    }//addCommandUris()

    public <T extends WebViewFragment> T addCommandUris (Uri... values)
    {
        // Null is a no-op here, unlike setCommandUris, where null clears the list.
        if (values == null)
            return (T) this;
        ArrayList<Uri> list = new ArrayList<Uri>();
        Collections.addAll(list, values);
        return addCommandUris(list);
    }//addCommandUris()

    /**
     * You may override this method to set your color. Default is color accent.
     *
     * @return the color for progress bar's progress drawable.
     */
    protected int getProgressBarProgressColor ()
    {
        // Falls back to 0 when the attribute is missing; 0 is a fully transparent progress bar.
        return Ru.getAttrColor(getContext(), R.attr.colorAccent, 0);
    }//getProgressBarProgressColor()

    /**
     * @return the web view.
     */
    public WebView getWebView ()
    {
        return webView;
    }//getWebView()

    /**
     * @return the progress bar.
     */
    public ProgressBar getProgressBar ()
    {
        return progressBar;
    }//getProgressBar()

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View v = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__web_view, container, false);
        webView = (WebView) v.findViewById(R.id.fad7_f5f48ccd__web);
        progressBar = (ProgressBar) v.findViewById(R.id.fad7_f5f48ccd__progress_bar);
        webView.setWebChromeClient(new WebChromeClientEx());
        webView.setWebViewClient(new WebViewClientEx());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // Layer order matters: setId below maps index 0 to background, 1 to secondary progress and
        // 2 to progress. The two lower layers are transparent, so only the progress fill is
        // visible.
        final LayerDrawable progressDrawable = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT),
                new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.START,
                                 ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL),
                new ClipDrawable(new ColorDrawable(getProgressBarProgressColor()), Gravity.START,
                                 ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL)
        });
        progressDrawable.setId(0, android.R.id.background);
        progressDrawable.setId(1, android.R.id.secondaryProgress);
        progressDrawable.setId(2, android.R.id.progress);
        progressBar.setProgressDrawable(progressDrawable);

        return v;
    }//onCreateView()

    @Override
    public void onActivityCreated (Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so webView is already set. A missing or unsupported target
        // throws instead of showing a blank page.
        Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri) {
            webView.loadUrl(target.toString());
        } else if (target instanceof CharSequence) {
            target = target.toString();
            if (((CharSequence) target).toString().matches("^https?://.+$"))
                //[START] loads a URL
                webView.loadUrl(target.toString());
            //[END] loads a URL
            else {
                //[START] loads HTML string
                webView.loadDataWithBaseURL(null, target.toString(), "text/html", Charset.defaultCharset().toString(), null);
                //[END] loads HTML string
            }
        } else
            throw new IllegalArgumentException("Unknown target type: " + (target == null ? null : target.getClass()));
    }//onActivityCreated()

    @Override
    public void onResume ()
    {
        super.onResume();
        // From Honeycomb on, WebView.onResume is public. Older levels reach it through reflection,
        // and any failure is only logged, so the fragment keeps working.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else try {

            // The lookup result is cached per fragment. If the lookup returned null, it is retried
            // on every resume.
            if (onResumeMethod == null)
                onResumeMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_RESUME);
            if (onResumeMethod != null)
                onResumeMethod.invoke(webView);

        } catch (Throwable t) {
            /**
             * We use try...catch to make sure the app won't crash when doing
             * something unknown.
             */

            Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
        }
    }//onResume()

    @Override
    public void onPause ()
    {
        super.onPause();
        // Mirrors onResume: a direct call from Honeycomb on, reflection with logged failures below
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            webView.onPause();
        else try {
            if (onPauseMethod == null)
                onPauseMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_PAUSE);
            if (onPauseMethod != null)
                onPauseMethod.invoke(webView);

        } catch (Throwable t) {
            // Swallows every Throwable so that pausing never crashes the host activity.
            Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
        }
    }//onPause()

    /**
     * Found by {@link #findEmptyArgumentsMethodAndMakeItAccessible(Class, String)} then invoked.
     */
    private Method onPauseMethod, onResumeMethod;

    /** @see #onPauseMethod */
    private static Method findEmptyArgumentsMethodAndMakeItAccessible (Class<?> clazz,
                                                                       String methodName)
    {
        // Returns null on any failure, including a missing method. Callers treat null as "skip the
        // call".
        try {

            Method m;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                // Throws NoSuchMethodException when the method is absent; the catch below turns
                // that into null.
                m = clazz.getMethod(methodName);
            } else {
                m = null;
                // Below Gingerbread, scans the public methods for the first one with this name and
                // no parameters.
                for (Method mtd : clazz.getMethods()) {
                    if (methodName.equals(mtd.getName())
                            && mtd.getParameterTypes().length == 0) {
                        m = mtd;
                        break;
                    }
                }
            }

            if (m != null)
                m.setAccessible(true);

            return m;

        } catch (Throwable t) {
            Log.e("FAD7_F5F48CCD_24.1.0", t.getMessage(), t);
            return null;
        }
    }//findEmptyArgumentsMethodAndMakeItAccessible()

    public class WebChromeClientEx extends WebChromeClient {

        @Override
        public void onProgressChanged (WebView view, int newProgress)
        {
            super.onProgressChanged(view, newProgress);
            // newProgress runs from 0 to 100, which matches the ProgressBar default max.
            progressBar.setProgress(newProgress);
        }//onProgressChanged()

    }//WebChromeClientEx

    public class WebViewClientEx extends WebViewClient {

        final String CLASSNAME = WebViewClientEx.class.getName();

        @Override
        public void onPageStarted (WebView view, String url, Bitmap favicon)
        {
            // Shown at each page start and hidden at page finish, so the bar only appears while a
            // page loads.
            progressBar.setVisibility(View.VISIBLE);
        }//onPageStarted()

        @Override
        public void onPageFinished (WebView view, String url)
        {
            progressBar.setVisibility(View.GONE);
        }//onPageFinished()

        @Override
        public boolean shouldOverrideUrlLoading (WebView view, String url)
        {
            {//command URIs

                // Checked before mailto, tel and web URLs, so a command URI always wins over those
                // handlers. Equality uses Uri.equals on the parsed string, so the URL must match
                // the stored Uri exactly.
                if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                    final ArrayList<Uri> l = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
                    Uri receivedUri = Uri.parse(url);
                    if (l != null && l.contains(receivedUri)) {
                        // The Message has no target handler; the clicked URI is delivered only
                        // through the messenger providers.
                        Message msg = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                        msg.getData().putParcelable(EXTRA_COMMAND_URI, receivedUri);
                        sendMessageToMessengerProviders(msg);
                        return true;
                    }
                }
            }

            // Each handler returns true once it claims the URL. Anything unclaimed falls through
            // to false and loads inside the WebView.
            if (handleEmailUris(url))
                return true;

            if (handlePhoneNumberUris(url))
                return true;

            if (handleNormalUrls(url))
                return true;

            return false;
        }//shouldOverrideUrlLoading()

        /**
         * It is suggested that you use {@link bratania.android.res.intents.EmailBuilder} to support
         * more features.<br><br>
         * This method assumes url (not null) is valid and then try to handle the following case:
         * <ul>
         * <li>{@code url} starts with {@code mailto:};</li>
         * <li>next element is not empty.</li>
         * </ul>
         *
         * @return {@code true} if handled by this method; {@code false} otherwise.
         */
        protected boolean handleEmailUris (final String url)
        {
            // The scheme check ignores case, but the substring below assumes the prefix has
            // exactly the length of "mailto:".
            if (!TextUtils.isEmpty(url) && url.toLowerCase().startsWith(SCHEME_MAILTO + ":")) {
                Uri uri = Uri.parse(url);//This url must be valid. Otherwise, please do the checking manually.

                // Declined URLs return false and are loaded by the WebView itself.
                if (/**/false
                        /**/|| !uri.isOpaque() /* Error case: Uri.parse('mailto:a:b') */
                        /**/|| url.length() <= (SCHEME_MAILTO + ":").length() /* Error case: "mailto:" */)
                    return false;

                EmailBuilder mailBuilder = new EmailBuilder(getContext());
                mailBuilder.addRecipients(url.substring((SCHEME_MAILTO + ":").length(), url.length())).start();

                return true;
            }//"mailto:"

            return false;
        }//handleEmailUris()

        /**
         * This method assumes url (not null) is valid and then try to handle the following case:
         * <ul>
         * <li>{@code url} starts with {@code tel:}.</li>
         * </ul>
         *
         * @return {@code true} if handled by this method; {@code false} otherwise.
         */
        protected boolean handlePhoneNumberUris (String url)
        {
            // The scheme check is case-sensitive, so "TEL:123" is not handled here.
            if (!TextUtils.isEmpty(url) && url.startsWith(SCHEME_TEL + ":")) {
                try {

                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));

                } catch (ActivityNotFoundException e) {
                    Log.e("FAD7_F5F48CCD_24.1.0", e.getMessage(), e);
                }

                // Returns true even when no dialer exists, so the tel: URL is never loaded inside
                // the WebView.
                return true;
            }//"tel:"

            return false;
        }//handlePhoneNumberUris()

        /**
         * Opens HTTP/HTTPS/FTP/SMB URLs in an external activity.
         *
         * @return {@code true} if handled by this method; {@code false} otherwise.
         */
        protected boolean handleNormalUrls (String url)
        {
            // (?si) makes the match case-insensitive and lets "." span newlines. At least one
            // character must follow "://".
            if (!TextUtils.isEmpty(url)
                    && url.matches("(?si)^(https?|ftp|smb)://.+$")) {

                try {

                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                } catch (ActivityNotFoundException e) {
                    Log.e("FAD7_F5F48CCD_24.1.0", e.getMessage(), e);
                }

                // Claimed even when no activity can open the URL, so these URLs never load inside
                // this WebView.
                return true;
            }

            return false;
        }//handleNormalUrls()

    }//WebViewClientEx

}//WebViewFragment
