/*
 * Exercises MainActivity after a launcher start: Home with its product cards, the product popup
 * menu, drawer navigation through a loading screen, recreation, the About and Contact screens and
 * the dark theme. setUp resolves the launcher entry in the manifest and builds MainActivity with
 * that intent. Tests call the activity's navigation handler directly and move the paused main
 * looper forward; 300 ms lets the switch from the loading screen to the chosen screen complete.
 * Helpers find the container's fragment, drawer items, product titles and the ListView of the
 * latest popup.
 */
package com.pririrex.piptec;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.fragment.AboutFrag;
import com.pririrex.piptec.fragment.ContactFrag;
import com.pririrex.piptec.fragment.HomeFrag;
import com.pririrex.piptec.fragment.LoadingFrag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity as the launcher starts it: Home, the drawer, About and Contact. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class MainActivityTest {

    private Application app;
    /**
     * The activity under test. The recreation test replaces it with the controller's new instance,
     * so screen() and drawerItem() read that one.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(app, found.get(0).activityInfo.name);
        // The intent carries the resolved launcher entry's name, while the class built is
        // MainActivity. idle(0) runs only work already due.
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        idle(0);
    }

    @Test
    public void launcherStartsOnHomeWithItsProducts() {
        assertEquals("Home", activity.mActionBar.getTitle());
        assertTrue(screen() instanceof HomeFrag);
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // The adapter holds one extra item ahead of three products, so the products sit at
        // positions 1 to 3.
        assertEquals(1 + 3, recycler.getAdapter().getItemCount());
        assertEquals("PipTec Amber", productTitle(recycler, 1));
        assertEquals("PipTec White", productTitle(recycler, 3));
        assertTrue(activity.findViewById(R.id.actions_request).getVisibility() == View.VISIBLE);
    }

    @Test
    public void productsOpenTheirLinkAndShareIt() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        // idle(300) moves the clock 300 ms, so work the click queues with up to that delay runs
        // before the started intent is read.
        idle(300);
        // Intents are read from the application's record of started activities.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.pririrex.piptecamber", opened.getDataString());

        // An empty link: no card click, and download and share are disabled.
        View noLink = recycler.findViewHolderForAdapterPosition(3).itemView;
        // No listener on the card at position 3 means clicking it opens nothing.
        assertFalse(noLink.hasOnClickListeners());
        // Items 0 and 1 of the card's popup menu are download and share.
        ListView menu = openProductMenu(noLink);
        assertFalse(menuItem(menu, 0).isEnabled());
        assertFalse(menuItem(menu, 1).isEnabled());

        menu = openProductMenu(recycler.findViewHolderForAdapterPosition(2).itemView);
        assertTrue(menuItem(menu, 1).isEnabled());
        // performItemClick takes the child view, its position and its id. Position 1 is share,
        // which starts a chooser wrapping the ACTION_SEND intent under EXTRA_INTENT.
        menu.performItemClick(menu.getChildAt(1), 1, menu.getItemIdAtPosition(1));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Have a look at PipTec Blue: https://play.google.com/store/apps/details?id=com.pririrex.piptecblue",
                     share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void drawerReachesTheScreensAndBackReturnsHome() {
        // The handler is called directly instead of tapping the drawer; the MenuItem passed comes
        // from the NavigationView's menu.
        activity.onNavigationItemSelected(drawerItem(R.id.drawer_item_about));
        // The loading screen shows the spinner while the drawer closes.
        idle(0);
        assertTrue(screen() instanceof LoadingFrag);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.base_progressSpinner).getVisibility());
        idle(300);
        assertTrue(screen() instanceof AboutFrag);
        // After 300 ms, About replaces the loading screen, and the spinner is INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.base_progressSpinner).getVisibility());
        assertEquals("About", activity.mActionBar.getTitle());
        assertTrue(drawerItem(R.id.drawer_item_about).isChecked());

        // Back from a screen other than Home puts Home in the container instead of finishing the
        // activity.
        activity.onBackPressed();
        idle(0);
        assertTrue(screen() instanceof HomeFrag);
        assertEquals("Home", activity.mActionBar.getTitle());
        assertFalse(activity.isFinishing());
        // On Home the back key leaves.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /** A screen chosen just before the activity is made again (the screen turns) is shown after it. */
    @Test
    public void screenChosenRightBeforeATurnIsShownAfterIt() {
        // Built without an intent, unlike setUp's activity. About is chosen and only idle(0) runs,
        // so the switch is still pending when recreate() destroys the activity and builds it again
        // from saved state.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        activity.onNavigationItemSelected(drawerItem(R.id.drawer_item_about));
        idle(0);
        activity = controller.recreate().get();
        // The 300 ms idle lets the pending choice complete on the new instance.
        idle(300);
        assertTrue(screen() instanceof AboutFrag);
        assertEquals("About", activity.mActionBar.getTitle());
    }

    @Test
    public void aboutAndContactOpenTheirIntents() {
        activity.onNavigationItemSelected(drawerItem(R.id.drawer_item_about));
        idle(300);
        activity.findViewById(R.id.visitbigdxblog).performClick();
        // Only the action of the link is checked.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        activity.onNavigationItemSelected(drawerItem(R.id.drawer_item_contact));
        idle(300);
        assertTrue(screen() instanceof ContactFrag);
        assertEquals("Contact", activity.mActionBar.getTitle());
        View fab = activity.findViewById(R.id.fab_contact);
        assertEquals(View.VISIBLE, fab.getVisibility());
        ((EditText) activity.findViewById(R.id.editText)).setText("More icons, please");
        // The fab starts a chooser whose EXTRA_INTENT is an ACTION_SEND. It is addressed to
        // app_email and carries the text typed into the field.
        fab.performClick();
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.app_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("More icons, please", email.getStringExtra(Intent.EXTRA_TEXT));

        activity.findViewById(R.id.web_blog).performClick();
        assertEquals(app.getString(R.string.app_blog), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theSettingsChooseTheDarkTheme() {
        // The theme is stored before the activity is built, so the new activity's creation reads
        // it; the activity built in setUp is left as it was.
        CommonSettings.setAppTheme(app, CommonSettings.APP_THEME_DARK);
        MainActivity dark = Robolectric.buildActivity(MainActivity.class).setup().get();
        TypedValue card = new TypedValue();
        // With resolveRefs true, references are followed, so card.data holds the final colour
        // compared with cardview_dark_background.
        dark.getTheme().resolveAttribute(R.attr.app_card_background, card, true);
        assertEquals(app.getResources().getColor(R.color.cardview_dark_background), card.data);
    }

    private Fragment screen() {
        // The fragment now in the container, that is, the current screen.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private MenuItem drawerItem(int id) {
        return ((android.support.design.widget.NavigationView) activity.findViewById(R.id.navigation_view))
                .getMenu().findItem(id);
    }

    private static String productTitle(RecyclerView recycler, int position) {
        return ((TextView) recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.text__title))
                .getText().toString();
    }

    private static ListView openProductMenu(View product) {
        // Clicks the card's more button, then takes the latest popup window the application
        // recorded. The list is looked up by android.R.id.list first and otherwise by a search of
        // the popup's content.
        product.findViewById(R.id.image__more).performClick();
        idle(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list);
        if (list == null)
            list = findList(popup.getContentView());
        // measure(0, 0) uses unspecified specs, and the layout at 500 by 500 makes the ListView
        // create its child rows. Without them, getChildAt returns null for performItemClick.
        list.measure(0, 0);
        list.layout(0, 0, 500, 500);
        return list;
    }

    private static ListView findList(View view) {
        // Depth-first search returning the first ListView in child order, or null.
        if (view instanceof ListView)
            return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    private static MenuItem menuItem(ListView menu, int position) {
        // The popup adapter's items are the MenuItems themselves, so isEnabled reflects the menu's
        // state.
        return (MenuItem) menu.getAdapter().getItem(position);
    }

    private static void idle(long millis) {
        // Moves the paused main looper's clock by millis and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
