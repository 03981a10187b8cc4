/*
 * Drives the icon request screen against a local UserIconsServer and a shadow package manager
 * holding four fake launcher apps. setUp starts the server, points the iconrequests.url property
 * at it, resets WorkManager, installs the apps and waits until the list has rows. Each test then
 * swipes cards or presses the request button and reads the outcome from the started activities,
 * the mailed zip or the server's stored rows. tearDown clears the property and stops the server,
 * so no test sends to another's server.
 */
package com.pririrex.piptec.fragment;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;

import example.iconrequests.UserIconsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The icon request screen of MainActivity: the list of launcher apps without an icon, the e-mail and the upload. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class IconRequestFragTest {

    /**
     * Holds the server's TSV store, so each test starts with no uploaded rows.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    private MainActivity activity;
    private UserIconsServer server;

    @Before
    public void setUp() throws Exception {
        server = new UserIconsServer(new File(folder.getRoot(), "usericons.tsv"), 0);
        server.start();
        // Set before the activity is built, so the upload started from the screen reaches this
        // test's server.
        System.setProperty("iconrequests.url", server.getUrl());

        app = RuntimeEnvironment.getApplication();
        // Clearing the delegate drops the WorkManager of an earlier test, so initialize can set
        // one up for this application.
        WorkManagerImpl.setDelegate(null);
        WorkManager.initialize(app, new Configuration.Builder().build());
        install("com.example.zebra", "com.example.zebra.ZebraActivity", "Zebra");
        install("com.example.notes", "com.example.notes.NotesActivity", "My Notes");
        // My Notes' icon is not a bitmap, as adaptive and vector icons are not.
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(Color.GREEN);
        shape.setSize(40, 30);
        // This must follow install, which gives every package a 48 by 48 bitmap icon; the 40 by 30
        // size is what the zipped PNG is later checked against.
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.notes", shape);
        install("com.example.alpha", "com.example.alpha.Main", "Alpha");
        // appfilter has an icon for Settings: it is not listed.
        install("com.android.settings", "com.android.settings.Settings", "Settings");

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainActivity.showIconRequestScreen(activity);
        // One idle commits the screen's fragment; the list then fills from a background task, so
        // the condition polls until the adapter exists and has a row.
        idle();
        waitFor(new Condition() {
            public boolean done() {
                return recycler().getAdapter() != null && recycler().getAdapter().getItemCount() > 0;
            }
        });
    }

    @After
    public void tearDown() {
        System.clearProperty("iconrequests.url");
        server.stop();
    }

    @Test
    public void listsTheLauncherAppsWithoutAnIconByLabelAndSwipingRemovesOne() throws Exception {
        // Rows are sorted by label, not by install order, which was Zebra, My Notes, Alpha.
        assertEquals(Arrays.asList("Alpha", "My Notes", "Zebra"), titles());

        // Position 1 is My Notes; later rows move up, so the two swipes at 0 below remove Alpha
        // and then Zebra.
        swipe(1);
        assertEquals(Arrays.asList("Alpha", "Zebra"), titles());

        // With every app swiped away, the button sends nothing.
        swipe(0);
        swipe(0);
        assertEquals(0, recycler().getAdapter().getItemCount());
        activity.findViewById(R.id.fab_request).performClick();
        // Nothing can be polled for here, so a fixed 200 ms sleep and an idle give a background
        // send time to start an activity before its absence is checked.
        Thread.sleep(200);
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendMailsTheRequestWithTheZipOfIconsAndAppfilter() throws Exception {
        swipe(2); // Zebra stays out
        activity.findViewById(R.id.fab_request).performClick();
        waitFor(new Condition() {
            public boolean done() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // The started activity carries the mail intent in EXTRA_INTENT, as a chooser from
        // Intent.createChooser does.
        Intent email = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{app.getString(R.string.app_email)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // Each app appears as its label, its package/activity component and a store link, one per
        // line.
        assertTrue(body, body.contains("Alpha\ncom.example.alpha/com.example.alpha.Main\n"
                + "https://play.google.com/store/apps/details?id=com.example.alpha\n"));
        assertTrue(body, body.contains("My Notes\ncom.example.notes/com.example.notes.NotesActivity\n"));
        assertTrue(body, !body.contains("Zebra"));

        // The zip is a temp file of the temp-file provider, read back through the attachment's URI.
        Map<String, byte[]> zip = unzip((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM));
        // One PNG per app left in the list, named after its label, as My Notes gives my_notes,
        // plus appfilter.xml, all under files/.
        assertEquals(new java.util.TreeSet<>(Arrays.asList("files/alpha.png", "files/my_notes.png", "files/appfilter.xml")),
                zip.keySet());
        // The icon that is not a bitmap is drawn at its size.
        java.awt.image.BufferedImage png = javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(zip.get("files/my_notes.png")));
        assertEquals(40, png.getWidth());
        assertEquals(30, png.getHeight());
        String appfilter = new String(zip.get("files/appfilter.xml"), "UTF-8");
        // Each appfilter item follows a comment with the label and pairs the ComponentInfo form of
        // package/activity with the same drawable name as the PNG.
        assertTrue(appfilter, appfilter.contains("<!-- My Notes -->\n<item component=\"ComponentInfo{"
                + "com.example.notes/com.example.notes.NotesActivity}\" drawable=\"my_notes\"/>\n"));
    }

    @Test
    public void uploadPostsTheFieldsOfEachLauncherApp() throws Exception {
        activity.findViewById(R.id.fab_request).performClick();
        // Every launcher app is sent, those swiped away and those with an icon too.
        final int launcherApps = 4 + 1;
        waitFor(new Condition() {
            public boolean done() {
                try {
                    // A failed read of the store counts as not done yet, so it only delays the
                    // poll instead of ending the test.
                    return server.list().size() == launcherApps;
                } catch (IOException e) {
                    return false;
                }
            }
        });
        Map<String, Map<String, String>> byActivity = new HashMap<>();
        // Rows are keyed by their activity field, which holds the package name while class holds
        // the activity; a second row for one package would replace the first.
        for (Map<String, String> row : server.list())
            byActivity.put(row.get("activity"), row);
        Map<String, String> notes = byActivity.get("com.example.notes");
        assertEquals("My Notes", notes.get("name"));
        assertEquals("com.example.notes.NotesActivity", notes.get("class"));
        assertEquals(Build.DEVICE, notes.get("device"));
        assertEquals(Build.VERSION.RELEASE, notes.get("version"));
        assertEquals(app.getString(R.string.app_name), notes.get("theme"));
        assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date()), notes.get("date"));
        assertEquals("com.android.settings.Settings", byActivity.get("com.android.settings").get("class"));
    }

    /**
     * Registers a package with one exported activity answering MAIN with the LAUNCHER category, so
     * launcher queries find it; the label is set on both the application and the activity so
     * either lookup gives it.
     */
    private void install(String pkg, String cls, String label) throws Exception {
        ApplicationInfo ai = new ApplicationInfo();
        ai.packageName = pkg;
        ai.nonLocalizedLabel = label;
        ActivityInfo act = new ActivityInfo();
        act.packageName = pkg;
        act.name = cls;
        act.applicationInfo = ai;
        act.nonLocalizedLabel = label;
        act.exported = true;
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = ai;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pi);
        pm.addOrUpdateActivity(act);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(new ComponentName(pkg, cls), launcher);
        pm.setApplicationIcon(pkg, new BitmapDrawable(app.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
    }

    private RecyclerView recycler() {
        return (RecyclerView) activity.findViewById(R.id.recycler_view);
    }

    /**
     * Measuring and laying out the list at 1000 by 3000 px binds every row, since
     * findViewHolderForAdapterPosition gives null for a row that is not laid out.
     */
    private List<String> titles() {
        RecyclerView recycler = recycler();
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 3000);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getAdapter().getItemCount(); i++)
            titles.add(((TextView) recycler.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.app_title))
                    .getText().toString());
        return titles;
    }

    /** Swipes the card away as the screen's ItemTouchHelper does once the gesture is done. */
    private void swipe(int position) throws Exception {
        RecyclerView recycler = recycler();
        titles();
        ItemTouchHelper helper = null;
        // An attached ItemTouchHelper is one of the recycler's item decorations; the last one
        // found is used.
        for (int i = 0; i < recycler.getItemDecorationCount(); i++)
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper)
                helper = (ItemTouchHelper) recycler.getItemDecorationAt(i);
        // The callback is a private field, so reflection reaches it and onSwiped runs directly,
        // with no drag gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(helper))
                .onSwiped(recycler.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
        idle();
    }

    private Map<String, byte[]> unzip(Uri uri) throws IOException {
        Map<String, byte[]> entries = new java.util.TreeMap<>();
        // Reading through the content resolver opens the attachment URI as a receiving mail app
        // would, so the provider must serve it.
        try (ZipInputStream in = new ZipInputStream(app.getContentResolver().openInputStream(uri))) {
            // ZipInputStream ends each read at the current entry, so readAll gets only that
            // entry's bytes.
            for (ZipEntry e; (e = in.getNextEntry()) != null; )
                entries.put(e.getName(), readAll(in));
        }
        return entries;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; )
            out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private interface Condition {
        boolean done();
    }

    /** Lets the screen's background tasks run and their results reach the main thread. */
    private static void waitFor(Condition condition) throws InterruptedException {
        // Up to 500 polls, each after 10 ms of real sleep for background threads and 300 ms of
        // looper time for their posted results, about 5 s of sleep in all.
        for (int i = 0; i < 500 && !condition.done(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue("timed out", condition.done());
    }

    private static void idle() {
        // idleFor moves the main looper's clock on by 300 ms and runs every task due by then,
        // delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
}
