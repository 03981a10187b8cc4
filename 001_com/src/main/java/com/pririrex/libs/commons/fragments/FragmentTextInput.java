package com.pririrex.libs.commons.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pririrex.libs.commons.R;
import com.pririrex.libs.commons.utils.Views;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessageHandlerProvider;

/**
 * <p>The class to let user input a text. For advanced use, please take a look at
 * {@link Fad7#Fad7()} and {@link #setArguments(Bundle)}.</p>
 * <p>This class uses {@link Views#showSoftInputFromView(android.content.Context, View)} to show soft keyboard after the dialog's
 * appearing.</p>
 *
 */
public class FragmentTextInput extends Fad7 {
    // TODO This class uses Views.showSoftInputFromView(...) to show soft input when the dialog appears.
    // Don't know how to show soft keyboard before showing the dialog, at the same time.

    /**
     * <p>Type: {@code CharSequence}</p>
     */
    public static final int ID_VALUE_TEXT = 0;

    private static final String CLASSNAME = FragmentTextInput.class.getName();

    public static final String EXTRA_INITIAL_TEXT = CLASSNAME + ".INITIAL_TEXT";
    public static final String EXTRA_HINT = CLASSNAME + ".HINT";

    private TextInputLayout mTextInputLayout;
    private EditText mEditInput;

    /**
     * Create a new instance of this class.
     *
     * @param messageHandlerProvider the message handler provider
     * @param initialText            initial text
     * @return a new instance of this class.
     */
    public static final FragmentTextInput newInstance(MessageHandlerProvider<? extends Fad7> messageHandlerProvider,
                                                      @Nullable CharSequence initialText) {
        final FragmentTextInput result = new FragmentTextInput();
        result.setMessageHandlerProvider(messageHandlerProvider);
        result.setInitialText(initialText);
        return result;
    }

    public FragmentTextInput() {
        super();
        // OK and Cancel are set in the constructor, so every instance has them before the dialog
        // is built.
        this.setPositiveButton(android.R.string.ok);
        this.setNegativeButton(android.R.string.cancel);
    }

    /**
     * @param initialText the text to place in edittext
     * @return this builder
     */
    public FragmentTextInput setInitialText(CharSequence initialText) {
        getArguments().putCharSequence(EXTRA_INITIAL_TEXT, initialText);
        return this;
    }

    /**
     * If {@link #onCreateDialog(Bundle)} has not been called yet, use this method to set hint.
     *
     * @param hint the hint, for example, "Enter text here"
     * @return this builder
     */
    public FragmentTextInput setHint(CharSequence hint) {
        getArguments().putCharSequence(EXTRA_HINT, hint);
        return this;
    }

    /**
     * If {@link #onCreateDialog(Bundle)} has not been called yet, use this method to set hint.
     *
     * @param hint string resource ID
     * @return this builder
     */
    public FragmentTextInput setHint(int hint) {
        // Stored under the same key as the text hint; the last setter called wins, and updateHint
        // picks the type at runtime.
        getArguments().putInt(EXTRA_HINT, hint);
        return this;
    }

    /**
     * Applies the stored hint to whichever views exist; before onCreateDialog both are null and
     * nothing happens. A missing hint sets a null hint.
     */
    protected FragmentTextInput updateHint() {
        //noinspection deprecation
        if (mTextInputLayout != null || mEditInput != null) {
            final Object hint = getArguments().get(EXTRA_HINT);
            if (mTextInputLayout != null) {
                // An Integer is taken as a string resource id; anything else is cast to
                // CharSequence and fails if it is some other type.
                if (hint instanceof Integer)
                    mTextInputLayout.setHint(getString((int) hint));
                else
                    mTextInputLayout.setHint((CharSequence) hint);
            }
            if (mEditInput != null) {
                if (hint instanceof Integer)
                    mEditInput.setHint((int) hint);
                else
                    mEditInput.setHint((CharSequence) hint);
            }
        }
        return this;
    }

    private final TextView.OnEditorActionListener mEditInputOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            switch (actionId) {
                // Done, or an unspecified action such as Enter on a plain keyboard, acts as
                // pressing OK; other actions keep their default handling.
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_DONE:
                    final Button buttonPositive = getButton(Dialog.BUTTON_POSITIVE);
                    // The button can be null when the dialog is not shown yet.
                    if (buttonPositive != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                        buttonPositive.performClick();
                    return true;
                default:
                    return false;
            }
        }
    };

    @Override
    @NonNull
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog result = super.onCreateDialog(savedInstanceState);
        final View rootView = result.getLayoutInflater().inflate(R.layout.nw_commons__fragment_text_input, null, false);
        result.setView(rootView);

        mTextInputLayout = (TextInputLayout) rootView.findViewById(R.id.nw_commons__text_input_layout);
        mEditInput = (EditText) rootView.findViewById(R.id.nw_commons__edit);
        mEditInput.setText(getArguments().getCharSequence(EXTRA_INITIAL_TEXT));
        // Selects all the initial text so typing replaces it.
        mEditInput.selectAll();
        mEditInput.setOnEditorActionListener(mEditInputOnEditorActionListener);
        this.updateHint();

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Posted so focus and the soft keyboard come after the dialog window is shown; showing it
        // earlier did not work.
        mEditInput.post(new Runnable() {
            @Override
            public void run() {
                if (mEditInput.requestFocus())
                    Views.showSoftInputFromView(getActivity(), mEditInput);
            }
        });
    }

    @Override
    public CharSequence getCharSequenceValue(int id) {
        CharSequence result;
        switch (id) {
            case ID_VALUE_TEXT:
                result = mEditInput != null ? mEditInput.getText() : null;
                // Trims whitespace; blank or whitespace-only input, or no view yet, returns null
                // instead of an empty string.
                if (result != null) result = result.toString().trim();
                CharSequence tmp = result;
                if (TextUtils.isEmpty(tmp)) result = null;
                break;
            default:
                result = super.getCharSequenceValue(id);
                break;
        }

        return result;
    }
}
