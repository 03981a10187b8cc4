/*
 * A dialog that asks for one piece of text. The setters store the initial text and hint in the
 * arguments bundle. onCreateDialog inflates the layout, fills and selects the edit field, applies
 * the hint and attaches an editor listener, and onStart then focuses the field and shows the soft
 * keyboard. Callers read the typed text back with getCharSequenceValue(ID_VALUE_TEXT). The hint is
 * applied only inside updateHint, so a hint set after the dialog is built shows only if updateHint
 * is called again.
 */
package com.pririrex.libs.commons.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.StringRes;
import android.support.v7.app.AlertDialog;

import android.support.design.widget.TextInputLayout;
import com.pririrex.libs.commons.R;
import com.pririrex.libs.commons.utils.Views;

import bratania.android.fad7.Fad7;
import bratania.android.fad7.MessengerProvider;

public class FragmentTextInput extends Fad7 {

    /**
     * Id passed to getCharSequenceValue to read the trimmed text the user entered.
     */
    public static final int ID_VALUE_TEXT = 0;
    private static final String CLASSNAME = FragmentTextInput.class.getName();
    /**
     * Initial text.
     */
    public static final String EXTRA_INITIAL_TEXT = CLASSNAME + ".INITIAL_TEXT";
    /**
     * Hint, either a string resource id or a {@link CharSequence}. This is optional.
     */
    public static final String EXTRA_HINT = CLASSNAME + ".HINT";

    /**
     * Both views stay null until onCreateDialog runs, which is why getCharSequenceValue and
     * updateHint check them for null.
     */
    private EditText mEditInput;
    private TextInputLayout mTextInputLayout;

    /**
     * An editor action listener that clicks the positive button when user presses <em>Done</em>
     * or <em>Enter</em>.
     */
    private final TextView.OnEditorActionListener mEditInputOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // IME_NULL is what the Enter key reports, and IME_ACTION_DONE is the soft keyboard's
            // Done action.
            if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE) {
                Button okButton = getButton(AlertDialog.BUTTON_POSITIVE);
                // A hardware Enter arrives as both a down and an up event, so clicking only on
                // ACTION_DOWN avoids a double click; soft keyboard actions pass a null event.
                if (okButton != null && (event == null || event.getAction() == KeyEvent.ACTION_DOWN))
                    okButton.performClick();
                // The action is consumed even when no positive button is found, so the editor does
                // not run its default handling.
                return true;
            }
            return false;
        }
    };

    /**
     * Every instance gets OK and Cancel buttons, and the OK button is the one the editor listener
     * clicks.
     */
    public FragmentTextInput() {
        setPositiveButton(android.R.string.ok);
        setNegativeButton(android.R.string.cancel);
    }

    /**
     * Creates a fragment dialog with the given listener and initial text.
     *
     * @param listener    the listener.
     * @param initialText initial text for user.
     * @return an instance of {@link FragmentTextInput}.
     */
    public static final FragmentTextInput newInstance(final MessengerProvider<? extends
            Fad7> listener,
                                                      final CharSequence initialText) {
        final FragmentTextInput result = new FragmentTextInput();
        result.addMessengerProviders(listener);
        result.setInitialText(initialText);
        return result;
    }

    @Override
    public CharSequence getCharSequenceValue(int id) {
        switch (id) {
            case ID_VALUE_TEXT:
                // Example: "  abc  " gives "abc", "   " trims to empty and gives null, and a call
                // before the dialog exists also gives null.
                CharSequence result = null;
                if (mEditInput != null)
                    result = mEditInput.getText();
                if (result != null)
                    result = result.toString().trim();
                if (TextUtils.isEmpty(result))
                    result = null;
                return result;
        }
        // Ids other than ID_VALUE_TEXT are left to the base class.
        return super.getCharSequenceValue(id);
    }

    @Override
    public AlertDialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog result = super.onCreateDialog(savedInstanceState);
        final View layout = result.getLayoutInflater().inflate(R.layout.nw_commons__fragment_text_input,
                                                               null, false);
        result.setView(layout);

        mTextInputLayout = (TextInputLayout) layout.findViewById(R.id.nw_commons__text_input_layout);

        mEditInput = (EditText) layout.findViewById(R.id.nw_commons__edit);
        // With no initial text stored, the field starts empty.
        mEditInput.setText(getArguments().getCharSequence(EXTRA_INITIAL_TEXT));
        // Selecting everything lets the first keystroke replace the initial text.
        mEditInput.selectAll();
        mEditInput.setOnEditorActionListener(mEditInputOnEditorActionListener);

        // Runs after both views are assigned, so the hint reaches each of them.
        updateHint();

        return result;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Posting defers the focus request until the view is attached; the keyboard is shown only
        // if the field actually gets focus.
        mEditInput.post(new Runnable() {
            @Override
            public void run() {
                if (mEditInput.requestFocus())
                    Views.showSoftInputFromView(getActivity(), mEditInput);
            }
        });
    }

    public FragmentTextInput setHint(@StringRes int hint) {
        getArguments().putInt(EXTRA_HINT, hint);
        return this;
    }

    public FragmentTextInput setHint(CharSequence hint) {
        getArguments().putCharSequence(EXTRA_HINT, hint);
        return this;
    }

    public FragmentTextInput setInitialText(CharSequence initialText) {
        getArguments().putCharSequence(EXTRA_INITIAL_TEXT, initialText);
        return this;
    }

    /**
     * Updates hint for widgets.
     *
     * @return this instance, for chaining calls.
     */
    protected FragmentTextInput updateHint() {
        if (mTextInputLayout != null || mEditInput != null) {
            // The stored hint is either an Integer resource id or a CharSequence; when no hint is
            // stored it is null, and the CharSequence branch then clears the hint.
            final Object hint = getArguments().get(EXTRA_HINT);
            if (mTextInputLayout != null)
                if (hint instanceof Integer)
                    mTextInputLayout.setHint(getString((int) hint));
                else mTextInputLayout.setHint((CharSequence) hint);

            if (mEditInput != null)
                if (hint instanceof Integer)
                    mEditInput.setHint((int) hint);
                else mEditInput.setHint((CharSequence) hint);
        }

        return this;
    }

}
