/*
 * Builds a preference screen from R.xml.preferences, fills in summaries (the package's version
 * name and the current cache and app-directory sizes) and attaches a click listener to each
 * actionable preference. Cache and directory clicks trim storage through ThemeApp, show a Snackbar
 * and recompute their summary. Theme and icon-visibility clicks open single-choice Fad7 dialogs
 * tagged with a task id. When a dialog reports back, the Messenger handler switches on that id,
 * writes the new setting and in some cases relaunches the activity's task. The changelog click
 * builds a MaterialDialog holding a WebView and an icon grid.
 */
package com.pririrex.piptec.fragment;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.LicenseActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.ThemeApp;
import com.pririrex.piptec.dialog.AsyncTaskIconsNew;
import com.pririrex.piptec.util.Strings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Settings screen for cache and app-directory cleanup, app version, changelog, theme and
 * launcher-icon visibility. Choice dialogs are Fad7 tasks whose results come back through the
 * Messenger returned by getMessenger().
 */
public class SettingsFrag extends PreferenceFragment implements MessengerProvider<Fad7> {
    public static final String FRAG_TAG = "settings";

    /**
     * Task ids given to each Fad7 dialog and read back in the handler through getTaskId(). The
     * handler chooses its action by these alone, so the values must stay distinct.
     */
    private static final int TASK_ID__UPDATE_APP_ICON_VISIBILLITY = 0;
    private static final int TASK_ID__CHANGE_THEME = 1;

