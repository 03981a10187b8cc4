package bratania.android.fad7.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import bratania.android.fad7.R;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;

/**
 * Utility classes for themes.
 */
public class Themes
{

    private Themes() {/* Category class */}

    /**
     * Inflates the layout which includes one of widgets {@code android.support.v7.widget.Toolbar}, then returns it if
     * all conditions are ok. This method may be useful for anything can use toolbar as {@code ActionBar}.
     * <p>
     * This method require an {@code Toolbar} must exist in the inflated layout {@code resLayout}, which is identified by
     * {@code resToolbarId}, otherwise an exception would be thrown.
     * </p>
     *
     * @param context         a context used to inflate.
     * @param resLayout       the layout containing {@code android.support.v7.widget.Toolbar}
     * @param resToolbarId    the ID of {@code android.support.v7.widget.Toolbar}
     * @param applyActionBarTheme if {@code true} and the given {@code context} contains an actionbar theme, this method
     *                            will apply that theme to the result toolbar.
     * @return a View array which contains two objects: the first one is resultant layout, and the second one is the
     * toolbar.
     * @throws IllegalArgumentException if no toolbar found with the specified {@code resToolbarId}.
     */
    @NonNull
    public static View[] inflateToolbar(@NonNull Context context
            , final @LayoutRes int resLayout
            , final @IdRes int resToolbarId
            , final boolean applyActionBarTheme)
    {
        View[] result = new View[2];

        if (applyActionBarTheme) {
            // The actionBarTheme entry is read from the context's theme, and a non-zero value
            // wraps the context so the inflation below uses that theme.
            TypedArray attrs = context.obtainStyledAttributes(null, R.styleable.AppCompatTheme, R.attr.theme, 0);
            try {
                int actionBarTheme = attrs.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                if (actionBarTheme != 0) {
                    context = new ContextThemeWrapper(context, actionBarTheme);
                }
            } finally {
                attrs.recycle();
            }
        }

        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // No parent is given, so layout params in the root of the layout are not applied; the
        // caller attaches the layout.
        View layout = layoutInflater.inflate(resLayout, null);
        // The cast fails with ClassCastException when the id belongs to a view that is not a
        // support Toolbar.
        Toolbar toolbar = (Toolbar) layout.findViewById(resToolbarId);
        if (toolbar == null)
            throw new IllegalArgumentException(String.format("Cannot find '%s' from your toolbar layout", context.getResources().getResourceName(resToolbarId)));

        if (applyActionBarTheme) {
            // Styles are read from the context that may have been wrapped above, so values set by
            // the action bar theme take effect.
            TypedArray attrs = context.obtainStyledAttributes(null, R.styleable.ActionBar, R.attr.actionBarStyle, 0);
            try {
                int background = attrs.getResourceId(R.styleable.ActionBar_background, 0);
                if (background != 0)
                    toolbar.setBackgroundResource(background);

                /* Text appearance */
                int actionBarTheme = attrs.getResourceId(R.styleable.AppCompatTheme_actionBarTheme, 0);
                int titleTextStyle = attrs.getResourceId(R.styleable.ActionBar_titleTextStyle, 0);
                if (titleTextStyle != 0)
                    toolbar.setTitleTextAppearance(context, titleTextStyle);

                int subtitleTextStyle = attrs.getResourceId(R.styleable.ActionBar_subtitleTextStyle, 0);
                if (subtitleTextStyle != 0)
                    toolbar.setSubtitleTextAppearance(context, subtitleTextStyle);

                int popupTheme = attrs.getResourceId(R.styleable.ActionBar_popupTheme, 0);
                if (popupTheme != 0)
                    toolbar.setPopupTheme(popupTheme);
            } finally {
                attrs.recycle();
            }
        }

        // The layout is always at index 0 and the toolbar at index 1; callers depend on this
        // order.
        result[0] = layout;
        result[1] = toolbar;

        return result;
    }

}
