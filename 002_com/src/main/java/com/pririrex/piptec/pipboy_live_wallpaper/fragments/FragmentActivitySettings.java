/*
 * Settings screen for the live wallpaper. onCreateView inflates the layout and caches its widgets;
 * onViewCreated then fills them from LibSettings.LiveWallpaper and only afterwards attaches shared
 * listeners. Each listener branches on the widget's resource id, writes the new value through a
 * LibSettings setter and calls LiveWallpaperService.updateWallpaper. Frame text is edited in a
 * FragmentTextInput dialog, and its result comes back as a Message to the Messenger this fragment
 * returns from getMessenger. Values are stored as booleans, enum constants, list indexes and
 * opacities in steps of ten percent.
 */
package com.pririrex.piptec.pipboy_live_wallpaper.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.pririrex.libs.commons.Themes;
import com.pririrex.libs.commons.fragments.FragmentTextInput;
import com.pririrex.libs.commons.utils.Spinners;
import com.pririrex.piptec.pipboy_live_wallpaper.R;
import com.pririrex.piptec.pipboy_live_wallpaper.services.LiveWallpaperService;
import com.pririrex.piptec.pipboy_live_wallpaper.utils.LibSettings;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

import java.util.List;

/**
 * Implements MessengerProvider so that the FragmentTextInput dialog it opens can send its result
 * back to mFad7Messenger.
 */
public class FragmentActivitySettings extends Fad7 implements MessengerProvider<Fad7> {

