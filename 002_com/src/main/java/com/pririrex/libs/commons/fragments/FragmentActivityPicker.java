package com.pririrex.libs.commons.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

/**
 * Fragment for picking up an activity.
 */
public class FragmentActivityPicker extends Fad7 {

    /**
     * Result code: Ok.
     */
    public static final int MSG_OK = 0;

    private static final String CLASSNAME = FragmentActivityPicker.class.getName();

    /**
     * Extra token to remember that I called the picker.
     */
    private static final String EXTRA_CALLED_PICKER = CLASSNAME + ".CALLED_PICKER";

    /**
     * Extra token to receive the result of picked activity. The value is the
     * {@link android.content.ComponentName ComponentName} of the picked activity.
     */
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = CLASSNAME + ".ACTIVITY_COMPONENT_NAME";

    /**
     * (optional) Extra for setting intent filter for list of activities. The value is an instance of
     * {@link Intent}.
     */
    public static final String EXTRA_INTENT_FILTER = CLASSNAME + ".INTENT_FILTER";

    /**
     * (optional) Extra for setting a title to activity chooser. The value is {@link CharSequence}.
     */
    public static final String EXTRA_ACTIVITY_CHOOSER_TITLE = CLASSNAME + ".ACTIVITY_CHOOSER_TITLE";

    /**
     * Request code for activity chooser.
     */
    private static final int REQ_PICK_ACTIVITY = 0;

    public FragmentActivityPicker() {
    }

    /**
     * Creates new fragment.
     *
     * @param messengerProvider (optional) if you want to get the result, pass {@link
     *                          MessengerProvider}. For more information, read {@link Fad7}.
     * @param taskId            the task id that indicates whom you want to receive the result
     *                          outside, i.e. in {@link android.app.DialogFragment
     *                          DialogFragment} or {@link android.app.Activity Activity}.
     */
    public FragmentActivityPicker(MessengerProvider<? extends Fad7> messengerProvider,
                                  final int taskId) {
        this(messengerProvider, taskId, null, null);
    }

    /**
     * Creates new fragment.
     *
     * @param messengerProvider (optional) if you want to get the result, pass {@link
     *                          MessengerProvider}. For more information, read {@link Fad7}.
     * @param taskId            the task id that indicates whom you want to receive the result
     *                          outside, i.e. in {@link android.app.DialogFragment
     *                          DialogFragment} or {@link android.app.Activity Activity}.
     */
    public FragmentActivityPicker(MessengerProvider<? extends Fad7> messengerProvider,
                                  final int taskId,
                                  @Nullable Intent filter, CharSequence pickerTitle) {
        // Runs the no-argument constructor first, so the arguments bundle is ready before the puts
        // below.
        this();
        addMessengerProviders(messengerProvider);
        setTaskId(taskId);
        setTitle(R.string.nw_commons__text__loading);
        getArguments().putParcelable(EXTRA_INTENT_FILTER, filter);
        getArguments().putCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE, pickerTitle);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This flag is set once the chooser has been launched, so a recreated fragment does not
        // launch it again.
        if (getArguments().getBoolean(EXTRA_CALLED_PICKER)) {
            // Already started chooser, so just dismiss.
            dismiss();
        } else {
            // delay to start activity chooser.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent filter = getArguments().getParcelable(EXTRA_INTENT_FILTER);
                    // Without a filter, the chooser lists launcher activities (ACTION_MAIN with
                    // CATEGORY_LAUNCHER).
                    if (filter == null) {
                        filter = new Intent(Intent.ACTION_MAIN);
                        filter.addCategory(Intent.CATEGORY_LAUNCHER);
                    }

                    CharSequence pickerTitle = getArguments().getCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE);
                    // An empty title counts as missing and is replaced by the default string.
                    if (TextUtils.isEmpty(pickerTitle)) pickerTitle = getString(R.string.nw_commons__text__choose_activity);

                    Intent i = new Intent(Intent.ACTION_PICK_ACTIVITY);
                    i.putExtra(Intent.EXTRA_TITLE, pickerTitle);
                    i.putExtra(Intent.EXTRA_INTENT, filter);
                    FragmentActivityPicker.this.startActivityForResult(i, REQ_PICK_ACTIVITY);
                    getArguments().putBoolean(EXTRA_CALLED_PICKER, true);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_PICK_ACTIVITY: {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked component is stored in the arguments so that message receivers
                    // can read it back from this fragment.
                    getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME, data.getComponent());
                    sendMessageToMessengerProviders(MSG_OK);
                }
                // Dismisses on both OK and cancel; receivers get a message only on OK.
                dismiss();
            }
            break;
        }//switch
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog result = super.onCreateDialog(savedInstanceState);
        // Not cancelable, so the placeholder dialog stays until a result arrives and it dismisses
        // itself.
        result.setCancelable(false);
        result.setCanceledOnTouchOutside(false);
        View view = LayoutInflater.from(result.getContext())
                                  .inflate(R.layout.nw_commons__fragment_activity_picker, null);
        result.setView(view);
        return result;
    }

}
