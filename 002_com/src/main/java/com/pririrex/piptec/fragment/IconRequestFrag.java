/*
 * Lists the device's launcher activities in a swipeable grid and turns what is left of that list
 * into an icon request. AppIconsLoader reads, filters and sorts the apps off the main thread and
 * fills the adapter; while it runs, mAppIconsLoader is non-null and the floating button does
 * nothing. A tap runs sendApps, which may post every launcher app as form data on a separate
 * thread. It then writes a PNG per listed app and an appfilter.xml into the external cache and
 * zips them into a temp file that expires a day later. It hands a text body and that zip to the
 * host activity, which must implement TaskCallbacks.
 */
package com.pririrex.piptec.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.NameValuePair;
import ch.boye.httpclientandroidlib.client.HttpClient;
import ch.boye.httpclientandroidlib.client.entity.UrlEncodedFormEntity;
import ch.boye.httpclientandroidlib.client.methods.HttpPost;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import ch.boye.httpclientandroidlib.params.HttpProtocolParams;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.Files;
import com.pririrex.libs.commons.utils.Networks;
import com.pririrex.libs.commons.utils.PackageManagerHelper;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.R;
import com.pririrex.piptec.ThemeApp;
import com.pririrex.piptec.fragment.adapters.IconRequestAdapter;
import com.pririrex.piptec.fragment.adapters.IconRequestListItems;
import com.pririrex.piptec.util.CurrentActivities;

import bratania.android.tfp.TempFileProvider;
import bratania.android.tfp.TempFileCleanerService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/*
 * Lists launcher apps so the user can request icons for them. The request is built as
 * a text body plus a zip file holding the app icons and an appfilter.xml.
 */

public class IconRequestFrag extends Fragment {

    /**
     * Used both as the analytics event label and as the log tag.
     */
    public static final String FRAG_TAG = "icon_request";
    private static final String CLASSNAME = IconRequestFrag.class.getSimpleName();

    RecyclerView mRecyclerView;
    private AppIconsLoader mAppIconsLoader;
    private IconRequestAdapter mAdapter;
    /**
     * Set in onAttach and cleared in onDetach; both tasks check for null before calling back, so a
     * result that arrives while the fragment is detached is dropped.
     */
    private TaskCallbacks mCallbacks;

    private FloatingActionButton mFabRequest;
    public Button button;

    /**
     * Finished in onDetach when one is open.
     */
    public ActionMode mActionMode;
    public ProgressBar mProgressBar;