    /**
     * Assigned by key lookup in onCreate. The listeners and update methods dereference them
     * without null checks, so each key must exist in R.xml.preferences.
     */
    private Preference mPrefClearCache;
    private Preference mPrefAppVersion;
    private Preference mPrefClearAppDir;
    private Preference mPrefHideAppIcon;
    private Preference mPrefChangelog;
    private Preference mPrefChangeTheme;

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment. Each
     * message carries the Fad7 task in obj and the pressed button in what.
     */
    private final Messenger mFad7MessageHandler = new Messenger(new Handler() {
        @SuppressWarnings("deprecation")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // The cast assumes every message delivered here was sent with its task as obj.
            Fad7 fad7 = (Fad7) msg.obj;

            switch (fad7.getTaskId()) {
                case TASK_ID__UPDATE_APP_ICON_VISIBILLITY:
                    switch (msg.what) {
                        case DialogInterface.BUTTON_NEUTRAL:
                            // Index 0 is "show" and 1 is "hide", matching the items array built in
                            // the icon listener. Choice 0 enables the LicenseActivity component
                            // and any other index disables it. DONT_KILL_APP keeps the running
                            // process alive across the change.
                            int choice = fad7.getArguments().getInt(Fad7.EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, 0);
                            boolean enable = choice == 0;
                            getActivity().getPackageManager().setComponentEnabledSetting(
                                    new ComponentName(getActivity(), LicenseActivity.class),
                                    enable ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                            : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                                    PackageManager.DONT_KILL_APP);

                            // Only the disabling path relaunches the task from this activity's
                            // component and finishes the current activity.
                            if (!enable) {
                                startActivity(Intent.makeRestartActivityTask(getActivity().getComponentName()));
                                getActivity().finish();
                            }

                            break;

                        default:
                            break;
                    }

                    break;

                case TASK_ID__CHANGE_THEME: {
                    // Only indices 0 and 1 map to a theme value. Any other index leaves value at
                    // -1, so nothing is stored. Example: choice 1 with stored theme 0 stores 1 and
                    // relaunches the task.
                    int choice = fad7.getArguments().getInt(Fad7.EXTRA_SINGLE_CHOICE_ITEMS_CHECKED_ITEM, 0);
                    int value = -1;
                    switch (choice) {
                        case 0:
                            value = 0;
                            break;

                        case 1:
                            value = 1;
                            break;

                        default:
                            break;
                    }
                    if (value >= 0) {
                        // Picking the theme already stored does nothing, so there is no restart.
                        if (value != CommonSettings.getAppTheme(getActivity())) {
                            CommonSettings.setAppTheme(getActivity(), value);
                            startActivity(Intent.makeRestartActivityTask(getActivity().getComponentName()));
                            getActivity().finish();
                        }
                    }
                }

                default:
                    break;
            }// switch
        }// handleMessage()
    });

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be inflated before the findPreference calls below, or those lookups
        // find nothing.
        addPreferencesFromResource(R.xml.preferences);

        mPrefClearCache = findPreference(getString(R.string.pkey__general__clear_cache));
        mPrefClearAppDir = findPreference(getString(R.string.pkey__general__clear_app_dir));
        mPrefAppVersion = findPreference(getString(R.string.pkey__app_info__version));
        mPrefHideAppIcon = findPreference(getString(R.string.pkey__app_options__hide_app_icon));
        mPrefChangelog = findPreference(getString(R.string.pkey__app_info__changelog));
        mPrefChangeTheme = findPreference(getString(R.string.pkey__app_options__theme));

        // When the feature flag is false, the theme preference is removed from its category.
        // mPrefChangeTheme still holds the object, so attaching its listener below still works.
        if (!getResources().getBoolean(R.bool.support__feature__changing_themes)) {
            PreferenceCategory pc = (PreferenceCategory) findPreference(getString(R.string.pkey__app_options));
            pc.removePreference(mPrefChangeTheme);
        }

        // The version summary is read from the app's own package info. On NameNotFoundException
        // the summary keeps whatever the XML set.
        try {
            mPrefAppVersion.setSummary(getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Each summary is filled before its listener is attached, so the first display shows the
        // current size.
        updatePreferenceClearCache();
        mPrefClearCache.setOnPreferenceClickListener(mPrefClearCacheOnPreferenceClickListener);

        updatePreferenceClearAppDir();
        mPrefClearAppDir.setOnPreferenceClickListener(mPrefClearAppDirOnPreferenceClickListener);

        mPrefChangeTheme.setOnPreferenceClickListener(mPrefChangeThemeOnPreferenceClickListener);

        mPrefChangelog.setOnPreferenceClickListener(mPrefChangelogOnPreferenceClickListener);

        mPrefHideAppIcon.setOnPreferenceClickListener(mPrefHideAppIconOnPreferenceClickListener);
    }// onCreate()

    @Nullable
    @Override
    public Messenger getMessenger(@NonNull Fad7 task) {
        // The same Messenger serves every task; the handler tells tasks apart by their task id.
        return mFad7MessageHandler;
    }

    ///////////////////////////////////////////////////////////////////////
    /** Sets-up data for {@link #mPrefClearAppDir}. */
    private void updatePreferenceClearAppDir() {
        // Produces "<description> (<size>)", with the size formatted by Strings.sizeToStr from
        // ThemeApp's directory total.
        mPrefClearAppDir.setSummary(String.format("%s (%s)",
                getString(R.string.desc__clear_app_dir),
                Strings.sizeToStr(ThemeApp.getDirectorySize())));
    }// updatePreferenceClearAppDir()

    ///////////////////////////////////////////////////////////////////////
    /** Clears app files. */
    private final Preference.OnPreferenceClickListener mPrefClearAppDirOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The summary is recomputed after the trim, so it shows the size left over rather than
            // the size before clearing.
            ThemeApp.trimDirectory();
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.text__app_directory_cleared, Snackbar.LENGTH_LONG).show();
            updatePreferenceClearAppDir();

            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////
    /** Sets-up data for {@link #mPrefClearCache}. */
    private void updatePreferenceClearCache() {
        mPrefClearCache.setSummary(String.format("%s (%s)",
                getString(R.string.desc__clear_cache),
                Strings.sizeToStr(ThemeApp.getCacheSize())));
    }// updatePreferenceClearCache()

    ///////////////////////////////////////////////////////////////////////
    private final Preference.OnPreferenceClickListener mPrefClearCacheOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Same order as the directory listener: trim, notify, then refresh the summary from
            // the new cache size.
            ThemeApp.trimCache(getActivity());
            Snackbar.make(getActivity().findViewById(android.R.id.content),
                    R.string.text__cache_cleared, Snackbar.LENGTH_LONG).show();
            updatePreferenceClearCache();

            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////
    /** This is for Hide App Icon. */
    private final Preference.OnPreferenceClickListener mPrefHideAppIconOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // States DEFAULT and ENABLED both preselect index 0 ("show"). Any other state, such as
            // DISABLED, preselects 1 ("hide").
            int state = getActivity().getPackageManager().getComponentEnabledSetting(new ComponentName(getActivity(), LicenseActivity.class));
            String[] items = new String[]{getString(R.string.show), getString(R.string.hide)};
            new Fad7(SettingsFrag.this, TASK_ID__UPDATE_APP_ICON_VISIBILLITY)
                    .setSingleChoiceItems(items,
                            state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                                    && state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                                    ? 1 : 0, null)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(((FragmentActivity) getActivity()).getSupportFragmentManager());

            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////
    /** This is for Pick Theme. */
    private final Preference.OnPreferenceClickListener mPrefChangeThemeOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Stored theme 0 preselects index 0, and any other stored value preselects 1. This
            // matches the two values the handler maps back.
            int choice = CommonSettings.getAppTheme(getActivity()) == 0 ? 0 : 1;
            new Fad7(SettingsFrag.this, TASK_ID__CHANGE_THEME)
                    .setSingleChoiceItems(R.array.app_theme_options, choice, null)
                    .setPositiveButton(android.R.string.ok)
                    .setNegativeButton(android.R.string.cancel)
                    .show(((FragmentActivity) getActivity()).getSupportFragmentManager());

            return true;
        }
    };

    ///////////////////////////////////////////////////////////////////////
    /** This is for Changelog. */
    private final Preference.OnPreferenceClickListener mPrefChangelogOnPreferenceClickListener = new Preference.OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Theme 0 selects the light dialog theme and the light changelog asset. Every other
            // value selects the dark ones.
            int theme = CommonSettings.getAppTheme(getActivity());
            ///Material Dialogs
            Theme current;
            if(theme == 0){
                current = Theme.LIGHT;
            } else {
                current = Theme.DARK;
            }
            MaterialDialog dialog = new MaterialDialog.Builder(getActivity())
                    .title(R.string.changelog)
                    .customView(R.layout.dialog_changelog, false)
                    .positiveText(getResources().getString(R.string.close))
                    .theme(current)
                    .build();
            View view = dialog.getCustomView();
            WebView webView = (WebView) view.findViewById(R.id.webview);
            webView.getSettings();
            // The WebView background is made transparent, so the dialog's themed background shows
            // behind the HTML.
            webView.setBackgroundColor(getResources().getColor(R.color.transparent));

            if (theme == 0) {
                webView.loadUrl("file:///android_asset/changelog_light.html");
            } else {
                webView.loadUrl("file:///android_asset/changelog_dark.html");
            }

            // A link tapped in the changelog is handed to an ACTION_VIEW intent. Returning true
            // keeps the WebView from loading that link itself.
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if (url != null) {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                        return true;
                    }

                    return false;
                }// shouldOverrideUrlLoading()
            });///setWebViewClient()

            // The column count comes from an integer resource. The grid and the dialog are passed
            // to AsyncTaskIconsNew, and the activity is supplied through updateActivity before
            // execute().
            GridView gridView = (GridView) view.findViewById(R.id.icon_grid);
            gridView.setNumColumns(getResources().getInteger(R.integer.column_count_icon_dialog));
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            final AsyncTaskIconsNew aTask = new AsyncTaskIconsNew(gridView, dialog);
            aTask.updateActivity(getActivity());
            aTask.execute();

            // The dialog is shown right after execute(), while the task is still running
            // asynchronously.
            dialog.show();
            return true;
        }
    };
}// SettingsFrag
