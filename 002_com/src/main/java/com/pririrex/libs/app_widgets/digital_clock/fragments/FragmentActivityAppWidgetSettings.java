/*
 * Lets the user edit one clock widget's settings and, on OK, stores them and asks the provider to
 * redraw it. onCreateView finds the views; onViewCreated picks the normal or alternate theme list,
 * binds the stored theme and loads the stored values into the controls. The colour dialogs and the
 * app picker answer through the Messenger, whose handler copies the result into a field and
 * refreshes the texts. mThemes and mBoundThemeIndex are shared by every helper, so bindTheme must
 * have run before showColorsAndAppShortcut, saveSettings or a click reads
 * mThemes[mBoundThemeIndex].
 */
package com.pririrex.libs.app_widgets.digital_clock.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.digital_clock.R;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider;
import com.pririrex.libs.app_widgets.digital_clock.receivers.DigitalClockAppWidgetProvider__Alt;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.AppWidgets.Theme;
import com.pririrex.libs.app_widgets.digital_clock.utils.LibSettings.DigitalClockAppWidgets;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.BaseAppWidgetSettingsFragment;
import com.pririrex.libs.commons.fragments.ColorPickerDialog;
import com.pririrex.libs.commons.fragments.FragmentActivityPicker;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Settings of one clock widget: theme, fonts, formats, colours, background, date, settings button
 * and the app a tap opens. OK saves them and redraws the widget; Cancel keeps the stored ones.
 */