    @Override
    public void onAttach(Activity activity) {
        // The cast below throws ClassCastException when the host does not implement TaskCallbacks,
        // so attaching fails at once rather than when a task finishes.
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        mCallbacks = (TaskCallbacks) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Retaining the instance keeps the fragment, and with it a running AppIconsLoader and its
        // field, across configuration changes; onDestroy, which stops the loader, then runs only
        // when the fragment is really removed.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_icon_request_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // The button and the spinner belong to the activity's layout, not to this fragment's view,
        // so they are looked up through getActivity().
        mFabRequest = (FloatingActionButton) getActivity().findViewById(R.id.fab_request);
        mFabRequest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap does nothing while the loader is still running or when the list is empty,
                // so a request is never built from a partial or empty list.
                if (mAppIconsLoader == null && mAdapter.getItemCount() != 0) {
                    AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
                            .send(new HitBuilders.EventBuilder("UX", "Send Icon Request")
                            .setLabel(FRAG_TAG)
                            .build());
                    sendApps task = new sendApps();
                    task.execute();
                }
            }
        });

        // The spinner is only visible during this synchronous setup; AppIconsLoader.onPreExecute
        // shows it again while apps load.
        mProgressBar = ((ProgressBar) getActivity().findViewById(R.id.base_progressSpinner));
        mProgressBar.setVisibility(View.VISIBLE);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        mRecyclerView.setHasFixedSize(true);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.column_count_card_request)));

        mAdapter = new IconRequestAdapter(getActivity());

        mRecyclerView.setAdapter(mAdapter);

        // Drag directions are 0 and swipe directions are left and right, so items cannot be moved
        // but can be swiped away either way.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback = new ItemTouchHelper.SimpleCallback
                (0, ItemTouchHelper.RIGHT | ItemTouchHelper.LEFT) {

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                Log.d("Adapter position", Integer.toString(viewHolder.getAdapterPosition()));
                // A swiped app leaves the adapter's list, so it is left out of the request that
                // sendApps builds from mAdapter.getList().
                mAdapter.removeAt(viewHolder.getAdapterPosition());
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(mRecyclerView);

        mProgressBar.setVisibility(View.GONE);

        Snackbar snackbar = Snackbar.make(mRecyclerView, (getString(R.string.icon_request_message)),
                Snackbar.LENGTH_LONG);

        // The getColor overload that takes a Theme exists only from API 23; older releases use the
        // single-argument form.
        if (Build.VERSION.SDK_INT >= 23) {
            snackbar.setActionTextColor(getResources().getColor(R.color.primary, getContext().getTheme()));
        } else {
            snackbar.setActionTextColor(getResources().getColor(R.color.primary));
        }

        snackbar.show();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The loader starts here, after onViewCreated has set mAdapter and mProgressBar, which its
        // callbacks use.
        startAppIconsLoader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sent on every start, so returning to the fragment counts as another open.
        AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
                .send(new HitBuilders.EventBuilder("UI", "Open")
                .setLabel(FRAG_TAG)
                .build());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mActionMode != null) {
            mActionMode.finish();
        }
        mCallbacks = null;
    }

    @Override
    public void onDestroy() {

        // Cancelling first means onCancelled, not onPostExecute, runs, so the adapter is not
        // updated after the fragment is destroyed.
        stopAppIconsLoader();
        super.onDestroy();
    }

    /**
     * Start loading all apps.
     */
    private synchronized void startAppIconsLoader() {
        if (mAppIconsLoader == null) {
            mAppIconsLoader = new AppIconsLoader();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAppIconsLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mAppIconsLoader.execute();
            }
        }
    }

    private synchronized void stopAppIconsLoader() {
        // cancel(true) may interrupt the worker, and doInBackground checks isCancelled between
        // items; clearing the field lets a later start create a new loader.
        if (mAppIconsLoader != null) {
            mAppIconsLoader.cancel(true);
            mAppIconsLoader = null;
        }
    }

    /**
     * Runs sendToSQL on a plain thread that is not tied to the fragment's lifecycle, so posting
     * the app list does not delay building the zip in sendApps.
     */
    public void startSQL() {
        // Carry on the "sendToSQL" in a new thread
        Thread background = new Thread(new Runnable() {
            public void run() {
                sendToSQL();
            }
        });
        background.start();
    }

    /**
     * Queries all launcher activities again, unfiltered and including swiped-away ones, and posts
     * one form per app, one after another on the calling thread. sendData catches its own errors,
     * so one failed post does not stop the rest; any other exception logs to Crashlytics and ends
     * the loop.
     */
    public void sendToSQL() {
        PackageManager manager = getActivity().getPackageManager();
        List<ResolveInfo> appList = PackageManagerHelper.queryIntentActivities(getContext(),
                new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER), 0);

        // If no launcher apps are found, nothing is sent
        if (appList == null || appList.isEmpty()) {
            Log.i(FRAG_TAG, "Done!");
        } else {
            try {
                final int len = appList.size();
                // The time is taken once before the loop, so every app in one run gets the same
                // date string: day, abbreviated month name in the default locale, and four-digit
                // year.
                Calendar c = Calendar.getInstance();

                System.out.println("Current time => " + c.getTime());
                SimpleDateFormat df = new SimpleDateFormat("dd-MMM-yyyy");

                for (int x = 0; x < len; x++) {
                    ResolveInfo ri = appList.get(x);
                    String appName = ri.loadLabel(manager).toString();
                    String pkg = ri.activityInfo.packageName;
                    String cls = ri.activityInfo.name;
                    String device = Build.DEVICE;
                    String version = Build.VERSION.RELEASE;
                    String theme = ThemeApp.getAppContext().getResources().getString(R.string.app_name);
                    String date = df.format(c.getTime());

                    // Seven fields per app, matching the initial capacity.
                    ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(7);
                    nameValuePairs.add(new BasicNameValuePair("name", appName));
                    nameValuePairs.add(new BasicNameValuePair("activity", pkg));
                    nameValuePairs.add(new BasicNameValuePair("class", cls));
                    nameValuePairs.add(new BasicNameValuePair("device", device));
                    nameValuePairs.add(new BasicNameValuePair("version", version));
                    nameValuePairs.add(new BasicNameValuePair("theme", theme));
                    nameValuePairs.add(new BasicNameValuePair("date", date));
                    sendData(nameValuePairs);
                }
            } catch (Exception e) {
                Crashlytics.getInstance().core.logException(e);
            }
            Log.i(FRAG_TAG, "Done!");
        }
    }

    /**
     * Builds a new client for each post and turns off Expect: 100-continue, so the form body goes
     * out with the first request. The endpoint comes from the "iconrequests.url" system property,
     * with a fixed address as fallback. Only the status line is logged; any error is logged and
     * swallowed.
     */
    private void sendData(ArrayList<NameValuePair> postData) {
        try {
            HttpClient httpclient = new DefaultHttpClient();
            HttpProtocolParams.setUseExpectContinue(httpclient.getParams(), false);
            HttpPost httppost = new HttpPost(System.getProperty("iconrequests.url", "http://www.icon-requests.example/usericons.php"));

            httppost.setEntity(new UrlEncodedFormEntity(postData));

            HttpResponse response = httpclient.execute(httppost);

            Log.i("postData", response.getStatusLine().toString());
        } catch (Exception e) {
            Crashlytics.getInstance().core.logException(e);
            Log.e("log_tag", "Error:  " + e.toString());
        }
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. Returns the
     * result of deleting the path itself, so a path that does not exist yields false.
     */
    public static boolean deleteDirectory(File path) {
        if (path.exists()) {
            File[] files = path.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    deleteDirectory(files[i]);
                } else {
                    files[i].delete();
                }
            }
        }
        return (path.delete());
    }

    private static final String SD = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Sizes both the zip output buffer and zip_folder's read buffer.
     */
    private static final int BUFFER = 2048;

    /**
     * Creates nothing and returns false unless the source is both readable and writable. With
     * keep_path_structure, entry names start with the source folder's own name, e.g.
     * "files/appfilter.xml". Without it, zip_folder flattens every file to its bare name. Returns
     * true only if the stream closed without an IOException.
     */
    public static boolean createZipFile(File src_path, boolean keep_path_structure, File out_file) {
        boolean result = false;
        if (src_path.canRead() && src_path.canWrite()) {
            try {
                ZipOutputStream zip_out = new ZipOutputStream(new BufferedOutputStream(
                        new FileOutputStream(out_file), BUFFER));
                if (keep_path_structure) {
                    zipFile(src_path, zip_out, "");
                } else {
                    File[] files = src_path.listFiles();
                    for (File file : files) {
                        zip_folder(file, zip_out);
                    }
                }
                zip_out.close();
                result = true;
            } catch (FileNotFoundException e) {
                Crashlytics.getInstance().core.logException(e);
            } catch (IOException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
        return result;
    }

    /**
     * Each file's entry name is the accumulated prefix plus its name; a directory adds "name/" to
     * the prefix and recurses, so an empty directory yields no entry. A missing file is skipped
     * silently, and a ZipException for one entry is logged and the walk goes on.
     */
    public static void zipFile(File file, ZipOutputStream out, String path) throws IOException {
        if (!file.exists()) {
            return;
        }

        byte[] buf = new byte[1024];
        // Listed before the type check; for a plain file this is null but is read only in the
        // directory branch.
        String[] files = file.list();

        if (file.isFile()) {
            FileInputStream in = new FileInputStream(file.getAbsolutePath());

            try {
                out.putNextEntry(new ZipEntry(path + file.getName()));
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } catch (ZipException e) {
                Crashlytics.getInstance().core.logException(e);
            } finally {
                if (out != null) out.closeEntry();
                if (in != null) in.close();
            }
        } else if (files.length > 0) {
            for (String s : files) {
                zipFile(new File(file, s), out, path + file.getName() + "/");
            }
        }
    }

    /**
     * Flattens the tree: every file's entry is named by its file name alone, so two files with the
     * same name in different subfolders would make putNextEntry throw ZipException for the second.
     */
    private static void zip_folder(File file, ZipOutputStream zout) throws IOException {
        String file_names;
        String[] list;
        byte[] data = new byte[BUFFER];
        int len;
        if (file.isFile()) {
            ZipEntry entry = new ZipEntry(file.getName());
            zout.putNextEntry(entry);
            BufferedInputStream instream = new BufferedInputStream(
                    new FileInputStream(file));
            while ((len = instream.read(data, 0, BUFFER)) != -1) {
                zout.write(data, 0, len);

            }
            zout.closeEntry();
            instream.close();

        } else if (file.isDirectory()) {
            list = file.list();
            for (int i = 0, n = list.length; i < n; i++) {
                // The child path is rebuilt by joining the parent path and the name with "/".
                file_names = file.getPath() + "/" + list[i];
                zip_folder(new File(file_names), zout);
            }

        }
    }

    /**
     * Lowercases, then replaces each character outside a-z, 0-9 and underscore with one
     * underscore, e.g. "Foo-Bar 2" becomes "foo_bar_2"; accented letters also become underscores.
     * Two labels that map to the same name share one PNG file, and the later one overwrites the
     * earlier.
     */
    private static String drawableName(String name) {
        return name.toLowerCase().replaceAll("[^a-z0-9_]", "_");
    }

    public class sendApps extends AsyncTask<Void, Void, StringBuilder> {

        /**
         * Set only when the list is non-empty, so the callback receives null for an empty list.
         */
        private File mTargetZipFile;

        @Override
        protected void onPreExecute() {
            // Notify the activity that task has started
            if (mCallbacks != null) {
                // Runs on the main thread before doInBackground starts.
                mCallbacks.onPreExecute2();
            }
        }

        @Override
        protected StringBuilder doInBackground(Void... voids) {

            // Posting is started only when a network is reachable and then runs alongside the zip
            // building below.
            if (Networks.isInternetAvailable(getActivity())) {
                startSQL();
            }

            // The folder is wiped and "files" recreated, so icons from an earlier request cannot
            // end up in this zip.
            File baseFolder = Files.getExternalCacheDir(getContext(), "IconRequest");
            File mAppFilter = new File(baseFolder, "files");

            deleteDirectory(baseFolder);
            mAppFilter.mkdirs();

            StringBuilder sb = new StringBuilder();
            StringBuilder sbXML = new StringBuilder();
            // Declared outside the loop so that afterwards it equals the list size; non-zero means
            // at least one app was listed.
            int i = 0;
            sb.append("I am using " + Build.DEVICE + " with Android version " + Build.VERSION.RELEASE + "\n\n");
            sb.append("Please add these apps to your list of request :");
            sb.append("\n\n");

            List<IconRequestListItems> appList = mAdapter.getList();
            for (i = 0; i < appList.size(); i++) {
                // One appfilter entry per app; the drawable name is the lowercased label with
                // spaces and other characters not allowed in resource names turned into
                // underscores, for example "My App" becomes "my_app".
                sbXML.append("<!-- " + appList.get(i).getName().replaceAll("-{2,}", "-") + " -->" + "\n" + "<item component=\"ComponentInfo{" + appList.get(i).getPkgname() + "/" + appList.get(i).getClassname()
                        + "}\"" + " drawable=\"" + drawableName(appList.get(i).getName()) + "\"/>" + "\n");

                // Each app adds its label, its package/class component, a store link built from
                // the package name, and a blank line.
                sb.append(appList.get(i).getName() + "\n");
                sb.append(appList.get(i).getPkgname() + "/" + appList.get(i).getClassname());
                sb.append("\n");
                sb.append("https://play.google.com/store/apps/details?id=" + appList.get(i).getPkgname());
                sb.append("\n");
                sb.append("\n");

                // An icon that is not a bitmap (adaptive, vector, ...) is drawn at its intrinsic size.
                Drawable icon = appList.get(i).getImage();
                Bitmap bitmap;
                if (icon instanceof BitmapDrawable) {
                    bitmap = ((BitmapDrawable) icon).getBitmap();
                } else {
                    bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                }

                FileOutputStream fOut;
                try {
                    // PNG is lossless, so the quality value 100 has no effect. A write failure is
                    // swallowed, leaving that app's appfilter entry without an icon file.
                    fOut = new FileOutputStream(new File(mAppFilter, drawableName(appList.get(i).getName()) + ".png"));
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                } catch (FileNotFoundException e) {
                } catch (IOException e) {
                }
            }

            // With an empty list, no XML or zip is made and only the header text is returned.
            if (i != 0) {

                try {
                    FileWriter fstream = new FileWriter(new File(mAppFilter, "appfilter.xml"));
                    BufferedWriter out = new BufferedWriter(fstream);
                    out.write(sbXML.toString());
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returning null hands the callback a null text and a null zip.
                    return null;
                }

                // 24 h is 86,400,000 ms after now.
                final long tempFileExpirationDate = System.currentTimeMillis() + 24 * 60 * 60 * 1000 /* 24 hours */;

                // The file name starts with the device and release joined by a dash, e.g. "foo-9",
                // and ends in ".zip".
                mTargetZipFile = TempFileProvider.newTempFile(getContext(), tempFileExpirationDate,
                        Build.DEVICE + "-" + Build.VERSION.RELEASE, ".zip", null);

                // Structure is kept, so entries sit under "files/"; the boolean result is not
                // checked.
                createZipFile(mAppFilter, true, mTargetZipFile);

                // Once zipped, the loose files are removed; only the temp zip remains.
                deleteDirectory(mAppFilter);
                // Cleanup is scheduled one second after the expiry time, so the file has already
                // expired when the cleaner runs.
                TempFileCleanerService.scheduleToCleanupTempFiles(
                        getContext(),
                        1000L + tempFileExpirationDate
                );
            }
            return sb;
        }

        @Override
        protected void onPostExecute(StringBuilder result) {
            if (mCallbacks != null) {
                mCallbacks.onPostExecute2(result, mTargetZipFile);
            }
        }
    }

    private class AppIconsLoader extends AsyncTask<Void, Void, List<IconRequestListItems>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before loading starts.
            mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<IconRequestListItems> doInBackground(Void... params) {
            final List<IconRequestListItems> resultList = new ArrayList<IconRequestListItems>();

            PackageManager packageManager = getContext().getPackageManager();
            Intent intentFilter = new Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> packageList = PackageManagerHelper.queryIntentActivities(getContext(),
                    intentFilter, 0);
            // Holds "package/class" strings, compared against the key built below.
            List<String> currentComponentNameList = CurrentActivities.getCurrentActivities(getContext());

            // Remove current app(s) from all apps
            int i = 0;
            // An index loop is used because remove(i) shifts later items down; i advances only
            // when an item is kept. Cancellation is checked at each step.
            while (i < packageList.size()) {
                if (isCancelled()) {
                    return null;
                }
                ResolveInfo info = packageList.get(i);
                String key = info.activityInfo.packageName + "/" + info.activityInfo.name;
                if (currentComponentNameList.contains(key)) {
                    packageList.remove(i);
                    continue;
                }
                i++;
            }

            // Sorts by application label with a Collator for locale-aware order. Labels are loaded
            // on every comparison, and a label that fails to load counts as null and sorts first.
            Collections.sort(packageList, new Comparator<ResolveInfo>() {
                private final Collator collator = Collator.getInstance();
                @Override
                public int compare(ResolveInfo o1, ResolveInfo o2) {
                    String left;
                    try {
                        left = packageManager.getApplicationLabel(o1.activityInfo.applicationInfo).toString();
                    } catch (Throwable t) {
                        left = null;
                        t.printStackTrace();
                    }
                    String right;
                    try {
                        right = packageManager.getApplicationLabel(o2.activityInfo.applicationInfo).toString();
                    } catch (Throwable t) {
                        right = null;
                        t.printStackTrace();
                    }
                    // Both null gives equal; a null left sorts before a non-null right and the
                    // reverse after it.
                    return (left == null && right == null) ? 0 : (left == null) ? -1 : (right == null) ? 1 : collator.compare(left, right);
                }
            });

            // Any exception, such as NameNotFoundException from getApplicationIcon for a package
            // removed during loading, ends the loop and returns the apps added so far.
            try {
                // Add all apps
                for (ResolveInfo info : packageList) {
                    if (isCancelled()) {
                        return null;
                    }
                    // This one package is always left out of the list.
                    String l = "com.pririrex.piptecgreen";
                    if (l.equals(info.activityInfo.packageName)) {
                        continue;
                    }
                    String appName = info.loadLabel(packageManager).toString();
                    String pkg = info.activityInfo.packageName;
                    String cls = info.activityInfo.name;
                    Drawable icon = packageManager.getApplicationIcon(pkg);
                    IconRequestListItems App_info = new IconRequestListItems(appName, pkg, cls, icon, true);
                    resultList.add(App_info);
                }
            } catch (Exception e) {
            }

            return resultList;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            mProgressBar.setVisibility(View.GONE);
            mAppIconsLoader = null;
        }

        @Override
        protected void onPostExecute(List<IconRequestListItems> resultList) {
            super.onPostExecute(resultList);
            mProgressBar.setVisibility(View.GONE);
            mAdapter.updateList(resultList);
            mAppIconsLoader = null;
        }

    }

    /**
     * Both methods are called on the main thread: onPreExecute2 before the request is built, and
     * onPostExecute2 with the text body and the zip, either of which may be null.
     */
    public interface TaskCallbacks {

        void onPreExecute2();

        void onPostExecute2(StringBuilder result, final File targetZipFile);
    }
}
