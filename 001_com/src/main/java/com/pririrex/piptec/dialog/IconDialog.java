/*
 * Dialog fragment that shows one icon image and its name in a themed MaterialDialog with a single
 * close button. The two-argument constructor stores the drawable id and the label. onCreateDialog
 * then builds the dialog from dialog_icon, writes both values into its views and returns it. An
 * app theme setting of 0 gives the light theme, and any other value gives dark.
 */
package com.pririrex.piptec.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;

public class IconDialog extends DialogFragment {

    private Activity activity;
    final String TAG = "IconDialog";
    private TextView textView;
    public Button button;
    public ImageView imageView;
    /**
     * This holds a drawable resource id, not a list position, and is passed straight to
     * setImageResource.
     */
    public int position;
    public String iconname;

    public IconDialog() {
        activity = MainActivity.activity;
    }

    /**
     * Dialog showing the given icon resource and its name
     */
    @SuppressLint("ValidFragment")
    public IconDialog(int icon, String name) {
        position = icon;
        iconname = name;
        activity = MainActivity.activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //set theme to dialog
        Theme theme;
        if (CommonSettings.getAppTheme(getActivity()) == 0)
            theme = Theme.LIGHT;
        else
            theme = Theme.DARK;

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity())
                .customView(R.layout.dialog_icon, false)
                .theme(theme)
                .positiveText(R.string.close)
                .callback(new MaterialDialog.ButtonCallback() {

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        dialog.dismiss();
                    }
                });

        // The custom view only exists once build() runs, so the view lookups below must come after
        // it.
        MaterialDialog dialog = builder.build();

        View layView = dialog.getCustomView();

        textView = (TextView) layView.findViewById(R.id.icon_name);
        imageView = (ImageView) layView.findViewById(R.id.icon);

        textView.setText(iconname);
        // With the no-argument constructor, position stays 0 and iconname stays null, so nothing
        // sets the image or name.
        imageView.setImageResource(position);

        return dialog;
    }
}
