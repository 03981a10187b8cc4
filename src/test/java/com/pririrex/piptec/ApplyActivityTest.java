package com.pririrex.piptec;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ApplyActivityTest {

    private ApplyActivity start(String name, boolean installed) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ApplyActivity.class)
                .putExtra("extra_name", name).putExtra("extra_installed", installed);
        return Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
    }

    /** An installed launcher's screen applies the pack: Nova's own apply intent names this package. */
    @Test
    public void installedLauncherAppliesThePack() {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo nova = new PackageInfo();
        nova.packageName = "com.teslacoilsw.launcher";
        shadowOf(app.getPackageManager()).installPackage(nova);

        ApplyActivity activity = start(app.getString(R.string.launcher_nova), true);
        Button button = (Button) activity.findViewById(R.id.apply_button);
        assertEquals(app.getString(R.string.launcher_apply), button.getText().toString());
        button.performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", sent.getAction());
        assertEquals("com.teslacoilsw.launcher", sent.getPackage());
        assertEquals(app.getPackageName(), sent.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE"));
    }

    /** A launcher that is not installed gets its store page instead. */
    @Test
    public void launcherNotInstalledOffersItsStorePage() {
        Application app = RuntimeEnvironment.getApplication();
        ApplyActivity activity = start(app.getString(R.string.launcher_apex), false);
        assertEquals(app.getString(R.string.launcher_apex),
                ((TextView) activity.findViewById(R.id.apply_launcher_title)).getText().toString());
        assertEquals(app.getString(R.string.not_installed),
                ((TextView) activity.findViewById(R.id.apply_launcher_status)).getText().toString());

        activity.findViewById(R.id.apply_button).performClick();

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.anddoes.launcher", sent.getDataString());
    }
}
