/*
 * Runs the app under Robolectric as a host would and records what happens in target/start.txt.
 * start reads system properties and first acquires and releases each provider of the package so
 * they are installed. It then either queries a content URI, or builds an intent and dispatches on
 * the component's class. Activities are set up, and each started activity of this package is
 * followed in turn; services get create and one start command; receivers get onReceive directly.
 * The text of visible views, toasts, started services and broadcasts is printed, and the last
 * screen is saved as a PNG.
 */
package com.pririrex.piptec;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): does the host's part as Android would, and no more. Robolectric has created
 * the application of the manifest; this starts the manifest's launcher activity from the launcher
 * intent, or the component named by {@code -Dstart.component} (an activity, service or broadcast
 * receiver, sent {@code -Dstart.action} and the extras {@code -Dstart.extras=key=value,...}), or
 * queries {@code -Dstart.uri} through the content resolver. It lets the main looper run, starts the
 * program's own activity that a started activity starts in turn, prints the text on screen (or what
 * the service, receiver or provider gave) and saves target/start.png.
 * The default test run skips this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Opened at the top of start() with autoflush on; every helper writes through it.
     */
    private PrintStream out;

    @Test
    public void start() throws Exception {
        // A relative path, resolved against the working directory. The target directory must
        // already exist, or FileOutputStream throws.
        out = new PrintStream(new FileOutputStream("target/start.txt"), true);
        Application app = RuntimeEnvironment.getApplication();
        // An empty string means no component was given; the same holds for the uri.
        String component = System.getProperty("start.component", "");
        String uri = System.getProperty("start.uri", "");
        out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        // Android installs the app's providers as it starts it (WorkManager's initialiser among them).
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers)
            app.getContentResolver().acquireContentProviderClient(provider.authority.split(";")[0]).close();

        // A URI takes precedence: the component, action and extras are then ignored.
        if (!uri.isEmpty()) {
            query(app, Uri.parse(uri));
            return;
        }
        Intent intent = new Intent(System.getProperty("start.action", Intent.ACTION_MAIN));
        // Each comma-separated pair is split at its first equals sign, so "a=b=c" gives key a and
        // value "b=c". Pairs without "=", such as the empty default, are skipped, and every value
        // is a string.
        for (String pair : System.getProperty("start.extras", "").split(",")) {
            if (pair.contains("="))
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        // Without a component, the launcher intent replaces the one built above, so start.action
        // and start.extras are dropped.
        if (component.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
            if (found.isEmpty())
                throw new IllegalStateException("the manifest has no launcher activity: name one with -Dstart.component");
            component = found.get(0).activityInfo.name;
            intent = launcher;
        }
        // Class.forName throws if the name is not on the classpath. The intent is given the same
        // name as its component.
        Class<?> type = Class.forName(component);
        intent.setClassName(app, component);

        // The kinds are checked in this order. A type that matches none of the four is loaded, but
        // nothing is started and only the application line is printed.
        if (Activity.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            Activity activity = Robolectric.buildActivity((Class<? extends Activity>) type, intent).setup().get();
            idle();
            out.println("activity: " + component);
            // The host starts the program's own activity that this one started (the licence check's answer).
            for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null && next.getComponent() != null
                    && app.getPackageName().equals(next.getComponent().getPackageName());
                    next = shadowOf(activity).getNextStartedActivity()) {
                activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                        .setup().get();
                idle();
                out.println("activity: " + next.getComponent().getClassName());
            }
            View screen = activity.getWindow().getDecorView();
            printText(screen);
            screenshot(screen);
        } else if (Service.class.isAssignableFrom(type)) {
            @SuppressWarnings("unchecked")
            Service service = Robolectric.buildService((Class<? extends Service>) type, intent).create()
                    .startCommand(0, 1).get();
            idle();
            out.println("service: " + component);
            printResults(service);
        } else if (BroadcastReceiver.class.isAssignableFrom(type)) {
            // The receiver must have a no-argument constructor. It is called directly with the
            // application as its context, not through a broadcast.
            BroadcastReceiver receiver = (BroadcastReceiver) type.getDeclaredConstructor().newInstance();
            receiver.onReceive(app, intent);
            idle();
            out.println("receiver: " + component);
            printResults(app);
        } else if (ContentProvider.class.isAssignableFrom(type)) {
            // Providers are reached only through start.uri, where the content resolver does the
            // instantiation.
            throw new IllegalArgumentException("a provider is queried: give -Dstart.uri=content://...");
        }
    }

    private static void idle() {
        // Runs every task queued on the paused main looper, including tasks that those tasks
        // queue, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void query(Context context, Uri uri) {
        // Prints the row count and then each row as name=value pairs read with getString. A null
        // cursor prints "no cursor", and the loop guard stops at once.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            out.println("query: " + uri + " -> " + (cursor == null ? "no cursor" : cursor.getCount() + " rows"));
            while (cursor != null && cursor.moveToNext()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.append(i == 0 ? "" : ", ").append(cursor.getColumnName(i)).append('=').append(cursor.getString(i));
                out.println("  " + row);
            }
        }
    }

    /** What a service or receiver leaves for the user or the system: toasts, started services, broadcasts. */
    private void printResults(Context context) {
        org.robolectric.shadows.ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        if (ShadowToast.getTextOfLatestToast() != null)
            out.println("toast: " + ShadowToast.getTextOfLatestToast());
        // Started services are taken one by one until none remain. The broadcast list is read
        // without being consumed.
        for (Intent started = app.getNextStartedService(); started != null; started = app.getNextStartedService())
            out.println("started service: " + started);
        for (Intent sent : app.getBroadcastIntents())
            out.println("broadcast: " + sent);
    }

    private void printText(View view) {
        // A view that is not VISIBLE is skipped together with all its children. TextViews with
        // empty text print nothing.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                printText(((ViewGroup) view).getChildAt(i));
        }
    }

    private void screenshot(View screen) throws Exception {
        // Math.max(1, ...) keeps the bitmap at least 1 by 1, since createBitmap rejects a zero
        // width or height, which a view that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                                            Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start.png");
        try (FileOutputStream png = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        out.println("screenshot: " + file.getAbsolutePath());
    }
}