public class FragmentActivityAppWidgetSettings extends BaseAppWidgetSettingsFragment implements
        MessengerProvider<Fad7> {

    /**
     * Task ids tag each dialog, so handleMessage can tell which answer arrived; they must stay
     * distinct.
     */
    private static final int TASK_TEXT_COLOR = 1, TASK_BACKGROUND_COLOR = 2, TASK_APP_SHORTCUT = 3;

    private Theme[] mThemes;
    /**
     * -1 until bindTheme first runs. The theme listener compares the reported position with it, so
     * the selection already bound (for example the initial one) is not bound a second time.
     */
    private int mBoundThemeIndex = -1;

    /**
     * These are rebuilt by bindTheme, since fonts, formats and backgrounds belong to the theme;
     * saveSettings reads their selected positions.
     */
    private Spinner mSpinnerThemes, mSpinnerTimeFonts, mSpinnerAmPmFonts, mSpinnerDateFonts,
            mSpinnerTimeFormats, mSpinnerDateFormats, mSpinnerBackgrounds;
    /**
     * These are loaded once in onViewCreated and saved as they stand on OK.
     */
    private CompoundButton mCheckShowDate, mCheckHighlightDay, mCheckShowButtonSettings;
    /**
     * Either this group is shown (the theme has background drawables) or mTextBackgroundColor is;
     * bindTheme never shows both.
     */
    private View mViewGroupBackgrounds;
    private TextView mTextBackgroundColor, mTextTextColor, mTextAppShortcut;

    /** 0: the theme's colour. */
    private int mTextColor;
    /** {@code null} until one is picked: the stored colour, or the theme's, stays. */
    private Integer mBackgroundColor;
    /**
     * null stands for the date-settings entry: showColorsAndAppShortcut labels it so, and the date
     * settings button resets to it.
     */
    private ComponentName mAppShortcut;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.nw__digital_clock_app_widget__fragment__settings, container, false);
        mSpinnerThemes = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_themes);
        mSpinnerTimeFonts = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_time_fonts);
        mSpinnerAmPmFonts = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_am_pm_fonts);
        mSpinnerDateFonts = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_date_fonts);
        mSpinnerTimeFormats = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_time_formats);
        mSpinnerDateFormats = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_date_formats);
        mSpinnerBackgrounds = (Spinner) v.findViewById(R.id.nw__digital_clock_app_widget__spinner_backgrounds);
        mCheckShowDate = (CompoundButton) v.findViewById(R.id.nw__digital_clock_app_widget__checkbox_show_date);
        mCheckHighlightDay = (CompoundButton) v.findViewById(R.id.nw__digital_clock_app_widget__checkbox_highlight_day);
        mCheckShowButtonSettings = (CompoundButton) v.findViewById(R.id.nw__digital_clock_app_widget__checkbox_show_button_settings);
        mViewGroupBackgrounds = v.findViewById(R.id.nw__digital_clock_app_widget__view_group__backgrounds);
        mTextBackgroundColor = (TextView) v.findViewById(R.id.nw__digital_clock_app_widget__text__background_color);
        mTextTextColor = (TextView) v.findViewById(R.id.nw__digital_clock_app_widget__text__text_color);
        mTextAppShortcut = (TextView) v.findViewById(R.id.nw__digital_clock_app_widget__text__app_shortcut);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final int appWidgetId = getAppWidgetId();
        // The alternate widgets use the alternate themes; they are told by their provider class.
        final Class<?> providerClass = AppWidgetUtils.getAppWidgetClassById(getContext(),
                DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
        // If the id matches none of the provider classes, providerClass is null and the normal
        // themes are used.
        mThemes = LibSettings.AppWidgets.getThemes(getContext(), providerClass != null
                && DigitalClockAppWidgetProvider__Alt.class.isAssignableFrom(providerClass));
        final CharSequence[] themeNames = new CharSequence[mThemes.length];
        for (int i = 0; i < mThemes.length; i++)
            themeNames[i] = mThemes[i].colorScheme.getTitle(getContext());
        // A stored index outside the list falls back to 0 inside setItems.
        setItems(mSpinnerThemes, themeNames, DigitalClockAppWidgets.i.getThemeIndex(getContext(), appWidgetId));
        // This binds before the listener exists, which sets mBoundThemeIndex. The listener's first
        // callback then reports the same position and is ignored.
        bindTheme(mSpinnerThemes.getSelectedItemPosition());
        mSpinnerThemes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position != mBoundThemeIndex)
                    bindTheme(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // The stored checkbox states are loaded once, on top of whatever the layout set.
        mCheckShowDate.setChecked(DigitalClockAppWidgets.i.isDateShown(getContext(), appWidgetId));
        mCheckHighlightDay.setChecked(DigitalClockAppWidgets.i.isHighlightDay(getContext(), appWidgetId));
        mCheckShowButtonSettings.setChecked(DigitalClockAppWidgets.i.isButtonSettingsShown(getContext(), appWidgetId));
        mTextColor = DigitalClockAppWidgets.i.getTextColor(getContext(), appWidgetId);
        mAppShortcut = DigitalClockAppWidgets.i.getAppShortcut(getContext(), appWidgetId);
        // bindTheme already ran showColorsAndAppShortcut while mTextColor was 0 and mAppShortcut
        // was null. This second call shows the stored colour and app.
        showColorsAndAppShortcut();

        // One listener serves all six views and dispatches on the view id.
        for (int id : new int[]{R.id.nw__digital_clock_app_widget__text__background_color,
                R.id.nw__digital_clock_app_widget__text__text_color,
                R.id.nw__digital_clock_app_widget__text__app_shortcut,
                R.id.nw__digital_clock_app_widget__button_date_settings,
                R.id.nw__digital_clock_app_widget__button_cancel,
                R.id.nw__digital_clock_app_widget__button_ok})
            view.findViewById(id).setOnClickListener(mOnClickListener);
    }

    /**
     * Fills the lists that the theme holds (fonts, formats, backgrounds) with the stored choices.
     */
    private void bindTheme(int themeIndex) {
        // This is set first, because showColorsAndAppShortcut at the end reads
        // mThemes[mBoundThemeIndex].
        mBoundThemeIndex = themeIndex;
        final Theme theme = mThemes[themeIndex];
        final int appWidgetId = getAppWidgetId();
        // Each switch of theme re-reads the stored indices, so picks made under the previous theme
        // are dropped. Font indices are stored per widget; the format indices below are read
        // without a widget id, so they are shared by all widgets.
        setItems(mSpinnerTimeFonts, theme.fonts, DigitalClockAppWidgets.i.getFontIndex(getContext(), appWidgetId));
        setItems(mSpinnerAmPmFonts, theme.fonts, DigitalClockAppWidgets.i.getAmpmFontIndex(getContext(), appWidgetId));
        setItems(mSpinnerDateFonts, theme.fonts, DigitalClockAppWidgets.i.getDateFontIndex(getContext(), appWidgetId));
        setItems(mSpinnerTimeFormats, samples(theme.timeFormats), DigitalClockAppWidgets.i.getTimeFormatIndex(getContext()));
        setItems(mSpinnerDateFormats, samples(theme.dateFormats), DigitalClockAppWidgets.i.getDateFormatIndex(getContext()));
        // A theme has either backgrounds to choose from or a background colour.
        if (theme.backgroundDrawableResIds != null) {
            // The spinner shows the display names. The drawable ids only decide whether the group
            // appears.
            final CharSequence[] names = new CharSequence[theme.backgroundDisplayNameResIds.length];
            for (int i = 0; i < names.length; i++)
                names[i] = getText(theme.backgroundDisplayNameResIds[i]);
            setItems(mSpinnerBackgrounds, names, DigitalClockAppWidgets.i.getBackgroundIndex(getContext(), appWidgetId));
        }
        // The two visibilities are opposite, so exactly one background control is visible.
        mViewGroupBackgrounds.setVisibility(theme.backgroundDrawableResIds != null ? View.VISIBLE : View.GONE);
        mTextBackgroundColor.setVisibility(theme.backgroundDrawableResIds == null ? View.VISIBLE : View.GONE);
        // The refresh is needed because the fallback text and background colours come from the
        // newly bound theme.
        showColorsAndAppShortcut();
    }

    /**
     * Out-of-range selections become 0. For example, a stored 5 with three items selects 0, and -1
     * selects 0.
     */
    private <T> void setItems(Spinner spinner, T[] items, int selection) {
        spinner.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), items));
        spinner.setSelection(selection >= 0 && selection < items.length ? selection : 0);
    }

    /**
     * Each format is shown as its sample text, in the same order, so a position maps straight back
     * to the format index.
     */
    private static String[] samples(LibSettings.DateFormat[] formats) {
        final String[] result = new String[formats.length];
        for (int i = 0; i < formats.length; i++)
            result[i] = formats[i].getSample();
        return result;
    }

    private void showColorsAndAppShortcut() {
        final Theme theme = mThemes[mBoundThemeIndex];
        // %08X prints the ARGB int as eight hex digits, e.g. 0xFFFF0000 gives #FFFF0000. A 0 in
        // mTextColor shows the theme's colour instead.
        mTextTextColor.setText(String.format("%s: #%08X", getString(R.string.nw__digital_clock_app_widget__text__text_color),
                mTextColor != 0 ? mTextColor : theme.colorScheme.color));
        // An unpicked background shows the stored colour, with the theme's colour as the default
        // passed in.
        mTextBackgroundColor.setText(String.format("%s: #%08X", getString(R.string.nw__digital_clock_app_widget__text__background_color),
                mBackgroundColor != null ? mBackgroundColor
                        : DigitalClockAppWidgets.i.getBackgroundColor(getContext(), getAppWidgetId(), theme.backgroundColor)));
        // With no shortcut, the label reads as the date settings entry.
        CharSequence app = getText(R.string.nw__digital_clock_app_widget__text__date_settings);
        if (mAppShortcut != null) {
            final PackageManager pm = getContext().getPackageManager();
            try {
                // A component that is no longer installed throws NameNotFoundException. It is then
                // shown by its short flattened name.
                app = pm.getActivityInfo(mAppShortcut, 0).loadLabel(pm);
            } catch (PackageManager.NameNotFoundException e) {
                app = mAppShortcut.flattenToShortString();
            }
        }
        mTextAppShortcut.setText(getString(R.string.nw__digital_clock_app_widget__text__app_shortcut) + ": " + app);
    }

    /**
     * Registering this fragment as messenger provider makes the dialog report back to mMessenger,
     * tagged with taskId.
     */
    private void pickColor(int taskId, int initialColor) {
        final ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.addMessengerProviders(this);
        dialog.setTaskId(taskId);
        dialog.setPositiveButton(android.R.string.ok);
        dialog.setNegativeButton(android.R.string.cancel);
        dialog.setInitialColor(initialColor);
        dialog.show(getFragmentManager());
    }

    /**
     * Only OK calls this, so Cancel leaves every stored value as it was.
     */
    private void saveSettings(int appWidgetId) {
        DigitalClockAppWidgets.i.setThemeIndex(getContext(), appWidgetId, mSpinnerThemes.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setFontIndex(getContext(), appWidgetId, mSpinnerTimeFonts.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setAmpmFontIndex(getContext(), appWidgetId, mSpinnerAmPmFonts.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setDateFontIndex(getContext(), appWidgetId, mSpinnerDateFonts.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setTimeFormatIndex(getContext(), mSpinnerTimeFormats.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setDateFormatIndex(getContext(), mSpinnerDateFormats.getSelectedItemPosition());
        DigitalClockAppWidgets.i.setDateShown(getContext(), appWidgetId, mCheckShowDate.isChecked());
        DigitalClockAppWidgets.i.setHighlightDay(getContext(), appWidgetId, mCheckHighlightDay.isChecked());
        DigitalClockAppWidgets.i.setButtonSettingsShown(getContext(), appWidgetId, mCheckShowButtonSettings.isChecked());
        DigitalClockAppWidgets.i.setTextColor(getContext(), appWidgetId, mTextColor);
        // A theme with drawables stores the chosen background index. Otherwise the colour is
        // written only if one was picked, so the stored colour stays.
        if (mThemes[mBoundThemeIndex].backgroundDrawableResIds != null)
            DigitalClockAppWidgets.i.setBackgroundIndex(getContext(), appWidgetId, mSpinnerBackgrounds.getSelectedItemPosition());
        else if (mBackgroundColor != null)
            DigitalClockAppWidgets.i.setBackgroundColor(getContext(), appWidgetId, mBackgroundColor);
        DigitalClockAppWidgets.i.setAppShortcut(getContext(), appWidgetId, mAppShortcut);
    }

    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int appWidgetId = getAppWidgetId();
            final int id = v.getId();
            if (id == R.id.nw__digital_clock_app_widget__text__text_color) {
                // The dialog starts from the same colour the text shows: the picked one, or the
                // theme's when mTextColor is 0.
                pickColor(TASK_TEXT_COLOR, mTextColor != 0 ? mTextColor : mThemes[mBoundThemeIndex].colorScheme.color);
            } else if (id == R.id.nw__digital_clock_app_widget__text__background_color) {
                pickColor(TASK_BACKGROUND_COLOR, mBackgroundColor != null ? mBackgroundColor
                        : DigitalClockAppWidgets.i.getBackgroundColor(getContext(), appWidgetId,
                        mThemes[mBoundThemeIndex].backgroundColor));
            } else if (id == R.id.nw__digital_clock_app_widget__text__app_shortcut) {
                // The picker's answer comes back through mMessenger with TASK_APP_SHORTCUT.
                new FragmentActivityPicker(FragmentActivityAppWidgetSettings.this, TASK_APP_SHORTCUT)
                        .show(getFragmentManager());
            } else if (id == R.id.nw__digital_clock_app_widget__button_date_settings) {
                // This only resets the field and the label; it is stored only when OK saves.
                mAppShortcut = null;
                showColorsAndAppShortcut();
            } else if (id == R.id.nw__digital_clock_app_widget__button_cancel) {
                // RESULT_CANCELED tells the widget host that configuration was abandoned.
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
            } else if (id == R.id.nw__digital_clock_app_widget__button_ok) {
                // Saving must come before the update, or the provider would redraw with the old
                // settings.
                saveSettings(appWidgetId);
                // The widget's provider redraws it with the saved settings.
                AppWidgetUtils.updateAppWidget(getContext(),
                        DigitalClockAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetId);
                // The host expects RESULT_OK with EXTRA_APPWIDGET_ID to accept the configured
                // widget.
                getActivity().setResult(Activity.RESULT_OK,
                        new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                getActivity().finish();
            }
        }
    };

    // BEGIN: Messenger

    private final Messenger mMessenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Every message here comes from a Fad7 dialog, so obj is cast without a check.
            final Fad7 fad7 = (Fad7) msg.obj;
            switch (fad7.getTaskId()) {
                case TASK_TEXT_COLOR:
                    // Only an OK answer changes the colour; a cancelled dialog leaves the field
                    // unchanged.
                    if (msg.what == Fad7.MSG_OK)
                        mTextColor = fad7.getIntValue(ColorPickerDialog.ID_COLOR);
                    break;
                case TASK_BACKGROUND_COLOR:
                    if (msg.what == Fad7.MSG_OK)
                        mBackgroundColor = fad7.getIntValue(ColorPickerDialog.ID_COLOR);
                    break;
                case TASK_APP_SHORTCUT:
                    // The picker uses its own MSG_OK constant rather than Fad7.MSG_OK.
                    if (msg.what == FragmentActivityPicker.MSG_OK)
                        mAppShortcut = fad7.getArguments().getParcelable(FragmentActivityPicker.EXTRA_ACTIVITY_COMPONENT_NAME);
                    break;
            }
            // The texts are refreshed after every message, including cancels, which simply redraw
            // the same values.
            showColorsAndAppShortcut();
        }
    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        // One Messenger serves all dialogs; the task id inside each Fad7 tells their answers
        // apart.
        return mMessenger;
    }

    // END: Messenger
}
