package com.pririrex.libs.commons.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.pririrex.libs.commons.R;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessageHandlerProvider;

/**
 * A dialog to pick Activity and get component name back.
 *
 */
@SuppressLint("ValidFragment")
public class FragmentActivityPicker extends Fad7 {

    private static final String CLASSNAME = FragmentActivityPicker.class.getName();

    /**
     * Flag read in onActivityCreated to dismiss instead of opening the chooser a second time;
     * it is set when the chooser is launched.
     */
    private static final String EXTRA_CALLED_PICKER = CLASSNAME + ".CALLED_PICKER";

    private static final int REQ_PICK_ACTIVITY = 0;

    /**
     * Something was picked.
     */
    public static final int MSG_OK = 0;

    /**
     * Extra to pass to Intent's arguments in {@link #onActivityResult(int, int, Intent)} method. The data is
     * {@link android.content.ComponentName}.
     */
    public static final String EXTRA_ACTIVITY_COMPONENT_NAME = CLASSNAME + ".ACTIVITY_COMPONENT_NAME";

    /**
     * Extra that can be passed in Intent's constructor. By default, it is
     * <code>new Intent(<b>Intent.ACTION_MAIN</b>)
     * .addCategory(<b>Intent.CATEGORY_LAUNCHER</b>)</code>.
     */
    public static final String EXTRA_INTENT_FILTER = CLASSNAME + ".INTENT_FILTER";
    /**
     * Extra that can be passed in Intent's constructor. The data type must be {@link CharSequence}, not
     * {@link String} or {@link StringBuilder} or something else.
     */
    public static final String EXTRA_ACTIVITY_CHOOSER_TITLE = CLASSNAME + ".ACTIVITY_CHOOSER_TITLE";

    public FragmentActivityPicker(MessageHandlerProvider<? extends Fad7> messageHandlerProvider,
                                  int taskId) {
        this(messageHandlerProvider, taskId, null, null);
    }

    /**
     * An empty, default constructor. You MUST call {@link #setTaskId(int)} and {@link #setMessageHandlerProvider(MessageHandlerProvider)}
     * later.
     */
    public FragmentActivityPicker() {
    }

    /**
     * Sets the task ID and the message handler provider itself, so there is no need to call {@link #setTaskId(int)} or
     * {@link #setMessageHandlerProvider(MessageHandlerProvider)}.
     *
     * @param messageHandlerProvider the message handler provider
     * @param taskId                 the task ID
     * @param intentFilter           the filter to determine which activity will be shown in the dialog
     * @param chooserTitle           the title of {@link Intent#ACTION_PICK_ACTIVITY}
     */
    public FragmentActivityPicker(MessageHandlerProvider<? extends Fad7> messageHandlerProvider,
                                  int taskId,
                                  @Nullable Intent intentFilter,
                                  @Nullable CharSequence chooserTitle) {
        this();
        this.setMessageHandlerProvider(messageHandlerProvider);
        this.setTaskId(taskId);
        // A loading title is shown, since the dialog only waits while the system chooser is open.
        this.setTitle(R.string.nw_commons__text__loading);
        this.getArguments().putParcelable(EXTRA_INTENT_FILTER, intentFilter);
        this.getArguments().putCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE, chooserTitle);
    }

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog result = super.onCreateDialog(savedInstanceState);
        // The dialog is not cancelable, so it closes only through onActivityResult.
        result.setCancelable(false);
        result.setCanceledOnTouchOutside(false);
        result.setView(LayoutInflater.from(result.getContext())
                .inflate(R.layout.nw_commons__fragment_activity_picker, null));
        return result;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getArguments().getBoolean(EXTRA_CALLED_PICKER)) {
            dismiss();
        } else {
            // Posted to run after the current main-thread work, so the fragment is attached when
            // startActivityForResult is called.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Intent intentFilter = getArguments().getParcelable(EXTRA_INTENT_FILTER);
                    // With no filter given, launcher activities are listed.
                    if (intentFilter == null) {
                        intentFilter = new Intent(Intent.ACTION_MAIN);
                        intentFilter.addCategory(Intent.CATEGORY_LAUNCHER);
                    }
                    CharSequence chooserTitle = getArguments().getCharSequence(EXTRA_ACTIVITY_CHOOSER_TITLE);
                    // A null or empty title falls back to the string resource.
                    if (TextUtils.isEmpty(chooserTitle))
                        chooserTitle = getString(R.string.nw_commons__text__choose_activity);

                    final Intent intent = new Intent(Intent.ACTION_PICK_ACTIVITY);
                    intent.putExtra(Intent.EXTRA_TITLE, chooserTitle);
                    intent.putExtra(Intent.EXTRA_INTENT, intentFilter);
                    startActivityForResult(intent, REQ_PICK_ACTIVITY);
                    getArguments().putBoolean(EXTRA_CALLED_PICKER, true);
                }
            });
        }// end if(show chooser if not picked yet)
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQ_PICK_ACTIVITY: {
                switch (resultCode) {
                    case Activity.RESULT_OK: {
                        // The component is saved in the arguments before the message is sent, so
                        // the handler can read it from there.
                        getArguments().putParcelable(EXTRA_ACTIVITY_COMPONENT_NAME, data.getComponent());
                        sendSimpleEventToMessageHandler(MSG_OK);
                    }
                    break;
                }// end switch(resultCode)

                // Dismissed on any result, including cancel, which sends no message.
                dismiss();
            }
            break;
        }// end switch(requestCode)
    }

}
