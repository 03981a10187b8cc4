package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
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

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.Constants;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import java.util.List;

public class FragmentActivityStatsBoxAppWidgetSettings extends BaseFragmentAppWidgetSettings implements
        MessengerProvider<Fad7> {

    private View mViewGroupThemes;
    private Spinner mSpinnerThemes;

    private CompoundButton mButtonShowDate;
    private Spinner mSpinnerDateFormats;

    private CompoundButton mButtonShowTime;
    private Spinner mSpinnerTimeFormats;

    private CompoundButton mButtonStatisticsCalls, mButtonStatisticsMessages, mButtonStatisticsBattery;
    private TextView mTextBatteryText;

    private int mOrgDateFormatIndex;
    private int mOrgTimeFormatIndex;

    public FragmentActivityStatsBoxAppWidgetSettings() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View _rootView = inflater.inflate(
                R.layout.nw__stats_widgets__fragment_activity_stats_box_app_widget_settings, container, false);

        mViewGroupThemes = _rootView.findViewById(R.id.nw__stats_widgets__view_group__themes);
        mSpinnerThemes = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_themes);

        mButtonShowDate = (CompoundButton) _rootView.findViewById(R.id.nw__stats_widgets__switch_date);
        mSpinnerDateFormats = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_date_formats);

        mButtonShowTime = (CompoundButton) _rootView.findViewById(R.id.nw__stats_widgets__switch_time);
        mSpinnerTimeFormats = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_time_formats);

        mButtonStatisticsCalls = (CompoundButton) _rootView
                .findViewById(R.id.nw__stats_widgets__switch_statistics_calls);
        mButtonStatisticsMessages = (CompoundButton) _rootView
                .findViewById(R.id.nw__stats_widgets__switch_statistics_messages);
        mButtonStatisticsBattery = (CompoundButton) _rootView
                .findViewById(R.id.nw__stats_widgets__switch_statistics_battery);
        mTextBatteryText = (TextView) _rootView.findViewById(R.id.nw__stats_widgets__text__battery_text);

        return _rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Every per-widget read below uses this id; date and time formats are read without it, so
        // they are shared by all widgets.
        final int sAppWidgetId = getAppWidgetId();
        final List<LibSettings.AppWidgets.Theme> sThemes = LibSettings.AppWidgets.getThemes(getContext());
        // With one theme or none the chooser is hidden and the theme spinner keeps no adapter, so
        // on OK its selection is INVALID_POSITION.
        if (sThemes.size() > 1) {
            final CharSequence[] sThemeNames = new CharSequence[sThemes.size()];
            for (int i = 0; i < sThemes.size(); ++i)
                sThemeNames[i] = sThemes.get(i).colorScheme.getTitle(getContext());
            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sThemeNames));
            int sThemeIndex = LibSettings.StatsBoxAppWidgets.i.getThemeIndex(getContext(), sAppWidgetId);
            // A stored index outside the current theme list, for example 3 when only 2 themes
            // exist, falls back to the first theme.
            if (sThemeIndex < 0 || sThemeIndex >= sThemes.size())
                sThemeIndex = 0;
            mSpinnerThemes.setSelection(sThemeIndex);
            mViewGroupThemes.setVisibility(View.VISIBLE);
        }
        // Don't care if there is only 1 theme.
        else
            mViewGroupThemes.setVisibility(View.GONE);

        mButtonShowDate.setChecked(LibSettings.StatsAppWidgets.i.isDateShown(getActivity(), sAppWidgetId));
        CharSequence[] sDateFormatDescriptions = new CharSequence[CommonRes.DateFormat.values().length];
        for (int i = 0; i < sDateFormatDescriptions.length; ++i)
            sDateFormatDescriptions[i] = CommonRes.DateFormat.values()[i].getSample();
        mSpinnerDateFormats
                .setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sDateFormatDescriptions));
        // The loaded format positions are kept so OK can tell whether the shared format changed;
        // spinner positions equal enum ordinals because the entries are built from values() in
        // order.
        mSpinnerDateFormats.setSelection((mOrgDateFormatIndex = LibSettings.StatsAppWidgets.i.getDateFormat(getActivity()).ordinal()));

        mButtonShowTime.setChecked(LibSettings.StatsAppWidgets.i.isTimeShown(getActivity(), sAppWidgetId));
        CharSequence[] sTimeFormatDescriptions = new CharSequence[CommonRes.TimeFormat.values().length];
        for (int i = 0; i < sTimeFormatDescriptions.length; ++i)
            sTimeFormatDescriptions[i] = CommonRes.TimeFormat.values()[i].getSample();
        mSpinnerTimeFormats
                .setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sTimeFormatDescriptions));
        mSpinnerTimeFormats.setSelection((mOrgTimeFormatIndex = LibSettings.StatsAppWidgets.i.getTimeFormat(getActivity()).ordinal()));

        mButtonStatisticsCalls.setChecked(LibSettings.StatsBoxAppWidgets.i.areCallStatisticsShown(getActivity(), sAppWidgetId));
        mButtonStatisticsMessages.setChecked(LibSettings.StatsBoxAppWidgets.i.areMessageStatisticsShown(getActivity(), sAppWidgetId));
        mButtonStatisticsBattery.setChecked(LibSettings.StatsBoxAppWidgets.i.areBatteryStatisticsShown(getActivity(), sAppWidgetId));
        mTextBatteryText.setText(LibSettings.StatsBoxAppWidgets.i.getBatteryText(getActivity()));

        // Set these things last!
        for (int i : new int[]{R.id.nw__stats_widgets__view_group__battery_text, R.id.nw__stats_widgets__button_cancel, R.id.nw__stats_widgets__button_ok})
            view.findViewById(i).setOnClickListener(mButtonsOnClickListener);
    }

    /**
     * Handles the battery text row, Cancel and OK; it is attached only after all fields are filled
     * in.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int sAppWidgetId = getAppWidgetId();

            if (v.getId() == R.id.nw__stats_widgets__view_group__battery_text) {
                // Opens a text input prefilled with the current battery text; the result comes
                // back through the messenger below.
                FragmentTextInput.newInstance(FragmentActivityStatsBoxAppWidgetSettings.this,
                        mTextBatteryText.getText()).setHint(R.string.nw__stats_widgets__text__battery_text).show(getFragmentManager());
            } else if (v.getId() == R.id.nw__stats_widgets__button_cancel) {
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();

            } else if (v.getId() == R.id.nw__stats_widgets__button_ok) {
                // INVALID_POSITION here means the theme chooser was hidden, so the stored theme
                // index is left untouched.
                final int sThemeIndex = mSpinnerThemes.getSelectedItemPosition();
                if (sThemeIndex != AdapterView.INVALID_POSITION)
                    LibSettings.StatsBoxAppWidgets.i.setThemeIndex(getActivity(), sAppWidgetId, sThemeIndex);

                LibSettings.StatsAppWidgets.i.setDateShown(getActivity(), sAppWidgetId, mButtonShowDate.isChecked());
                // The spinner position is used directly as an index into values(); this relies on
                // the adapter having been filled from values() in the same order.
                LibSettings.StatsAppWidgets.i.setDateFormat(
                        getActivity(),
                        CommonRes.DateFormat.values()[mSpinnerDateFormats
                                .getSelectedItemPosition()]);
                LibSettings.StatsAppWidgets.i.setTimeShown(getActivity(), sAppWidgetId, mButtonShowTime.isChecked());
                LibSettings.StatsAppWidgets.i.setTimeFormat(
                        getActivity(),
                        CommonRes.TimeFormat.values()[mSpinnerTimeFormats
                                .getSelectedItemPosition()]);
                LibSettings.StatsBoxAppWidgets.i.setCallStatisticsShown(getActivity(), sAppWidgetId, mButtonStatisticsCalls.isChecked());
                LibSettings.StatsBoxAppWidgets.i.setMessageStatisticsShown(getActivity(), sAppWidgetId,
                        mButtonStatisticsMessages.isChecked());
                LibSettings.StatsBoxAppWidgets.i.setBatteryStatisticsShown(getActivity(), sAppWidgetId,
                        mButtonStatisticsBattery.isChecked());
                LibSettings.StatsBoxAppWidgets.i.setBatteryText(getActivity(), mTextBatteryText.getText());

                // Date and time formats are global, so changing either one means every widget of
                // these provider classes must redraw; otherwise only this widget is updated.
                final int[] appWidgetIds;
                if (mOrgDateFormatIndex != mSpinnerDateFormats.getSelectedItemPosition()
                        || mOrgTimeFormatIndex != mSpinnerTimeFormats.getSelectedItemPosition())
                    appWidgetIds = AppWidgetUtils.getAppWidgetIdsAsArray(getContext(), Constants.APP_WIDGET_PROVIDER_CLASSES);
                else
                    appWidgetIds = new int[]{sAppWidgetId};
                AppWidgetUtils.updateAppWidgets(getActivity(), Constants.APP_WIDGET_PROVIDER_CLASSES, appWidgetIds);

                // The launcher expects RESULT_OK with the widget id for the widget to be kept;
                // cancelling returns RESULT_CANCELED instead.
                getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, sAppWidgetId));
                getActivity().finish();
            }
        }
    };


    // BEGIN: Messenger

    private final Messenger fad7Messenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // msg.obj carries the dialog that sent the message; other sender types are ignored.
            final Fad7 fad7 = (Fad7) msg.obj;
            if (fad7 instanceof FragmentTextInput) {
                switch (msg.what) {
                    // This fragment's text input sets no positive-button message here, so it
                    // reacts to what -3 and takes the first value as the new battery text.
                    case -3:
                        mTextBatteryText.setText(fad7.getCharSequenceValue(0));
                        break;
                }
            }
        }
    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return fad7Messenger;
    }

    // END: Messenger
}
