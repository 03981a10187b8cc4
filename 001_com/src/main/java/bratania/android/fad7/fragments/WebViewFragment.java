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
import bratania.android.fad7.utils.Intents;
import bratania.android.fad7.utils.ResourceUtils;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A fragment extension, only differences is it auto-hosts a {@link WebView} for you.
 * <p>
 * <b>Note</b>: if you set {@link #EXTRA_COMMAND_URIS} and use a message handler, the fragment will send a
 * {@link Message} with {@link #MSG_COMMAND_URI_CLICKED} as
 * {@link Message#what} and you should catch this message and check the unique field {@link #EXTRA_COMMAND_URI} inside
 * the data bundle. You know some Uri is a command Uri so that you can decide what to do with it.
 * </p>
 * <h2>Special support URIs</h2>
 * <ul>
 * <li><i>mailto:</i>: will open in Email client</li>
 * <li><i>tel:</i>: will open the phone dialer with the number</li>
 * </ul>
 */
@SuppressWarnings({"SameParameterValue"})
public class WebViewFragment extends Fad7
{

    /**
     * One of class properties ({@link #EXTRA_COMMAND_URIS}, {@link #EXTRA_COMMAND_URI}), or values of {@link #EXTRA_COMMAND_URI};
     * usually is the start value of the sub classes when they need to declare more new class properties. Start from this
     * value, and increase by 1 for each new property. For example:
     * <blockquote><code>
     * public static final EXTRA_XXX = SomeSubClass.class.getName() + ".XXX";
     * public static final int MSG_YYY = WebViewFragment.MSG_FIRST_USER + 0; // OK
     * public static final int MSG_ZZZ = WebViewFragment.MSG_FIRST_USER + 1; // OK
     * </code></blockquote>
     */
    public static final int MSG_FIRST_USER = 100;
    //
    public static final int MSG_COMMAND_URI_CLICKED = MSG_FIRST_USER - 1;
    //
    public static final String SCHEME_MAILTO = "mailto";
    public static final String SCHEME_TEL = "tel";
    //
    private static final String METHOD_ON_RESUME = "onResume";
    private static final String METHOD_ON_PAUSE = "onPause";
    //
    private static final String CLASSNAME = WebViewFragment.class.getName();
    //
    public static final String EXTRA_TARGET = CLASSNAME + ".TARGET";
    public static final String EXTRA_COMMAND_URIS = CLASSNAME + ".COMMAND_URIS";
    public static final String EXTRA_COMMAND_URI = CLASSNAME + ".COMMAND_URI";
    //
    private WebView mWebView;
    private ProgressBar mProgressBar;
    //
    private Method mOnResumeMethod;
    private Method mOnPauseMethod;

    /**
     * Sets the target to display.
     *
     * @param target the given target
     * @param <T>    the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T setTarget(final @NonNull Uri target) {
        getArguments().putParcelable(EXTRA_TARGET, target);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Sets the target to display, which would be a Url or an HTML code.
     *
     * @param target the given target, a Url or whatever
     * @param <T>    the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T setTarget(final @NonNull CharSequence target) {
        getArguments().putCharSequence(EXTRA_TARGET, target);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Command Uris.
     *
     * @param commandUris the given command Uris, if {@code null}, clears {@link #EXTRA_COMMAND_URIS}.
     * @param <T>         the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T setCommandUris(final @Nullable Collection<Uri> commandUris) {
        // A null list is still stored under the key, so containsKey stays true afterwards; the
        // click check later copes with that through its own null test.
        ArrayList<Uri> tmp;
        if (commandUris == null) {
            tmp = null;
        } else if (commandUris instanceof ArrayList) {
            // An ArrayList is stored as given, not copied, so later changes made by the caller to
            // the same list show up in the arguments.
            tmp = (ArrayList<Uri>) commandUris;
        } else {
            tmp = new ArrayList<Uri>();
            tmp.addAll(commandUris);
        }
        getArguments().putParcelableArrayList(EXTRA_COMMAND_URIS, tmp);
        //noinspection unchecked
        return (T) this;
    }

    /**
     * Command Uris.
     *
     * @param commandUris the given command Uris, if {@code null}, clears {@link #EXTRA_COMMAND_URIS}.
     * @param <T>         the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T setCommandUris(final @Nullable Uri... commandUris) {
        // Null stays null so the call below clears the command Uris; an empty array instead stores
        // an empty list.
        ArrayList<Uri> tmp = null;
        if (commandUris != null) {
            tmp = new ArrayList<Uri>();
        }
        if (commandUris != null) {
            Collections.addAll(tmp, commandUris);
        }

        return setCommandUris(tmp);
    }

    /**
     * Adds command Uris. If you haven't set command uris before, here it sets the command Uris. If you call {@link
     * #setCommandUris(Collection)}, the command Uris you added will be gone.
     *
     * @param commandUris the given command Uris
     * @param <T>         the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T addCommandUris(final @Nullable Collection<Uri> commandUris) {
        if (commandUris != null) {
            // The stored list is appended to and then stored again, so repeated calls add up; a
            // list passed earlier to setCommandUris is changed along with it.
            ArrayList<Uri> tmp = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
            if (tmp == null)
                tmp = new ArrayList<Uri>();
            tmp.addAll(commandUris);

            return setCommandUris(tmp);
        }

        //noinspection unchecked
        return (T) this;
    }

    /**
     * Adds command Uris. If you haven't set command uris before, here it sets the command Uris. If you call {@link
     * #setCommandUris(Uri...)}, the command Uris you added will be gone.
     *
     * @param commandUris the given command Uris
     * @param <T>         the sub class type
     * @return this fragment
     */
    public <T extends WebViewFragment> T addCommandUris(final @Nullable Uri... commandUris) {
        if (commandUris != null) {
            // The varargs are wrapped in a list so the merge with any stored Uris happens in the
            // Collection overload.
            ArrayList<Uri> tmp = new ArrayList<Uri>();
            Collections.addAll(tmp, commandUris);

            return addCommandUris(tmp);
        }

        //noinspection unchecked
        return (T) this;
    }

    @Nullable
    @Override
    public View onCreateView(final @NonNull LayoutInflater inflater,
                             final @Nullable ViewGroup container,
                             final @Nullable Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fad7_f5f48ccd__fragment__web_view, container, false);

        mWebView = (WebView) result.findViewById(R.id.fad7_f5f48ccd__web);
        mProgressBar = (ProgressBar) result.findViewById(R.id.fad7_f5f48ccd__progress_bar);

        /* Set view clients */
        mWebView.setWebChromeClient(new WebChromeClientEx());
        mWebView.setWebViewClient(new WebViewClientEx());

        /* Assign whatever default values */
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        /* progress bar */
        LayerDrawable progressBarDrawable = new LayerDrawable(new Drawable[]{
                new ColorDrawable(Color.TRANSPARENT)         // background
                , new ClipDrawable(new ColorDrawable(Color.TRANSPARENT), Gravity.START, ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL)    // secondary progress
                , new ClipDrawable(new ColorDrawable(getProgressBarProgressColor()), Gravity.START, ClipDrawable.HORIZONTAL | ClipDrawable.VERTICAL)}     // progress
        );
        // These ids let ProgressBar find each layer; without them the layers are not treated as
        // background, secondary progress and progress.
        progressBarDrawable.setId(0, android.R.id.background);
        progressBarDrawable.setId(1, android.R.id.secondaryProgress);
        progressBarDrawable.setId(2, android.R.id.progress);

        mProgressBar.setProgressDrawable(progressBarDrawable);

        return result;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The target must have been set through one of the setTarget overloads before this runs; a
        // missing or other type ends in the exception below.
        Object target = getArguments().get(EXTRA_TARGET);
        if (target instanceof Uri) {
            mWebView.loadUrl(target.toString());
        } else if (target instanceof CharSequence) {
            String tmp = target.toString();
            if (tmp.matches("^https?://.+$")) {
                /* In case of protocol "http", "https", load it as Url. */
                mWebView.loadUrl(tmp);
            } else {
                /* Otherwise, load as HTML */
                mWebView.loadDataWithBaseURL(null, tmp, "text/html", Charset.defaultCharset().toString(), null);
            }
        } else
            throw new IllegalArgumentException("Unknown target type: " + (target == null ? null : target.getClass()));
    }

    @Override
    public void onPause() {
        super.onPause();

        // On Honeycomb and later, WebView.onPause is called directly. Below that, it is looked up
        // once by reflection and cached, and any failure is only printed so the fragment keeps
        // pausing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onPause();
        } else {
            try {
                if (mOnPauseMethod == null) {
                    mOnPauseMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_PAUSE);
                }
                if (mOnPauseMethod != null)
                    mOnPauseMethod.invoke(mWebView);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // This mirrors onPause: a direct call on Honeycomb and later, and a cached reflective call
        // below that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            mWebView.onResume();
        } else {
            try {
                if (mOnResumeMethod == null) {
                    mOnResumeMethod = findEmptyArgumentsMethodAndMakeItAccessible(WebView.class, METHOD_ON_RESUME);
                }
                if (mOnResumeMethod != null)
                    mOnResumeMethod.invoke(mWebView);
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    /* METHODS */

    @Nullable
    private static Method findEmptyArgumentsMethodAndMakeItAccessible(final @NonNull Class<?> cls,
                                                                      final @NonNull String methodName)
    {
        // Returns null instead of throwing when the method cannot be found or made accessible, so
        // callers simply skip the call.
        try {
            Method method = null;
            // Before Gingerbread, the public methods are scanned for one with this name and no
            // parameters; later versions look it up directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
                Method[] methods = cls.getMethods();
                for (Method m : methods) {
                    if (methodName.equals(m.getName()) && m.getParameterTypes().length == 0) {
                        method = m;
                        break;
                    }
                }
            } else {
                method = cls.getMethod(methodName);
            }
            if (method != null)
                method.setAccessible(true);
            return method;
        } catch (Throwable error) {
            error.printStackTrace();
            return null;
        }
    }

    /**
     * Gets WebView instance. But you should avoid calling this method, do extension rather than that!
     *
     * @return WebView instance
     */
    @Nullable
    protected WebView getWebView() {
        return mWebView;
    }

    /**
     * Gets ProgressBar instance. Extension class can make the system create a customized progress bar then use it this
     * way.
     *
     * @return ProgressBar instance
     */
    @Nullable
    protected ProgressBar getProgressBar() {
        return mProgressBar;
    }

    /**
     * Gets the color to set for progress of {@link #getProgressBar()}.
     *
     * @return the color
     */
    protected int getProgressBarProgressColor() {
        // resolveAttribute gives the resource id of the attribute, not the color, and 0 when it
        // does not resolve; 0 is mapped to a transparent progress color.
        int colorId = ResourceUtils.resolveAttribute(getContext(), R.attr.colorAccent);
        // Resources.getColor with a theme argument exists only from M; older versions use the
        // single-argument form.
        return colorId == 0
                ? Color.TRANSPARENT
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? getResources().getColor(colorId, getContext().getTheme())
                : getResources().getColor(colorId);
    }

    /* SUB CLASSES */

    public class WebViewClientEx extends WebViewClient
    {

        final String CLASSNAME = WebViewClientEx.class.getName();

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            /* First, check if the url is one of command uris */
            if (getArguments().containsKey(EXTRA_COMMAND_URIS)) {
                // The url is parsed before matching, so a command Uri matches only when it equals
                // the parsed form of the clicked url.
                ArrayList<Uri> commandUris = getArguments().getParcelableArrayList(EXTRA_COMMAND_URIS);
                Uri tmpUri = Uri.parse(url);
                if (commandUris != null && commandUris.contains(tmpUri)) {
                    /* So yes, it is, send the item back and return */
                    Message message = Message.obtain(null, MSG_COMMAND_URI_CLICKED);
                    message.getData().putParcelable(EXTRA_COMMAND_URI, tmpUri);
                    sendMessageToMessageHandler(message);
                    // Returning true keeps the WebView from loading a command Uri itself.
                    return true;
                }
            }

            /* Now do deep level.
             * NOTE: order is important. */
            return handleEmailUris(url)
                    || handlePhoneNumberUris(url)
                    || handleNormalUrls(url);
        }

        protected boolean handleEmailUris(final @Nullable String url) {
            // The scheme check ignores case, but the recipient is still cut at the fixed length of
            // "mailto:".
            if (TextUtils.isEmpty(url) || !url.toLowerCase().startsWith(SCHEME_MAILTO + ":"))
                return false;

            Uri uri = Uri.parse(url);
            if (!uri.isOpaque() || url.length() <= SCHEME_MAILTO.length() + 1)
                return false;

            new Intents.EmailBuilder().addRecipients(url.substring(SCHEME_MAILTO.length() + 1, url.length())).start(getContext());
            return true;
        }

        protected boolean handleNormalUrls(final @Nullable String url) {

            // The match ignores case, and because of the (?s) flag ".+" also matches line breaks.
            if (TextUtils.isEmpty(url) || !url.matches("(?si)^(https?|ftp|smb)://.+$"))
                return false;

            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
            }
            // Returns true even when no activity handled the Intent, so the WebView still does not
            // load the url.
            return true;
        }

        protected boolean handlePhoneNumberUris(final @Nullable String url) {

            // Unlike the mailto check, this match is case sensitive, so "TEL:" falls through to
            // the later handlers.
            if (TextUtils.isEmpty(url) || !url.startsWith(SCHEME_TEL + ":"))
                return false;

            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException error) {
                error.printStackTrace();
            }
            return true;
        }

    }

    public class WebChromeClientEx extends WebChromeClient
    {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The WebView reports progress from 0 to 100, which matches the default maximum of
            // ProgressBar.
            mProgressBar.setProgress(newProgress);
        }
    }

}