    /**
     * The widget fields are set only in onCreateView and stay null before it runs, yet every
     * listener below dereferences them.
     */
    private Switch mSwitchDrawClock;
    private Switch mSwitchDrawFrame;
    private Switch mSwitchDrawForegroundScanline;
    private Switch mSwitchBackgroundLines;
    private Spinner mSpinnerBackgroundThemes;
    private Spinner mSpinnerBackgroundLinesBlurs;
    private Spinner mSpinnerBackgroundLinesSizes;
    private Spinner mSpinnerForegroundScanlineSpeeds;
    private Spinner mSpinnerFrameVerticalPaddings;
    private Spinner mSpinnerFrameHorizontalPaddings;
    /**
     * Both seek bars count in tens of percent, so a progress of 3 stands for 30.
     */
    private SeekBar mSeekBarBackgroundLinesOpacity;
    private SeekBar mSeekBarScanlineOpacity;
    private TextView mTextFrameText;
    private TextView mTextBackgroundLinesOpacity;
    private TextView mTextScanlineOpacity;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this fragment, so
     * results are handled on that thread and may touch views directly.
     */
    private final Messenger mFad7Messenger = new Messenger(new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final Fad7 fragment = (Fad7) msg.obj;
            // Only a FragmentTextInput message whose what code is -3 is acted on; every other
            // message is dropped.
            if (fragment instanceof FragmentTextInput && msg.what == -3) {
                // Index 0 holds the text typed into the dialog; it is saved first, then shown in
                // the row and pushed to the wallpaper.
                final CharSequence frameText = fragment.getCharSequenceValue(0);
                LibSettings.LiveWallpaper.setFrameText(getActivity(), frameText);
                mTextFrameText.setText(frameText);
                LiveWallpaperService.updateWallpaper(getActivity());
            }
        }
    });

    /**
     * One listener is shared by all four switches; each switch maps to one boolean setting, chosen
     * by the view id.
     */
    private final CompoundButton.OnCheckedChangeListener mSwitchesOnCheckedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            final int id = buttonView.getId();
            if (id == R.id.pipboy_live_wallpaper__switch_draw_clock) {
                LibSettings.LiveWallpaper.setDrawClock(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_draw_frame) {
                LibSettings.LiveWallpaper.setDrawFrame(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline) {
                LibSettings.LiveWallpaper.setDrawForegroundScanline(getActivity(), isChecked);
            } else if (id == R.id.pipboy_live_wallpaper__switch_background_lines) {
                LibSettings.LiveWallpaper.setUsingBackgroundWithLines(getActivity(), isChecked);
            }

            // Runs after any checked change, even for an id none of the branches match.
            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };

    /**
     * Shared by all six spinners; the selected position is turned into a setting, and how depends
     * on which spinner fired.
     */
    private final AdapterView.OnItemSelectedListener mSpinnersOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            final int parentId = parent.getId();
            if (parentId == R.id.pipboy_live_wallpaper__spinner_background_themes) {
                // Theme positions index straight into getBackgrounds, which works because
                // onViewCreated builds the spinner titles in that same list order.
                final LibSettings.LiveWallpaper.Background background
                        = LibSettings.LiveWallpaper.getBackgrounds(getContext()).get(mSpinnerBackgroundThemes
                        .getSelectedItemPosition());
                LibSettings.LiveWallpaper.setBackground(getActivity(), background);
            } else if (parentId == R.id.pipboy_live_wallpaper__spinner_background_lines_blurs) {
                final LibSettings.LiveWallpaper.Background.BackgroundLinesBlur backgroundLinesBlur
                        = LibSettings.LiveWallpaper.Background.BackgroundLinesBlur.values()[position];
                LibSettings.LiveWallpaper.setBackgroundLinesBlur(getActivity(), backgroundLinesBlur);
            } else if (parentId == R.id.pipboy_live_wallpaper__spinner_background_lines_sizes) {
                final LibSettings.LiveWallpaper.Background.BackgroundLinesSize backgroundLinesSize
                        = LibSettings.LiveWallpaper.Background.BackgroundLinesSize.values()[position];
                LibSettings.LiveWallpaper.setBackgroundLinesSize(getActivity(), backgroundLinesSize);
            } else if (parentId == R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds) {
                // Scanline speed and both frame paddings are stored as raw positions, so their
                // meaning depends on the entry order of each spinner.
                LibSettings.LiveWallpaper.setForegroundScanlineSpeedIndex(getActivity(), position);
            } else if (parentId == R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings) {
                LibSettings.LiveWallpaper.setFrameVerticalPaddingIndex(getActivity(), position);
            } else if (parentId == R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings) {
                LibSettings.LiveWallpaper.setFrameHorizontalPaddingIndex(getActivity(), position);
            }

            LiveWallpaperService.updateWallpaper(getActivity());
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * While a bar is dragged only its label changes; the setting is written once, when the drag
     * ends.
     */
    private final SeekBar.OnSeekBarChangeListener mSeekBarsOnSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The label shows progress times ten, so a progress of 7 reads "70%".
            if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity)
                mTextBackgroundLinesOpacity.setText((progress * 10) + "%");
            else if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity)
                mTextScanlineOpacity.setText((progress * 10) + "%");
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Stores progress times ten, so a scanline progress of 4 is saved as 40, the same
            // number the label shows.
            if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity)
                LibSettings.LiveWallpaper.setBackgroundLinesOpacity(getActivity(), seekBar.getProgress() * 10);
            else if (seekBar.getId() == R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity)
                LibSettings.LiveWallpaper.setForegroundScanlineOpacity(getActivity(), seekBar.getProgress() * 10);
            // Runs on every drag release, whichever bar it came from.
            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };

    /**
     * Only the frame text row has a branch here; the edited text itself is saved later, when the
     * dialog's message reaches mFad7Messenger.
     */
    private final View.OnClickListener mButtonsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.pipboy_live_wallpaper__view_group_frame_text) {
                // Passes this fragment as the dialog's messenger provider and pre-fills it with
                // the stored frame text.
                FragmentTextInput
                        .newInstance(FragmentActivitySettings.this,
                                LibSettings.LiveWallpaper.getFrameText(getActivity()))
                        .setHint(R.string.pipboy_live_wallpaper__hint__frame_text)
                        .show(getFragmentManager());
            }

            // Runs as soon as the dialog opens, before any new text has been saved.
            LiveWallpaperService.updateWallpaper(getActivity());
        }
    };

    /**
     * Hands back the same Messenger whatever fragment is asking.
     */
    @Override
    public Messenger getMessenger(Fad7 fragment) {
        return mFad7Messenger;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot false, so the fragment framework adds it to the
        // container.
        View root = inflater.inflate(R.layout.pipboy_live_wallpaper__fragment_activity_settings, container, false);
        mSwitchDrawClock = (Switch) root.findViewById(R.id.pipboy_live_wallpaper__switch_draw_clock);
        mSwitchDrawFrame = (Switch) root.findViewById(R.id.pipboy_live_wallpaper__switch_draw_frame);
        mSwitchDrawForegroundScanline = (Switch) root.findViewById(R.id.pipboy_live_wallpaper__switch_draw_foreground_scanline);
        mSwitchBackgroundLines = (Switch) root.findViewById(R.id.pipboy_live_wallpaper__switch_background_lines);
        mSpinnerBackgroundThemes = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_background_themes);
        mSpinnerBackgroundLinesBlurs = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_blurs);
        mSpinnerBackgroundLinesSizes = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_background_lines_sizes);
        mSpinnerForegroundScanlineSpeeds = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_foreground_scanline_speeds);
        mSpinnerFrameVerticalPaddings = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_vertical_paddings);
        mSpinnerFrameHorizontalPaddings = (Spinner) root.findViewById(R.id.pipboy_live_wallpaper__spinner_frame_horizontal_paddings);
        mSeekBarBackgroundLinesOpacity = (SeekBar) root.findViewById(R.id.pipboy_live_wallpaper__seek_bar__background_lines_opacity);
        mSeekBarScanlineOpacity = (SeekBar) root.findViewById(R.id.pipboy_live_wallpaper__seek_bar__scanline_opacity);
        mTextFrameText = (TextView) root.findViewById(R.id.pipboy_live_wallpaper__text_frame_text);
        mTextBackgroundLinesOpacity = (TextView) root.findViewById(R.id.pipboy_live_wallpaper__text__background_lines_opacity);
        mTextScanlineOpacity = (TextView) root.findViewById(R.id.pipboy_live_wallpaper__text__scanline_opacity);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Settings are read through the view's context; the lines size and blur calls below pass
        // getActivity() instead.
        final Context context = view.getContext();

        // The switches are set before their listener is attached, so restoring them neither writes
        // settings back nor redraws the wallpaper.
        mSwitchDrawClock.setChecked(LibSettings.LiveWallpaper.isDrawClock(context));
        mSwitchDrawFrame.setChecked(LibSettings.LiveWallpaper.isDrawFrame(context));
        mSwitchDrawForegroundScanline.setChecked(LibSettings.LiveWallpaper.isDrawForegroundScanline(context));
        mSwitchBackgroundLines.setChecked(LibSettings.LiveWallpaper.isUsingBackgroundWithLines(context));
        for (Switch switchButton : new Switch[]{mSwitchDrawClock,
                mSwitchDrawFrame,
                mSwitchDrawForegroundScanline,
                mSwitchBackgroundLines}) {
            switchButton.setOnCheckedChangeListener(mSwitchesOnCheckedChangeListener);
        }

        // Titles are built in list order, so title i belongs to backgrounds.get(i), the index the
        // theme spinner's listener relies on.
        final List<LibSettings.LiveWallpaper.Background> backgrounds = LibSettings.LiveWallpaper.getBackgrounds(context);
        final CharSequence[] backgroundTitles = new CharSequence[backgrounds.size()];
        for (int i = 0; i < backgroundTitles.length; i++) {
            backgroundTitles[i] = getString(backgrounds.get(i).resTitle);
        }

        mSpinnerBackgroundThemes.setAdapter(Spinners.newSimpleArrayAdapter(context, backgroundTitles));
        // The stored background is located by its position in the list and selected there.
        mSpinnerBackgroundThemes.setSelection(backgrounds.indexOf(LibSettings.LiveWallpaper.getBackground(context)));
        // Size and blur are selected by enum ordinal, which mirrors values()[position] in the
        // spinner listener.
        mSpinnerBackgroundLinesSizes.setSelection(LibSettings.LiveWallpaper
                .getBackgroundLinesSize(getActivity())
                .ordinal());
        mSpinnerBackgroundLinesBlurs.setSelection(LibSettings.LiveWallpaper
                .getBackgroundLinesBlur(getActivity())
                .ordinal());
        mSpinnerForegroundScanlineSpeeds.setSelection(LibSettings.LiveWallpaper.getForegroundScanlineSpeedIndex(context));
        mSpinnerFrameVerticalPaddings.setSelection(LibSettings.LiveWallpaper.getFrameVerticalPaddingIndex(context));
        mSpinnerFrameHorizontalPaddings.setSelection(LibSettings.LiveWallpaper.getFrameHorizontalPaddingIndex(context));

        // The seek bar listener is attached before setProgress runs, so a restored value that
        // changes progress also updates its percentage label.
        for (SeekBar seekBar : new SeekBar[]{mSeekBarBackgroundLinesOpacity,
                mSeekBarScanlineOpacity}) {
            seekBar.setOnSeekBarChangeListener(mSeekBarsOnSeekBarChangeListener);
        }

        int value = LibSettings.LiveWallpaper.getForegroundScanlineOpacity(context);
        // The max is set before the progress, so the progress is clamped to the new range: a
        // stored scanline opacity of 80 gives 8, which is clamped to 5, i.e. 50%.
        mSeekBarScanlineOpacity.setMax(5);
        // Integer division drops the units digit, so a stored 35 shows as progress 3, and is saved
        // back as 30 after the next drag.
        mSeekBarScanlineOpacity.setProgress(value / 10);

        value = LibSettings.LiveWallpaper.getBackgroundLinesOpacity(context);
        // The background lines bar spans 0 to 10, i.e. 0 to 100 percent, twice the scanline range.
        mSeekBarBackgroundLinesOpacity.setMax(10);
        mSeekBarBackgroundLinesOpacity.setProgress(value / 10);

        // The spinners get their listener only after every selection has been restored.
        for (Spinner spinner : new Spinner[]{mSpinnerBackgroundThemes,
                mSpinnerBackgroundLinesBlurs,
                mSpinnerBackgroundLinesSizes,
                mSpinnerForegroundScanlineSpeeds,
                mSpinnerFrameVerticalPaddings,
                mSpinnerFrameHorizontalPaddings}) {
            spinner.setOnItemSelectedListener(mSpinnersOnItemSelectedListener);
        }

        // The frame text is shown in the monospace typeface from Themes.
        mTextFrameText.setTypeface(Themes.TYPEFACE_MONOSPACE);
        mTextFrameText.setText(LibSettings.LiveWallpaper.getFrameText(context));

        // Click targets are listed by id; the only entry is the row wrapping the frame text, so a
        // tap anywhere on it opens the dialog.
        for (int id : new int[]{R.id.pipboy_live_wallpaper__view_group_frame_text}) {
            view.findViewById(id).setOnClickListener(mButtonsOnClickListener);
        }
    }
}
