/*
 * Checks the apply screen's launcher list and what its cards and buttons start, with two launcher
 * packages installed in the shadow package manager. setUp starts MainActivity with the app's own
 * launcher intent, switches to the apply screen and idles the looper so rows are bound; card and
 * title read those rows by adapter position. Installed launchers lead the list, so positions 0 and
 * 1 are the installed two and 2 is the first of the rest.
 */
package com.pririrex.piptec.fragment;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pririrex.piptec.ApplyActivity;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The apply screen of MainActivity, with Apex and Nova installed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class LauncherFragTest {

    private Application app;
    private MainActivity activity;
    private RecyclerView recycler;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        for (String pkg : new String[]{"com.anddoes.launcher", "com.teslacoilsw.launcher"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            // Only a package entry is added, with no activities, so the screen takes a launcher as
            // installed by its package name.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        // The class comes from querying the app's own MAIN/LAUNCHER activity, so MainActivity gets
        // the intent of a start from the home screen.
        launcher.setClassName(app, found.get(0).activityInfo.name);
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        MainActivity.showApplyIconsScreen(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        recycler = (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    @Test
    public void listsInstalledLaunchersFirstWithTheirColours() {
        assertEquals("Apply", activity.mActionBar.getTitle());
        // One card per launcher_titles entry, so installed launchers are moved up, not added
        // again.
        assertEquals(app.getResources().getStringArray(R.array.launcher_titles).length, recycler.getAdapter().getItemCount());
        assertEquals("Apex", title(0).getText().toString());
        assertEquals("Nova", title(1).getText().toString());
        assertEquals("Action", title(2).getText().toString());

        int nova = app.getResources().getColor(R.color.Nova);
        assertEquals(nova, title(1).getCurrentTextColor());
        // The launcher's colour resource colours both the title text and the card header.
        assertEquals(nova, ((ColorDrawable) card(1).findViewById(R.id.card_header).getBackground()).getColor());
        assertEquals(View.VISIBLE, card(1).findViewById(R.id.apply).getVisibility());
        // INVISIBLE rather than GONE keeps the button's space in the card of a launcher that is
        // not installed.
        assertEquals(View.INVISIBLE, card(2).findViewById(R.id.apply).getVisibility());
    }

    @Test
    public void applyToAnInstalledLauncherSendsItsIntentAndAsksForTheInterstitial() {
        card(1).findViewById(R.id.apply).performClick();

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", sent.getAction());
        assertEquals("com.teslacoilsw.launcher", sent.getPackage());
        // The intent goes to the launcher's own package with its apply action and names this app's
        // package as the icon theme.
        assertEquals(app.getPackageName(), sent.getStringExtra("com.teslacoilsw.launcher.extra.ICON_THEME_PACKAGE"));
        // The flag is private, so ReflectionHelpers reads it; the click must have set it.
        assertTrue((Boolean) ReflectionHelpers.getField(activity, "mShowLoadingDialogToShowInterstitialAdInOnResume"));
    }

    /** An installed launcher's screen applies the pack; one not installed offers its store page. */
    @Test
    public void aCardOpensTheLauncherScreen() {
        ApplyActivity nova = openCard(1);
        assertEquals("Nova", nova.getTitle().toString());
        Button button = (Button) nova.findViewById(R.id.apply_button);
        assertEquals("Apply", button.getText().toString());
        button.performClick();
        // The launcher screen's button sends the same apply action as the card's button.
        assertEquals("com.teslacoilsw.launcher.APPLY_ICON_THEME", shadowOf(app).getNextStartedActivity().getAction());

        ApplyActivity action = openCard(2);
        assertEquals("Action", ((TextView) action.findViewById(R.id.apply_launcher_title)).getText().toString());
        assertEquals(app.getString(R.string.not_installed),
                ((TextView) action.findViewById(R.id.apply_launcher_status)).getText().toString());
        // For a launcher not installed, the button opens its store page through a VIEW intent on
        // the launcher's package.
        action.findViewById(R.id.apply_button).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.actionlauncher.playstore", store.getDataString());
    }

    /**
     * Clicks the card, checks it started ApplyActivity with extra_installed true exactly for
     * positions 0 and 1, then builds that activity from the captured intent.
     */
    private ApplyActivity openCard(int position) {
        card(position).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ApplyActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(position < 2, intent.getBooleanExtra("extra_installed", false));
        return Robolectric.buildActivity(ApplyActivity.class, intent).setup().get();
    }

    private View card(int position) {
        // findViewHolderForAdapterPosition gives null for a row not laid out, and card would then
        // throw.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private TextView title(int position) {
        return (TextView) card(position).findViewById(R.id.launcher_title);
    }
}
