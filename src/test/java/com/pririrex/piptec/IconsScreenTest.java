/*
 * Drives MainActivity's icons screen under Robolectric on a screen 1200dp tall, so the grids lay
 * out enough rows to have view holders for the positions the tests click. Each test starts the
 * activity from an intent resolved through the manifest. It then advances the paused main looper
 * with idle before asserting on fragments, dialogs or results. Helpers find the current tab's grid
 * through the ViewPager's fragment tags, read the drawable resource each cell shows, and search
 * the view tree for a text.
 */
package com.pririrex.piptec;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.piptec.core.icon.IntentUtil;
import com.pririrex.piptec.dialog.AsyncTaskIconsNew;
import com.pririrex.piptec.fragment.IconsGrid;
import com.pririrex.piptec.util.PrefHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The icons screen of MainActivity: its category tabs, the icon dialog, picking an icon behind the licence check, the new icons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class IconsScreenTest {

    /**
     * The application of the current test, set again in setUp before each test.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Builds the intent a launcher would send, resolves it in the manifest and puts the first
     * match's class name on it. The activity built is always MainActivity, whatever name the
     * intent carries. If nothing resolves, get(0) throws.
     */
    private MainActivity start(String action, String category) {
        Intent intent = new Intent(action).addCategory(category).setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(intent, 0);
        intent.setClassName(app, found.get(0).activityInfo.name);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle(0);
        return activity;
    }

    @Test
    public void iconsScreenShowsTheSixCategoriesEachAGridOfItsIcons() {
        MainActivity activity = start(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // showIconsScreen is a static entry that switches the given activity to the icons screen.
        // The idle after it lets any work it queues run before the title is read.
        MainActivity.showIconsScreen(activity);
        idle(0);
        assertEquals("Icons", activity.mActionBar.getTitle());

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.icon_tabs);
        assertEquals(6, tabs.getTabCount());
        String[] titles = {"New", "Apps", "Games", "Google", "System", "Misc"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());

        ViewPager pager = (ViewPager) activity.findViewById(R.id.icon_pager);
        // Index 4 is the System tab in the title order above. The idle lets the pager create that
        // tab's fragment.
        pager.setCurrentItem(4);
        idle(0);
        RecyclerView grid = shownGrid(activity);
        assertEquals(app.getResources().getInteger(R.integer.column_count_icon),
                ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Compares resource ids in adapter order. iconsOf reads each cell's drawable through its
        // shadow, which records the resource id the drawable was created from.
        assertEquals(Arrays.asList(R.drawable.settings, R.drawable.phone, R.drawable.messages, R.drawable.contacts),
                iconsOf(grid));
    }

    @Test
    public void tappingAnIconShowsItsNameAndImageOrSaysItIsNotFound() {
        MainActivity activity = start(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        MainActivity.showIconsScreen(activity);
        idle(0);
        ((ViewPager) activity.findViewById(R.id.icon_pager)).setCurrentItem(3);
        idle(0);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so this
        // click needs the row to be on screen.
        shownGrid(activity).findViewHolderForAdapterPosition(1).itemView.performClick();
        idle(0);
        // getLatestDialog returns Robolectric's record of the most recently created dialog, here a
        // MaterialDialog with a custom view.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        View view = ((MaterialDialog) dialog).getCustomView();
        assertEquals("Google Drive", ((TextView) view.findViewById(R.id.icon_name)).getText().toString());
        assertEquals(R.drawable.google_drive,
                shadowOf(((ImageView) view.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        dialog.dismiss();

        // A drawable with no row in the icon database.
        IconsGrid unknown = new IconsGrid();
        // IconsGrid reads its drawable ids as a serializable ArrayList under FRAG_TAG. commitNow
        // replaces the container's fragment synchronously, before the next line runs.
        Bundle arguments = new Bundle();
        arguments.putSerializable(IconsGrid.FRAG_TAG, new ArrayList<>(Arrays.asList(R.drawable.abc_ic_ab_back_material)));
        unknown.setArguments(arguments);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.container, unknown).commitNow();
        idle(0);
        shownGrid(activity).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle(0);
        // getLatestDialog still returns the Google Drive dialog dismissed above when no new one
        // was made. If it is not showing, the tap on the unknown drawable opened no dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // findText searches every TextView under the window's decor view for this exact string.
        assertNotNull(findText(activity.getWindow().getDecorView(), app.getString(R.string.icon_dialog_not_found)));
    }

    @Test
    public void aLauncherPickingAnIconMeetsTheLicenceCheckThenGetsTheTappedOne() {
        // A pick-icon request as a launcher sends it; an implicit start only reaches filters that
        // declare CATEGORY_DEFAULT.
        Intent pick = new Intent(IntentUtil.ACTION_PICK_ICON).addCategory(Intent.CATEGORY_DEFAULT)
                .setPackage(app.getPackageName());
        ActivityInfo picker = app.getPackageManager().queryIntentActivities(pick, 0).get(0).activityInfo;
        // A non-null targetActivity marks the resolved entry as an activity alias of
        // LicenseActivity, so picker.name is the alias name.
        assertEquals(LicenseActivity.class.getName(), picker.targetActivity);
        pick.setClassName(app, picker.name);

        // Not licensed: the check refuses and the main screen does not open.
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class, pick).setup().get();
        // The idle lets the check's answer run. One started activity, NotLicensedActivity, and
        // then none means MainActivity was never started.
        idle(0);
        assertEquals(NotLicensedActivity.class.getName(),
                shadowOf(license).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(license).getNextStartedActivity());

        // Licensed: the request goes on to MainActivity, whose result reaches the launcher.
        PrefHelper.setConfigLicense(app, true);
        license = Robolectric.buildActivity(LicenseActivity.class, pick).setup().get();
        assertTrue(license.isFinishing());
        Intent request = shadowOf(license).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), request.getComponent().getClassName());
        // FLAG_ACTIVITY_FORWARD_RESULT hands MainActivity's result to the caller of
        // LicenseActivity, here the launcher.
        assertTrue((request.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, request).setup().get();
        idle(0);
        // The pick request opens straight onto the icons screen. Position 2 of the shown grid is
        // expected to be the Notes icon.
        assertEquals("Icons", activity.mActionBar.getTitle());
        shownGrid(activity).findViewHolderForAdapterPosition(2).itemView.performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Bitmap icon = result.getParcelableExtra("icon");
        // One tap gives both forms of the icon: a bitmap 144 pixels wide under the "icon" extra,
        // and a shortcut icon resource naming the notes drawable.
        assertEquals(144, icon.getWidth());
        Intent.ShortcutIconResource resource = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        assertEquals(app.getResources().getResourceName(R.drawable.notes), resource.resourceName);
    }

    @Test
    public void theNewIconsDialogShowsTheIconsOfIconPackNew() throws Exception {
        MainActivity activity = start(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);
        // The changelog dialog of the settings screen: a spinner over the grid of new icons.
        FrameLayout content = new FrameLayout(activity);
        GridView gridView = new GridView(activity);
        CircularProgressBar progress = new CircularProgressBar(activity);
        progress.setId(R.id.dialog_progress);
        content.addView(gridView);
        content.addView(progress);
        MaterialDialog dialog = new MaterialDialog.Builder(activity).customView(content, false).build();

        // The task gets the grid and the dialog, and updateActivity supplies the activity. get
        // blocks the test thread until the background work ends, and idle then runs the result
        // delivery queued on the main looper.
        AsyncTaskIconsNew task = new AsyncTaskIconsNew(gridView, dialog);
        task.updateActivity(activity);
        task.execute();
        dialog.show();
        task.get();
        idle(0);

        // The spinner is GONE once loading ends. The grid adapter's items are drawable ids,
        // checked in this order.
        assertEquals(View.GONE, progress.getVisibility());
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < gridView.getAdapter().getCount(); i++)
            shown.add((Integer) gridView.getAdapter().getItem(i));
        assertEquals(Arrays.asList(R.drawable.sudoku, R.drawable.google_photos, R.drawable.notes, R.drawable.weather),
                shown);
    }

    /** The grid of the tab shown, or the grid of a screen that is one. */
    private static RecyclerView shownGrid(MainActivity activity) {
        // Without a pager, the container's fragment is itself the grid screen.
        Fragment screen = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.icon_pager);
        if (pager != null)
            screen = screen.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.icon_pager + ":" + pager.getCurrentItem());
        // Assumes the screen's view holds a recycler_view. Otherwise the cast gets null, and the
        // caller's next call throws.
        return (RecyclerView) screen.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. It returns the first match
     * in child order, or null.
     */
    private static View findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static List<Integer> iconsOf(RecyclerView grid) {
        List<Integer> icons = new ArrayList<>();
        // Every adapter position must be laid out; an off-screen position gives a null view holder
        // and a NullPointerException.
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            ImageView image = (ImageView) grid.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.launcher_icon);
            icons.add(shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        return icons;
    }

    /**
     * idleFor moves the paused main looper's clock forward by millis and runs every task due by
     * then. With 0, only tasks already due run.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
