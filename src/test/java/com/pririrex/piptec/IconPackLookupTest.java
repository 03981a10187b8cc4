/*
 * Checks under Robolectric that the app answers the intent actions launchers use to find icon
 * packs, and that its appfilter XML maps components to drawables that exist. Each action is first
 * resolved against the package manager. The parsed XML resource is then walked event by event,
 * collecting each item's component and loading its drawable. Finally the collected components are
 * compared in document order.
 */
package com.pririrex.piptec;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** A launcher's lookup of icon packs: the pack by each launcher's action, then its appfilter from res/xml. */
@RunWith(RobolectricTestRunner.class)
public class IconPackLookupTest {

    @Test
    public void launchersFindThePackAndADrawableForEachMappedActivity() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // Each of these four actions must resolve to exactly one activity, LicenseActivity in this
        // package. The action is passed as the assertion message, so a failure names the action
        // that broke.
        for (String action : new String[]{"org.adw.launcher.THEMES", "com.gau.go.launcherex.theme",
                "com.novalauncher.THEME", "com.anddoes.launcher.THEME"}) {
            List<ResolveInfo> found = pm.queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY);
            assertEquals(action, 1, found.size());
            assertEquals(app.getPackageName(), found.get(0).activityInfo.packageName);
            assertEquals(LicenseActivity.class.getName(), found.get(0).activityInfo.name);
        }

        String pack = app.getPackageName();
        // Resources are fetched through the package manager by package name, as a launcher in
        // another process would fetch them.
        Resources resources = pm.getResourcesForApplication(pack);
        List<String> mapped = new ArrayList<>();
        try (XmlResourceParser parser = resources.getXml(resources.getIdentifier("appfilter", "xml", pack))) {
            // The loop ends at END_DOCUMENT. Only start tags named item are examined, so other
            // elements and text are passed over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"item".equals(parser.getName()))
                    continue;
                mapped.add(parser.getAttributeValue(null, "component"));
                // getIdentifier gives 0 for an unknown drawable name, and getDrawable then throws,
                // so an item naming a missing drawable fails the test.
                int drawable = resources.getIdentifier(parser.getAttributeValue(null, "drawable"), "drawable", pack);
                assertNotNull(resources.getDrawable(drawable, null));
            }
        }
        // Order matters: the list holds the components in the order their item tags appear in the
        // file.
        assertEquals(Arrays.asList("ComponentInfo{com.android.settings/com.android.settings.Settings}",
                "ComponentInfo{com.android.calculator2/com.android.calculator2.Calculator}",
                "ComponentInfo{com.android.camera2/com.android.camera.CameraLauncher}"), mapped);
    }
}
