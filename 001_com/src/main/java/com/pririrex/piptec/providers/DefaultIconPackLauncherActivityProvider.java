/*
 * Resolves launcher activity icons from a bundled icon pack. The raw appfilter XML is parsed once
 * into a map from "package/activity" names to android.resource drawable Uris. When the pack has no
 * entry, generateActivityIcon falls back to the superclass icon; when it has one and a writable
 * output Uri was given, it copies the drawable there. clearDatabase drops the map, so the next
 * lookup parses the XML again.
 */
package com.pririrex.piptec.providers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pririrex.libs.app_db.providers.LauncherActivityProvider;
import com.pririrex.piptec.R;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class DefaultIconPackLauncherActivityProvider extends LauncherActivityProvider {
    private static final String CLASSNAME = DefaultIconPackLauncherActivityProvider.class.getName();

    @Override
    protected String getDatabaseFileName() {
        return "com.pririrex.piptecclassic.default-icon-pack-launcher-activities.sqlite";
    }

    @Override
    protected Uri generateActivityIcon(@NonNull final Uri uri, @Nullable final ContentValues values) {
        // Every rejected request returns null: missing values, an empty package or activity name,
        // or an output Uri the caller cannot write.
        Uri iconUri = null;
        if (values == null) {
            return iconUri;
        }

        final String packageName = values.getAsString("package_name");
        if (TextUtils.isEmpty(packageName)) {
            return iconUri;
        }

        final String activityClassName = values.getAsString("activity_class_name");
        if (TextUtils.isEmpty(activityClassName)) {
            return iconUri;
        }

        // check output Uri
        final String outputUriAsString = values.getAsString("output_uri");
        // An empty or absent output_uri means no copy is made, and the pack's resource Uri is
        // returned as it is.
        final Uri outputUri = TextUtils.isEmpty(outputUriAsString) ? null : Uri.parse(outputUriAsString);
        if (outputUri != null && !isWritableByCaller(outputUri)) {
            return iconUri;
        }

        // Built to match the appfilter keys: package com.example.app with activity
        // com.example.app.Main gives com.example.app/com.example.app.Main.
        final String componentName = packageName + "/" + activityClassName;
        final Map<String, Uri> mapIcons = checkToLoadMapAppsIcons();

        iconUri = mapIcons.get(componentName);
        if (iconUri == null) {
            // get the default icon
            final Uri defaultIconUri = super.generateActivityIcon(uri, values);
            // Only a file: Uri from the superclass is turned into a shareable provider Uri; any
            // other scheme, or null, yields null.
            if (defaultIconUri != null && "file".equals(defaultIconUri.getScheme()))
                iconUri = LauncherIconFileProvider.getShareableUri(getContext(), LauncherIconFileProvider.class, new File(defaultIconUri.getPath()));
            else iconUri = null;
        } else if (outputUri != null) {
            // Copies the resource into outputUri in 8 KB chunks; on success the result becomes
            // outputUri rather than the resource Uri.
            try {
                InputStream in = getContext().getContentResolver().openInputStream(iconUri);
                try {
                    OutputStream output = getContext().getContentResolver().openOutputStream(outputUri);
                    try {
                        final byte[] buffer = new byte[8192];
                        for (int read; (read = in.read(buffer)) >= 0; ) {
                            output.write(buffer, 0, read);
                            // Checked after each chunk, so an interrupted thread stops copying;
                            // bytes already written stay in the output.
                            if (Thread.currentThread().isInterrupted()) {
                                iconUri = null;
                                break;
                            }
                        }
                        // an interrupted copy leaves iconUri null
                        if (iconUri != null)
                            iconUri = outputUri;
                    } finally {
                        if (output != null)
                            output.close();
                    }
                } finally {
                    if (in != null)
                        in.close();
                }
            } catch (Throwable t) {
                // Any failure, including a null stream that makes read throw, ends with a null
                // result.
                t.printStackTrace();
                iconUri = null;
            }
        }
        return iconUri;
    }

    /**
     * Synchronized, so concurrent callers share one parse. The map is assigned before parsing, so
     * after a failure it stays empty or partly filled until clearDatabase resets it.
     */
    @NonNull
    private synchronized Map<String, Uri> checkToLoadMapAppsIcons() {
        if (mMapAppsIcons != null) {
            return mMapAppsIcons;
        }
        mMapAppsIcons = new HashMap<>();

        XmlPullParserFactory factory;
        try {
            factory = XmlPullParserFactory.newInstance();
        } catch (Throwable t) {
            t.printStackTrace();
            return mMapAppsIcons;
        }

        try {
            final XmlPullParser xpp = factory.newPullParser();
            final InputStream is = getContext().getResources().openRawResource(R.raw.appfilter);
            try {
                xpp.setInput(is, null);
                // Any tag with both component and drawable attributes is used, whatever the tag's
                // name.
                for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            // attributes are only available on the start tag
                            String componentName = xpp.getAttributeValue(null, "component");
                            if (componentName != null)
                                componentName = componentName.trim();
                            if (TextUtils.isEmpty(componentName)) {
                                break;
                            }
                            // ComponentInfo{com.example.app/com.example.app.Main} becomes
                            // com.example.app/com.example.app.Main; a value without the wrapper
                            // passes unchanged.
                            componentName = componentName.replaceAll("(^ComponentInfo\\{)|(\\}$)", "").trim();
                            if (TextUtils.isEmpty(componentName)) {
                                break;
                            }

                            String drawableName = xpp.getAttributeValue(null, "drawable");
                            if (drawableName != null)
                                drawableName = drawableName.trim();
                            if (TextUtils.isEmpty(drawableName)) {
                                break;
                            }

                            // A later entry for the same component replaces an earlier one. The
                            // Uri uses this app's package as authority and drawable/name as its
                            // path.
                            mMapAppsIcons.put(
                                    componentName
                                    , new Uri.Builder()
                                            .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                                            .authority(getContext().getPackageName())
                                            .appendPath("drawable")
                                            .appendPath(drawableName)
                                            .build()
                            );
                            break;

                        default:
                    }
                }
            } finally {
                if (is != null)
                    is.close();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return mMapAppsIcons;
    }

    /**
     * Returns null once a file is deleted, and the given Uri when nothing was removed; missing
     * values or icon_uri also give null.
     */
    @Override
    protected Uri deleteIconUri(@NonNull Uri uri, @Nullable ContentValues values) {
        Uri deletedIconUri = null;

        if (values == null) {
            return deletedIconUri;
        }

        final String iconUriAsString = values.getAsString("icon_uri");
        if (TextUtils.isEmpty(iconUriAsString)) {
            return deletedIconUri;
        }

        deletedIconUri = Uri.parse(iconUriAsString);

        final String scheme = deletedIconUri.getScheme();
        // Pack icons are app resources and cannot be deleted, so they come back as not removed.
        if (ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme)) {
            return deletedIconUri;
        }

        // When getFile maps the Uri to a LauncherIconFileProvider file, it is deleted here;
        // otherwise the superclass handles deletion.
        final File iconFile = LauncherIconFileProvider.getFile(getContext(), LauncherIconFileProvider.class, deletedIconUri);
        if (iconFile != null) {
            deletedIconUri = iconFile.delete() ? null : deletedIconUri;
            return deletedIconUri;
        } else {
            // the icon may be a File from super class
            deletedIconUri = super.deleteIconUri(uri, values);
        }

        return deletedIconUri;
    }

    @Override
    protected synchronized void clearDatabase() {
        // Dropping the map makes the next icon request reparse the appfilter XML. The lock keeps
        // this reset from interleaving with a parse.
        super.clearDatabase();

        if (mMapAppsIcons != null) {
            mMapAppsIcons.clear();
            mMapAppsIcons = null;
        }
    }

    /**
     * Null means not yet loaded; read and reset only under the instance lock.
     */
    private Map<String, Uri> mMapAppsIcons;
}
