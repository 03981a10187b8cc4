/*
 * Reads the two extras once and fills the title, the status, the icon and the button from them.
 * The click listener captures the same name and installed flag, so the button's action always
 * matches its label. Launchers turns the name into an icon position, a package and the apply step.
 */
package com.pririrex.piptec;

import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pririrex.piptec.util.AppStores;
import com.pririrex.piptec.util.Launchers;

/**
 * A launcher's detail screen, started with its title ("extra_name") and whether it is installed
 * ("extra_installed"): its button applies the icon pack to an installed launcher, or else opens the
 * launcher's store page.
 */
public class ApplyActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_apply);

        final String name = getIntent().getStringExtra("extra_name");
        // A missing extra counts as not installed, so the button then offers the store page.
        final boolean installed = getIntent().getBooleanExtra("extra_installed", false);
        setTitle(name);
        ((TextView) findViewById(R.id.apply_launcher_title)).setText(name);
        ((TextView) findViewById(R.id.apply_launcher_status)).setText(installed ? R.string.installed : R.string.not_installed);

        // A negative index means the name is not among Launchers' entries, and the icon view keeps
        // its layout image; otherwise the index is used as a position in launcher_card_icons, so
        // that array's order must match the one indexOf counts in.
        final int index = Launchers.indexOf(this, name);
        if (index >= 0) {
            TypedArray icons = getResources().obtainTypedArray(R.array.launcher_card_icons);
            ((ImageView) findViewById(R.id.apply_launcher_icon)).setImageResource(icons.getResourceId(index, 0));
            // The typed array is recycled once its one id has been read.
            icons.recycle();
        }

        final Button button = (Button) findViewById(R.id.apply_button);
        button.setText(installed ? R.string.launcher_apply : R.string.launcher_get);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (installed)
                    Launchers.applyTheme(ApplyActivity.this, name);
                else
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            AppStores.buildUriForAppPage(Launchers.getPackage(ApplyActivity.this, name))));
            }
        });
    }
}
