package bratania.android.res.intents;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * It's recommended that you use this class, not {@link Intent} or
 * {@link IntentBuilder}, if you want to start an {@link Activity}.<br>
 * <br>
 * Since {@link #start()} uses {@link Context#startActivity(Intent)}, you
 * must apply {@link Intent#FLAG_ACTIVITY_NEW_TASK} if you are not within
 * {@link Activity}'s context. And you should use {@link #makeNewTask()} or
 * {@link #makeRestartTask()} instead: <br>
 * <br>
 * <code><pre>new ActivityBuilder(context, MyAwesomeActivity.class).makeRestartTask().start()</pre></code>
 */
public class ActivityBuilder extends IntentBuilder {

    private static final String CLASSNAME = ActivityBuilder.class.getName();

    /** Extra: Activity's title. */
    public static final String EXTRA_TITLE       = CLASSNAME + ".TITLE";        //$NON-NLS-1$
    /** Extra: Activity's theme. */
    public static final String EXTRA_THEME       = CLASSNAME + ".THEME";        //$NON-NLS-1$
    /** Extra: Activity's styles. */
    public static final String EXTRA_STYLES      = CLASSNAME + ".STYLES";       //$NON-NLS-1$
    /** Extra: List of Activity's attribute-styles. */
    public static final String EXTRA_ATTR_STYLES = CLASSNAME + ".ATTR_STYLES";  //$NON-NLS-1$

    /**
     * Constructs an {@code ActivityBuilder} object using context and the intent
     * to build from.
     */
    public ActivityBuilder(Context context, Intent intent) {
        super(context, intent);
    }//ActivityBuilder()

    /**
     * Constructs an {@code ActivityBuilder} object using context and target activity
     * class.
     */
    public ActivityBuilder(Context context, Class<? extends Activity> cls) {
        this(context, new Intent(context, cls));
    }//ActivityBuilder()

    /**
     * Adds values to the extra EXTRA_ATTR_STYLES.
     * 
     * @param attrStyles
     *            the styles
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T addAttrStyles(int... attrStyles) {
        // The list read back from the intent is appended to and stored again; a missing or emptied
        // extra starts from a new list, and adding nothing to an absent list leaves the extra
        // removed.
        ArrayList<Integer> cloned = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (cloned == null) cloned = new ArrayList<Integer>();
        for (int style: attrStyles)
            cloned.add(style);
        // Storing goes through setAttrStyles so an empty result removes the extra instead of
        // putting an empty list.
        return (T) setAttrStyles(cloned);
    }//addAttrStyles()

    /**
     * Adds values to the extra {@link #EXTRA_STYLES}.
     * 
     * @param styles
     *            the styles
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T addStyles(int... styles) {
        // Same pattern as addAttrStyles, on EXTRA_STYLES; values are appended in argument order
        // and duplicates are kept.
        ArrayList<Integer> cloned = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (cloned == null) cloned = new ArrayList<Integer>();
        for (int style: styles)
            cloned.add(style);
        return (T) setStyles(cloned);
    }//addStyles()

    /**
     * Builds an activity {@link PendingIntent} for the current {@link Intent}.
     */
    public PendingIntent buildPendingIntent(int requestCode, int flags) {
        // Passing null options makes the API 16+ path call getActivity with no options bundle.
        return buildPendingIntent(requestCode, flags, null);
    }//buildPendingIntent()

    /**
     * Builds an activity {@link PendingIntent} for the current {@link Intent}
     * with the given options.
     */
    public PendingIntent buildPendingIntent(int requestCode, int flags, Bundle options) {
        // The auto-built "res" Uri, when enabled, is applied to the intent itself, so it stays on
        // the intent after this call.
        return buildActivityPendingIntent(requestCode, flags, options);
    }//buildPendingIntent()

    /**
     * Inserts values to the extra {@link #EXTRA_ATTR_STYLES} before the index.
     *
     * @param index the index
     * @param attrStyles attribute styles
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T insertAttrStyles(
            int index,
            int... attrStyles) {
        // Each value goes in at the next index, so the inserted run keeps its order: inserting 7,
        // 8 at index 1 into [1, 2] gives [1, 7, 8, 2].
        ArrayList<Integer> cloned = getIntent().getIntegerArrayListExtra(EXTRA_ATTR_STYLES);
        if (cloned == null) cloned = new ArrayList<Integer>();
        // An index below 0 or above the current size throws IndexOutOfBoundsException from
        // ArrayList.add; on an absent extra only index 0 is valid.
        for (int style: attrStyles)
            cloned.add(index++, style);
        return (T) setAttrStyles(cloned);
    }//insertAttrStyles()

    /**
     * Inserts values to the extra {@link #EXTRA_STYLES} before the index.
     *
     * @param index the index
     * @param styles the styles
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T insertStyles(int index, int... styles) {
        // Same insertion rules as insertAttrStyles, applied to EXTRA_STYLES.
        ArrayList<Integer> cloned = getIntent().getIntegerArrayListExtra(EXTRA_STYLES);
        if (cloned == null) cloned = new ArrayList<Integer>();
        for (int style: styles)
            cloned.add(index++, style);
        return (T) setStyles(cloned);
    }//insertStyles()

    /**
     * Makes {@code ActivityBuilder} object a launcher.
     * 
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T makeLauncher() {
        // The launcher category is added to any existing categories, not put in their place, and
        // the action is overwritten.
        return (T) setAction(Intent.ACTION_MAIN)
                .addCategories(Intent.CATEGORY_LAUNCHER);
    }//makeLauncher()

    /**
     * Makes builder creating the starting activity always the 1st activity in new task.
     *
     * @return this {@code ActivityBuilder} object to use in method-chaining
     * @see Intent#FLAG_ACTIVITY_NEW_TASK
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T makeNewTask() {
        // Flags are OR-ed into the current ones, so earlier flags stay set.
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }//makeNewTask()

    /**
     * This is more special than {@link #makeNewTask()}, not only kill all the activities in the
     * stack but also start the new activity as the 1st activity.
     *
     * @return this {@code ActivityBuilder} object to use in method-chaining
     * @see Intent#FLAG_ACTIVITY_NEW_TASK
     * @see Intent#FLAG_ACTIVITY_CLEAR_TOP
     * @see Intent#FLAG_ACTIVITY_CLEAR_TASK
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T makeRestartTask() {
        // CLEAR_TASK only takes effect together with NEW_TASK, so the three flags are added as one
        // value.
        return (T) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }//makeRestartTask()

    /**
     * Sets Activity's style-attributes.
     * 
     * @param attrStyles
     *            the styles. If an item is 0, the corresponding style attribute will be
     *            ignored. If this param is {@code null} or size is 0, this method
     *            will remove the previous style-attributes.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setAttrStyles(ArrayList<Integer> attrStyles) {
        // A null or empty list removes the extra, so readers never see an empty list under this
        // key.
        if (attrStyles == null || attrStyles.size() < 1)
            getIntent().removeExtra(EXTRA_ATTR_STYLES);
        else
            getIntent().putIntegerArrayListExtra(EXTRA_ATTR_STYLES, attrStyles);
        return (T) this;
    }//setAttrStyles()

    /**
     * Sets Activity's style-attributes.
     * 
     * @param attrStyles
     *            the styles. If an item is 0, the corresponding style attribute will be
     *            ignored. If this param is {@code null} or size is 0, this method
     *            will remove the previous style-attributes.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setAttrStyles(Collection<Integer> attrStyles) {
        // An ArrayList is stored as given, not copied, so later changes by the caller can show up
        // in the intent; other collections are copied, and null or empty become null so the extra
        // is removed.
        return (T) setAttrStyles(attrStyles instanceof ArrayList ? (ArrayList<Integer>) attrStyles
                :
                attrStyles == null || attrStyles.size() < 1 ? null : new ArrayList<Integer>(attrStyles));
    }//setAttrStyles()

    /**
     * Sets Activity's style-attributes.
     *
     * @param attrStyles
     *            the styles. If an item is 0, the corresponding style attribute will be
     *            ignored. If this param is {@code null} or size is 0, this method
     *            will remove the previous style-attributes.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    public <T extends ActivityBuilder> T setAttrStyles(int... attrStyles) {
        ArrayList<Integer> _attrStyles = null;
        // Null or zero-length varargs leave the list null, which clears the extra.
        if (attrStyles != null && attrStyles.length > 0) {
            _attrStyles = new ArrayList<Integer>();
            for (int style: attrStyles)
                _attrStyles.add(style);
        }//if

        return setAttrStyles(_attrStyles);
    }//setAttrStyles()

    /**
     * Sets Activity's styles.
     *
     * @param styles
     *            the styles. If an item is 0, the corresponding style will be ignored.
     *            If this param is {@code null} or size is 0, this method will remove
     *            the previous styles.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setStyles(ArrayList<Integer> styles) {
        // Same null-or-empty removal rule as setAttrStyles.
        if (styles == null || styles.size() < 1)
            getIntent().removeExtra(EXTRA_STYLES);
        else
            getIntent().putIntegerArrayListExtra(EXTRA_STYLES, styles);
        return (T) this;
    }//setStyles()

    /**
     * Sets Activity's styles.
     * 
     * @param styles
     *            the styles. If an item is 0, the corresponding style will be ignored.
     *            If this param is {@code null} or size is 0, this method will remove
     *            the previous styles.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setStyles(Collection<Integer> styles) {
        // As with setAttrStyles(Collection): ArrayList is passed through uncopied, other non-empty
        // collections are copied.
        return (T) setStyles(styles instanceof ArrayList ? (ArrayList<Integer>) styles
                :
                styles == null || styles.size() < 1 ? null : new ArrayList<Integer>(styles));
    }//setStyles()

    /**
     * Sets Activity's styles.
     *
     * @param stylesArray
     *            the styles. If an item is 0, the corresponding style will be ignored.
     *            If this param is {@code null} or size is 0, this method will remove
     *            the previous styles.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    public <T extends ActivityBuilder> T setStyles(int... stylesArray) {
        ArrayList<Integer> _styles = null;
        // Calling setStyles() with no arguments removes the styles extra.
        if (stylesArray != null && stylesArray.length > 0) {
            _styles = new ArrayList<Integer>();
            for (int style: stylesArray)
                _styles.add(style);
        }//if

        return setStyles(_styles);
    }//setStyles()

    /**
     * Sets Activity's theme.
     * 
     * @param theme
     *            the theme. If value is 0, theme will be removed.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setTheme(int theme) {
        // Zero is treated as "no resource", so it removes the extra rather than storing 0.
        if (theme == 0)
            getIntent().removeExtra(EXTRA_THEME);
        else
            getIntent().putExtra(EXTRA_THEME, theme);
        return (T) this;
    }//setTheme()

    /**
     * Sets Activity's title.
     * 
     * @param title
     *            the title. If this param is 0, title will be removed.
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setTitle(int title) {
        // Zero removes the title; the CharSequence overload below stores the same key with a
        // different value type.
        if (title == 0)
            getIntent().removeExtra(EXTRA_TITLE);
        else
            getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }//setTitle()

    /**
     * Sets Activity's title.
     * 
     * @param title
     *            the title
     * @return this {@code ActivityBuilder} object to use in method-chaining
     */
    @SuppressWarnings("unchecked")
    public <T extends ActivityBuilder> T setTitle(CharSequence title) {
        // A null title is stored as a null value, not removed, so the key stays present.
        getIntent().putExtra(EXTRA_TITLE, title);
        return (T) this;
    }//setTitle()

    /**
     * Starts activity with builder's context.
     * 
     * @see IntentBuilder#startActivity()
     */
    public void start() {
        startActivity();
    }//start()

    /**
     * Starts activity with specified context and activity feature.
     * This method call {@link #build()}. The options are only used on API 16+.
     *
     * @see Activity#startActivityForResult(Intent, int, Bundle)
     * @see #build()
     */
    public void startForResult(final Activity context, final int requestCode,
            final Bundle options) {

        // The three-argument startActivityForResult exists only from API 16, so older platforms
        // drop the options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            context.startActivityForResult(build(), requestCode, options);
        else
            context.startActivityForResult(build(), requestCode);
    }//startForResult()

    /**
     * Starts activity with specified context and activity feature.
     * This method call {@link #build()}.
     * 
     * @see Activity#startActivityForResult(Intent, int)
     * @see #build()
     */
    public void startForResult(final Activity context, final int requestCode) {
        startForResult(context, requestCode, null);
    }//startForResult()

    /**
     * Starts activity with specified context and activity feature.
     * This method call {@link #build()}.
     * 
     * @see Fragment#startActivityForResult(Intent, int)
     * @see #build()
     */
    public void startForResult(final Fragment context, final int requestCode) {
        // This uses android.app.Fragment, not the support library Fragment.
        context.startActivityForResult(build(), requestCode);
    }//startForResult()

    /**
     * Starts activity with specified context and activity feature.
     * This method call {@link #build()}.
     *
     * @see Fragment#startActivityForResult(Intent, int, Bundle)
     * @see #build()
     */
    public void startForResult(final Fragment context, final int requestCode,
            final Bundle options) {

        // Options are passed through to Fragment.startActivityForResult with no API level check.
        context.startActivityForResult(
                build(),
                requestCode,
                options);
    }//startForResult()

}//ActivityBuilder
