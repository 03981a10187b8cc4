package com.pririrex.piptec;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import bratania.android.simpleprovider.HellFileProvider;

import com.pririrex.piptec.core.icon.ClickBoolean;
import com.pririrex.piptec.core.icon.IntentUtil;
import com.pririrex.piptec.fragment.AboutFrag;
import com.pririrex.piptec.fragment.ContactFrag;
import com.pririrex.piptec.fragment.HomeFrag;
import com.pririrex.piptec.fragment.IconRequestFrag;
import com.pririrex.piptec.fragment.LauncherFrag;
import com.pririrex.piptec.fragment.LoadingFrag;
import com.pririrex.piptec.fragment.SettingsFrag;
import com.pririrex.piptec.fragment.WallpaperFrag;
import com.pririrex.piptec.fragment.adapters.IconsFragmentAdapter;

import java.io.File;

/**
 * The launcher activity: a navigation drawer with one item per screen, and the screen chosen
 * shown in {@code R.id.container}. It opens on Home (on Icons when a launcher asks for an icon);
 * the back key returns to Home.
 */
public class MainActivity extends BaseAdsActivity implements NavigationView.OnNavigationItemSelectedListener,
        IconRequestFrag.TaskCallbacks {

    /** Lets the drawer close before the chosen screen is built; the loading screen shows meanwhile. */
    private static final long DRAWER_CLOSE_DELAY = 250L;
    /**
     * Keeps mScreenId across recreation so the restored fragment gets its title, checked item and
     * views back.
     */
    private static final String STATE_SCREEN = "screen";

    /** The main screen while it exists; screens and dialogs reach it here. */
    public static MainActivity activity;

    public ActionBar mActionBar;

    private DrawerLayout mDrawerLayout;
    private NavigationView mNavigationView;
    private ActionBarDrawerToggle mDrawerToggle;
    /**
     * Drawer item id of the screen shown; onSaveInstanceState stores it and onBackPressed compares
     * against it.
     */
    @IdRes
    private int mScreenId;
    /** The screen chosen in the drawer while it waits for the drawer to close, or null. */
    private Runnable mPendingScreen;

    /**
     * The screen of each drawer item, or null while its screen is not in the program (its item is
     * hidden then). A screen joins with its case here.
     */
    private static Fragment newScreen(@IdRes int itemId) {
        switch (itemId) {
            case R.id.drawer_item_home:
                return new HomeFrag();
            case R.id.drawer_item_icons:
                return new IconsScreen();
            case R.id.drawer_item_apply:
                return new LauncherFrag();
            case R.id.drawer_item_settings:
                // Holds the place of SettingsFrag, a framework fragment that showScreen adds.
                return new Fragment();
            case R.id.drawer_item_about:
                return new AboutFrag();
            case R.id.drawer_item_contact:
                return new ContactFrag();
            case R.id.drawer_item_wallpapers:
                return new WallpaperFrag();
            case R.id.drawer_item_request:
                return new IconRequestFrag();
            // Items without a case are hidden in onCreate and ignored by showScreen.
            default:
                return null;
        }
    }

    public static void showApplyIconsScreen(Context context) {
        show(context, R.id.drawer_item_apply);
    }

    public static void showIconsScreen(Context context) {
        show(context, R.id.drawer_item_icons);
    }

    public static void showIconRequestScreen(Context context) {
        show(context, R.id.drawer_item_request);
    }

    public static void showWallpapersScreen(Context context) {
        show(context, R.id.drawer_item_wallpapers);
    }

    /**
     * From any other context it uses the live main screen. With none alive the call does nothing.
     */
    private static void show(Context context, @IdRes int itemId) {
        MainActivity main = context instanceof MainActivity ? (MainActivity) context : activity;
        if (main != null)
            main.showScreen(itemId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first so screens and dialogs created during onCreate already find it.
        activity = this;
        // The application sets the trackers up; this covers a start without it.
        AnalyticsTrackers.initialize(this);
        setContentView(R.layout.activity_main);

        mActionBar = getSupportActionBar();
        // The up arrow is the drawer toggle's icon; onOptionsItemSelected passes its tap to the
        // toggle.
        mActionBar.setDisplayHomeAsUpEnabled(true);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        mNavigationView = (NavigationView) findViewById(R.id.navigation_view);
        mNavigationView.setNavigationItemSelectedListener(this);
        Menu menu = mNavigationView.getMenu();
        // Keeps the drawer in step with newScreen. The fragments made here only test for a screen
        // and are dropped.
        for (int i = 0; i < menu.size(); i++)
            menu.getItem(i).setVisible(newScreen(menu.getItem(i).getItemId()) != null);

        // Started by a launcher to pick an icon: the icons screen, where a tap answers it.
        ClickBoolean.setValue(IntentUtil.ACTION_PICK_ICON.equals(getIntent().getAction()));
        // On recreation the fragment manager restores the shown fragment, so only the title,
        // checked item and views are set again.
        if (savedInstanceState == null)
            showScreen(ClickBoolean.getValue() ? R.id.drawer_item_icons : R.id.drawer_item_home);
        else
            markScreen(savedInstanceState.getInt(STATE_SCREEN, R.id.drawer_item_home));
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Matches the toggle's icon to the drawer's state once the restored layout is in place.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /** A screen still waiting for the drawer to close is shown now, while fragments may still change. */
    @Override
    protected void onPause() {
        if (mPendingScreen != null) {
            // Removed first so the callback cannot run a second time later.
            mDrawerLayout.removeCallbacks(mPendingScreen);
            mPendingScreen.run();
        }
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SCREEN, mScreenId);
    }

    @Override
    protected void onDestroy() {
        // During recreation the new instance sets the field before this one is destroyed, so it is
        // cleared only while it still points here.
        if (activity == this)
            activity = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull final MenuItem item) {
        mDrawerLayout.closeDrawer(GravityCompat.START);
        // Choosing the screen already shown only closes the drawer.
        if (item.getItemId() != mScreenId) {
            // LoadingFrag fills the container at once, so the old screen does not stay visible
            // while the drawer closes.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new LoadingFrag(), LoadingFrag.FRAG_TAG).commit();
            // Only the last choice made during one close is shown.
            if (mPendingScreen != null)
                mDrawerLayout.removeCallbacks(mPendingScreen);
            mPendingScreen = new Runnable() {
                @Override
                public void run() {
                    mPendingScreen = null;
                    // The post may run after the activity began finishing; no screen is committed
                    // then.
                    if (!isFinishing())
                        showScreen(item.getItemId());
                }
            };
            mDrawerLayout.postDelayed(mPendingScreen, DRAWER_CLOSE_DELAY);
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then returns to Home, and only from Home leaves the
        // activity.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawer(GravityCompat.START);
        else if (mScreenId != R.id.drawer_item_home)
            showScreen(R.id.drawer_item_home);
        else
            super.onBackPressed();
    }

    @Override
    public void onPreExecute2() {
        // IconRequestFrag calls this when it starts building the request; onPostExecute2 hides the
        // spinner again.
        findViewById(R.id.base_progressSpinner).setVisibility(View.VISIBLE);
    }

    /** Sends the icon request by e-mail: the request text as body, the zip of icons attached. */
    @Override
    public void onPostExecute2(StringBuilder result, File targetZipFile) {
        findViewById(R.id.base_progressSpinner).setVisibility(View.GONE);
        // The type is application/zip even when no zip is attached; a null result sends no body
        // text.
        Intent email = new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.app_email)})
                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.icon_request_subject, getString(R.string.app_name)))
                .putExtra(Intent.EXTRA_TEXT, result == null ? null : result.toString());
        if (targetZipFile != null)
            email.putExtra(Intent.EXTRA_STREAM, HellFileProvider.getShareableUri(this, HellFileProvider.class, targetZipFile))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(email, getString(R.string.icon_request_send)));
    }

    /** Shows the screen of the drawer item; an item whose screen is not in does nothing. */
    public void showScreen(@IdRes int itemId) {
        Fragment screen = newScreen(itemId);
        if (screen == null)
            return;
        // Marked before the commit, so the title and checked item change at once.
        markScreen(itemId);
        // commit runs on a later pass and throws once state is saved, which is why onPause runs a
        // pending screen early.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, screen).commit();
        // SettingsFrag is a framework PreferenceFragment: the framework's fragment manager shows it.
        android.app.Fragment settings = getFragmentManager().findFragmentByTag(SettingsFrag.FRAG_TAG);
        // Settings sits in the framework manager over the placeholder. Leaving settings must
        // remove it, or it would stay drawn above the next screen.
        if (itemId == R.id.drawer_item_settings && settings == null)
            getFragmentManager().beginTransaction().add(R.id.container, new SettingsFrag(), SettingsFrag.FRAG_TAG).commit();
        else if (itemId != R.id.drawer_item_settings && settings != null)
            getFragmentManager().beginTransaction().remove(settings).commit();
    }

    /** Title, checked drawer item and the views of the activity that belong to one screen. */
    private void markScreen(@IdRes int itemId) {
        mScreenId = itemId;
        // Only drawer item ids may reach here: the item is used without a null check.
        MenuItem item = mNavigationView.getMenu().findItem(itemId);
        item.setChecked(true);
        mActionBar.setTitle(item.getTitle());
        // These views belong to the activity layout, outside the container, so each screen switch
        // sets all of them.
        findViewById(R.id.home_banner).setVisibility(itemId == R.id.drawer_item_home ? View.VISIBLE : View.GONE);
        findViewById(R.id.fab_contact).setVisibility(itemId == R.id.drawer_item_contact ? View.VISIBLE : View.GONE);
        findViewById(R.id.fab_request).setVisibility(itemId == R.id.drawer_item_request ? View.VISIBLE : View.GONE);
    }

    /** The icons screen: a tab of icons for each category of IconsFragmentAdapter. */
    public static class IconsScreen extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_icons, container, false);
            ViewPager pager = (ViewPager) view.findViewById(R.id.icon_pager);
            // The child fragment manager makes the tab fragments belong to this screen, so they go
            // with it.
            pager.setAdapter(new IconsFragmentAdapter(getChildFragmentManager(), getActivity()));
            ((TabLayout) view.findViewById(R.id.icon_tabs)).setupWithViewPager(pager);
            return view;
        }
    }
}
