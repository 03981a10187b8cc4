package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import android.support.v7.widget.Toolbar;

import bratania.android.fad7.R;

/**
 * Contains utility methods for theme.
 */
public final class Themes {

    private Themes() { /* No instantiation! */ }

    /**
     * Applies AppCompat action bar theme on the specified toolbar.
     *
     * @param context the context.
     * @param toolbar the toolbar.
     * @return the specified toolbar, applied theme.
     */
    public static Toolbar applyActionBarTheme(Context context,
                                              Toolbar toolbar)
    {
        // Reads the ActionBar style from the current theme, so the toolbar looks like the theme's
        // action bar.
        TypedArray ta = context.obtainStyledAttributes(null, R.styleable.ActionBar,
                                                       R.attr.actionBarStyle, 0);
        // The TypedArray must be recycled even if a setter throws, hence the finally block.
        try {
            int value;

            value = ta.getResourceId(R.styleable.ActionBar_background,
                                     0);
            // A resource ID of 0 means the theme does not set the attribute, so the toolbar keeps
            // its own value.
            if (value != 0)
                toolbar.setBackgroundResource(value);

            value = ta.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
            if (value != 0)
                toolbar.setTitleTextAppearance(context, value);

            value = ta.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
            if (value != 0)
                toolbar.setSubtitleTextAppearance(context, value);

            value = ta.getResourceId(R.styleable.ActionBar_popupTheme, 0);
            if (value != 0)
                toolbar.setPopupTheme(value);

        } finally {
            ta.recycle();
        }

        return toolbar;
    }//applyActionBarTheme()

    /**
     * Inflates a root for your toolbar in case you use {@link LayoutInflater} but need {@link
     * Toolbar}.<br><br>
     * The most important feature of this method is applying your toolbar's theme, so you don't have
     * to call {@link #applyActionBarTheme(Context, Toolbar)}.
     *
     * @param context the context.
     * @param rootId the root, can be any layout, which contains your toolbar.
     * @param toolbarId ID of your toolbar.
     * @param applyTheme flag to apply action bar theme to your toolbar.
     * @return an array with the root at index 0 and your toolbar at index 1.
     */
    public static View[] inflateToolbar(Context context,
                                        int rootId,
                                        int toolbarId,
                                        boolean applyTheme)
    {
        final View[] result = new View[2];

        if (applyTheme) {

            // Looks up actionBarTheme in the context's current theme.
            TypedArray ta = context.obtainStyledAttributes(null, R.styleable.AppCompatTheme,
                                                           R.attr.theme, 0);
            try {

                int resId = ta.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                // The wrapped context is used both for inflation and for applyActionBarTheme
                // below. That way the toolbar's views and the ActionBar style resolve against the
                // action bar theme. If the theme sets no action bar theme, the original context is
                // kept.
                if (resId != 0)
                    context = new ContextThemeWrapper(context, resId);

            } finally {
                ta.recycle();
            }
        }//if (applyTheme)

        // Inflated without a parent, so the root's own layout params are not applied until the
        // caller attaches it.
        final View root = LayoutInflater.from(context).inflate(rootId, null);
        final Toolbar toolbar = (Toolbar) root.findViewById(toolbarId);

        // Throws instead of returning a null toolbar. getResourceName itself throws if toolbarId
        // is not a valid resource.
        if (toolbar == null)
            throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout",
                                                             context.getResources().getResourceName(toolbarId)));

        if (applyTheme)
            applyActionBarTheme(context, toolbar);

        result[0] = root;
        result[1] = toolbar;
        return result;
    }//inflateToolbar()

}//class Themes
