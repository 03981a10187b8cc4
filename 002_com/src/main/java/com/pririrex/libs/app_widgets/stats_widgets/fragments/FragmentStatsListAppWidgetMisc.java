package com.pririrex.libs.app_widgets.stats_widgets.fragments;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.pririrex.libs.app_widgets.stats_widgets.R;
import com.pririrex.libs.app_widgets.stats_widgets.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.utils.CommonRes;
import com.pririrex.libs.commons.utils.Spinners;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import java.util.List;

/**
 * Misc page of the stats list widget settings; values are only persisted when
 * saveAppWidgetSettings is called by the host.
 */
public class FragmentStatsListAppWidgetMisc extends BaseFragmentAppWidgetSettings implements
        MessengerProvider<Fad7> {

    private static final String CLASSNAME = FragmentStatsListAppWidgetMisc.class.getName();

    private static final int MSG_SET_APP_WIDGET_TITLE = 0;

    private View mViewGroupThemes;
    private Spinner mSpinnerThemes;
    private TextView mTextTitle;

    private CompoundButton mButtonShowDate;
    private Spinner mSpinnerDateFormats;

    private CompoundButton mButtonShowTime;
    private Spinner mSpinnerTimeFormats;

    private CompoundButton mButtonStatisticsCalls, mButtonStatisticsMessages;

    public FragmentStatsListAppWidgetMisc() {
        super();
    }

    /**
     * Stores the widget id and update flag in the arguments, where the base class getters read
     * them.
     */
    public static final FragmentStatsListAppWidgetMisc newInstance(int appWidgetId, boolean updateExistingAppWidget) {
        final FragmentStatsListAppWidgetMisc retVal = new FragmentStatsListAppWidgetMisc();
        retVal.getArguments().putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        retVal.getArguments().putBoolean(BaseActivityAppWidgetSettings.EXTRA_UPDATE_EXISTING_APP_WIDGET, updateExistingAppWidget);
        return retVal;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View _rootView = inflater.inflate(
                R.layout.nw__stats_widgets__fragment_stats_list_app_widget_misc, container, false);

        mViewGroupThemes = _rootView.findViewById(R.id.nw__stats_widgets__view_group__themes);
        mSpinnerThemes = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_themes);
        mTextTitle = (TextView) _rootView.findViewById(R.id.nw__stats_widgets__text_title);

        mButtonShowDate = (CompoundButton) _rootView.findViewById(R.id.nw__stats_widgets__switch_date);
        mSpinnerDateFormats = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_date_formats);

        mButtonShowTime = (CompoundButton) _rootView.findViewById(R.id.nw__stats_widgets__switch_time);
        mSpinnerTimeFormats = (Spinner) _rootView.findViewById(R.id.nw__stats_widgets__spinner_time_formats);

        mButtonStatisticsCalls = (CompoundButton) _rootView
                .findViewById(R.id.nw__stats_widgets__switch_statistics_calls);
        mButtonStatisticsMessages = (CompoundButton) _rootView
                .findViewById(R.id.nw__stats_widgets__switch_statistics_messages);

        return _rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final int sAppWidgetId = getAppWidgetId();
        final List<LibSettings.AppWidgets.Theme> sThemes = LibSettings.AppWidgets.getThemes(getContext());
        final String sTitle = LibSettings.StatsListAppWidgets.i.getTitle(getActivity(), sAppWidgetId);

        if (sThemes.size() > 1) {
            final CharSequence[] sThemeNames = new CharSequence[sThemes.size()];
            for (int i = 0; i < sThemes.size(); ++i)
                sThemeNames[i] = sThemes.get(i).colorScheme.getTitle(getContext());
            mSpinnerThemes.setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sThemeNames));
            int sThemeIndex = LibSettings.StatsListAppWidgets.i.getThemeIndex(getContext(), sAppWidgetId);
            if (sThemeIndex < 0 || sThemeIndex >= sThemes.size())
                sThemeIndex = 0;
            mSpinnerThemes.setSelection(sThemeIndex);
            // The listener is attached after setSelection, and it applies the chosen theme to the
            // app shortcuts adapter as a live preview.
            mSpinnerThemes.setOnItemSelectedListener(mSpinnerThemesOnItemSelectedListener);
            mViewGroupThemes.setVisibility(View.VISIBLE);
        }
        // Don't care if there is only 1 theme.
        else
            mViewGroupThemes.setVisibility(View.GONE);

        // The title is read before the theme branch but shown here; it also becomes the prefill of
        // the title editor.
        mTextTitle.setText(sTitle);
        mButtonShowDate.setChecked(LibSettings.StatsAppWidgets.i.isDateShown(getActivity(), sAppWidgetId));
        CharSequence[] sDateFormatDescriptions = new CharSequence[CommonRes.DateFormat.values().length];
        for (int i = 0; i < sDateFormatDescriptions.length; ++i)
            sDateFormatDescriptions[i] = CommonRes.DateFormat.values()[i].getSample();
        mSpinnerDateFormats
                .setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sDateFormatDescriptions));
        mSpinnerDateFormats.setSelection(LibSettings.StatsAppWidgets.i.getDateFormat(getActivity()).ordinal());

        mButtonShowTime.setChecked(LibSettings.StatsAppWidgets.i.isTimeShown(getActivity(), sAppWidgetId));
        CharSequence[] sTimeFormatDescriptions = new CharSequence[CommonRes.TimeFormat.values().length];
        for (int i = 0; i < sTimeFormatDescriptions.length; ++i)
            sTimeFormatDescriptions[i] = CommonRes.TimeFormat.values()[i].getSample();
        mSpinnerTimeFormats
                .setAdapter(Spinners.newSimpleArrayAdapter(getContext(), sTimeFormatDescriptions));
        mSpinnerTimeFormats.setSelection(LibSettings.StatsAppWidgets.i.getTimeFormat(getActivity()).ordinal());

        mButtonStatisticsCalls.setChecked(LibSettings.StatsListAppWidgets.i.areCallStatisticsShown(getActivity(), sAppWidgetId));
        mButtonStatisticsMessages.setChecked(LibSettings.StatsListAppWidgets.i.areMessageStatisticsShown(getActivity(), sAppWidgetId));

        // Set these things last!
        for (View v : new View[]{mTextTitle})
            v.setOnClickListener(mButtonsOnClickListener);
    }

    // BEGIN: Options

    private final AdapterView.OnItemSelectedListener mSpinnerThemesOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // position indexes the theme list freshly loaded here, which is assumed to match the
            // list the spinner was built from.
            FragmentStatsListAppWidgetAppShortcuts.setAdapterTheme(getActivity(),
                    LibSettings.AppWidgets.getThemes(getContext()).get(position));
        }
    };

    // END: Options

    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.nw__stats_widgets__text_title) {
                final FragmentTextInput sFragment = FragmentTextInput.newInstance(FragmentStatsListAppWidgetMisc.this, mTextTitle.getText())
                        .setHint(R.string.nw__stats_widgets__title);
                // The positive button carries MSG_SET_APP_WIDGET_TITLE, which handleMessage
                // matches to apply the entered title.
                sFragment.setPositiveButton(android.R.string.ok, Message.obtain(null, MSG_SET_APP_WIDGET_TITLE));
                sFragment.show(getFragmentManager());
            }
        }
    };

    // BEGIN: Messenger

    private final Messenger mFad7Messenger = new Messenger(new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final Fad7 fad7 = (Fad7) msg.obj;
            if (fad7 instanceof FragmentTextInput) {
                switch (msg.what) {
                    case MSG_SET_APP_WIDGET_TITLE:
                        final CharSequence sTitle = fad7.getCharSequenceValue(0);
                        // An empty entry shows the default title string instead of a blank title.
                        if (TextUtils.isEmpty(sTitle))
                            mTextTitle.setText(R.string.nw__stats_widgets__text__stats__AA);
                        else
                            mTextTitle.setText(sTitle);
                        break;
                }
            }
        }
    });

    @Override
    public Messenger getMessenger(Fad7 fad7) {
        return mFad7Messenger;
    }

    // END: Messenger

    @Override
    public void saveAppWidgetSettings() {
        super.saveAppWidgetSettings();

        final int sAppWidgetId = getAppWidgetId();
        // INVALID_POSITION when the theme chooser was hidden, leaving the stored theme as it was.
        final int sThemeIndex = mSpinnerThemes.getSelectedItemPosition();
        if (sThemeIndex != AdapterView.INVALID_POSITION)
            LibSettings.StatsListAppWidgets.i.setThemeIndex(getActivity(), sAppWidgetId, sThemeIndex);
        // The text shown is saved as the title, including the default text when the user cleared
        // the entry.
        LibSettings.StatsListAppWidgets.i.setTitle(getActivity(), sAppWidgetId, mTextTitle.getText());

        LibSettings.StatsAppWidgets.i.setDateShown(getActivity(), sAppWidgetId, mButtonShowDate.isChecked());
        // Date and time formats are shared by all widgets, so changing them here affects other
        // widgets as well.
        LibSettings.StatsAppWidgets.i.setDateFormat(
                getActivity(),
                CommonRes.DateFormat.values()[mSpinnerDateFormats
                        .getSelectedItemPosition()]);
        LibSettings.StatsAppWidgets.i.setTimeShown(getActivity(), sAppWidgetId, mButtonShowTime.isChecked());
        LibSettings.StatsAppWidgets.i.setTimeFormat(
                getActivity(),
                CommonRes.TimeFormat.values()[mSpinnerTimeFormats
                        .getSelectedItemPosition()]);
        LibSettings.StatsListAppWidgets.i.setCallStatisticsShown(getActivity(), sAppWidgetId, mButtonStatisticsCalls.isChecked());
        LibSettings.StatsListAppWidgets.i.setMessageStatisticsShown(getActivity(), sAppWidgetId,
                mButtonStatisticsMessages.isChecked());
    }
}
