/*
 * Checks the commons utility classes against the Robolectric application: stored settings and
 * locale wrapping, date and time samples, same-day tests and screen density, cache directories and
 * disk space, job input conversion and tags, component enabled state, bitmap trimming and spinner
 * adapters. Robolectric gives each test a fresh application, so settings written in one test start
 * again from their defaults in the next.
 */
package com.pririrex.libs.commons.utils;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.work.Data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CommonsUtilsTest {

    /**
     * The application Robolectric builds for the running test; every setting and file below goes
     * through it.
     */
    private final Application context = RuntimeEnvironment.getApplication();

    /** Theme, language, favourite icons and alternate-widget flags, stored through CommonSettings. */
    @Test
    public void commonSettingsKeepThemeLanguageFavouritesAndAlternateFlags() {
        // The resource default is the light theme; values other than the two themes are ignored.
        assertEquals(CommonSettings.APP_THEME_LIGHT, CommonSettings.getAppTheme(context));
        // Dark is stored; 5 is neither theme and is dropped, so dark is what reads back.
        CommonSettings.setAppTheme(context, CommonSettings.APP_THEME_DARK);
        CommonSettings.setAppTheme(context, 5);
        assertEquals(CommonSettings.APP_THEME_DARK, CommonSettings.getAppTheme(context));

        // No language keeps the system's; a chosen one is applied to the wrapped context.
        Locale system = context.getResources().getConfiguration().getLocales().get(0);
        // With no app language stored, updateLocale returns a context still on the system's first
        // locale.
        assertEquals(system, LanguageUtils.updateLocale(context).getResources().getConfiguration().getLocales().get(0));
        CommonSettings.setAppLanguage(context, "fr");
        assertEquals("fr", CommonSettings.getAppLanguage(context));
        // After "fr" is stored, the wrapped context's first locale is French.
        assertEquals(Locale.FRENCH, LanguageUtils.updateLocale(context).getResources().getConfiguration().getLocales().get(0));

        // A shorter list hides the older entries past its end.
        CommonSettings.setFavoriteIcons(context, Arrays.asList("a", "b", "c"));
        // Three entries, then one: reading back gives just "d", not "d", "b", "c".
        CommonSettings.setFavoriteIcons(context, Arrays.asList("d"));
        assertEquals(Arrays.asList("d"), CommonSettings.getFavoriteIcons(context));

        // Keyed by widget id with no context; 12 is set, while 13 was never set and reads false.
        CommonSettings.setAppWidgetAlternate(12, true);
        assertTrue(CommonSettings.isAppWidgetAlternate(12));
        assertFalse(CommonSettings.isAppWidgetAlternate(13));
    }

    /** Date and time formats with their samples, and the screen size from the density's resources. */
    @Test
    public void dateTimeFormatsAndScreenSize() {
        // Day names and the am/pm text depend on the default locale, so it is fixed to US before
        // the samples are compared.
        Locale.setDefault(Locale.US);
        assertEquals("Thu 31.12.99", CommonRes.DateFormat.EEE_DD_MM_YY.getSample());
        assertEquals("12.31", CommonRes.DateFormat.MM_DD.getSample());
        assertEquals("11:59 pm", CommonRes.TimeFormat.HH12_MM_AM_LOWER.getSample());
        assertEquals("11:59 PM", CommonRes.TimeFormat.HH12_MM_AM_UPPER.getSample());
        assertEquals("23:59", CommonRes.TimeFormat.HH24_MM.getSample());

        // early is 00:59 and late is 23:59 on 1 March 2020, the same day; one year later with the
        // same day and month must not count.
        Calendar late = Calendar.getInstance();
        late.set(2020, Calendar.MARCH, 1, 23, 59);
        Calendar early = (Calendar) late.clone();
        early.set(Calendar.HOUR_OF_DAY, 0);
        assertTrue(DateTime.areSameDay(early.getTimeInMillis(), late.getTimeInMillis()));
        late.add(Calendar.YEAR, 1);
        assertFalse(DateTime.areSameDay(early.getTimeInMillis(), late.getTimeInMillis()));

        // Default qualifiers give medium density. "+xxhdpi" adds a density qualifier to the
        // running configuration, and getCurrentScreenSize reads it from the context's resources.
        assertEquals(CommonRes.ScreenSize.MDPI, CommonRes.ScreenSize.getCurrentScreenSize(context));
        RuntimeEnvironment.setQualifiers("+xxhdpi");
        assertEquals(CommonRes.ScreenSize.XXHDPI, CommonRes.ScreenSize.getCurrentScreenSize(context));
    }

    /** Cache directories are made (a file in the way is replaced); space is measured on the directory's volume. */
    @Test
    public void filesCacheDirsAndSpace() throws Exception {
        // A plain file named icons is made first; createNewFile is true only if nothing was there,
        // and getCacheDir must then put a directory in its place.
        assertTrue(new File(context.getCacheDir(), "icons").createNewFile());
        File dir = Files.getCacheDir(context, "icons");
        assertTrue(dir.isDirectory());
        File external = Files.getExternalCacheDir(context, "walls");
        assertNotNull(external);
        assertTrue(external.isDirectory());
        // Measured on the directory's volume: positive free space, never more than the total.
        assertTrue(Files.getFreeSpace(dir) > 0);
        assertTrue(Files.getFreeSpace(dir) <= Files.getTotalSpace(dir));
    }

    /** Job input: plain values go into Data, parcelables aside; tags keep the name's end, the ids and the uri. */
    @Test
    public void jobInputAndTags() {
        // A string and an int array are types Data can hold; the ComponentName is a Parcelable,
        // which Data cannot hold, so convert moves it into aside.
        Bundle extras = new Bundle();
        extras.putString("s", "text");
        extras.putIntArray("ids", new int[]{1, 2});
        extras.putParcelable("cn", new ComponentName("p", "p.C"));
        ParcelableData aside = new ParcelableData();
        Data data = JobUtils.convert(extras, aside);
        assertEquals("text", data.getString("s"));
        assertEquals(2, data.getIntArray("ids")[1]);
        assertEquals(new ComponentName("p", "p.C"), aside.getParcelable("cn"));

        // Sixty characters, ten digits then fifty letters: the tag ends with the last fifty and
        // holds none of the leading digits.
        String name = "0123456789" + "abcdefghij" + "abcdefghij" + "abcdefghij" + "abcdefghij" + "abcdefghij";
        String tag = JobUtils.createTag(name, new int[]{1, 2}, "uri");
        assertTrue(tag.endsWith(name.substring(10)));
        assertFalse(tag.contains("0123456789"));
        // Only the ids differ, {1, 2} versus {1, 3}, yet the tags differ too.
        assertFalse(tag.equals(JobUtils.createTag(name, new int[]{1, 3}, "uri")));
        // A 200-character uri with no ids gives a tag of exactly 100 characters, so createTag caps
        // the length.
        char[] longUri = new char[200];
        Arrays.fill(longUri, 'u');
        assertEquals(100, JobUtils.createTag(name, null, new String(longUri)).length());
    }

    /** Component state: the manifest decides by default, an explicit setting wins. */
    @Test
    public void componentEnabledState() {
        // The class here only names a component; with no explicit setting, isComponentEnabled
        // reports it enabled.
        ComponentName settings = new ComponentName(context, CommonSettings.class);
        assertTrue(ResUtils.isComponentEnabled(context, settings));
        context.getPackageManager().setComponentEnabledSetting(settings,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        // An explicit disabled setting wins over that default, and a class name that matches no
        // component reports false.
        assertFalse(ResUtils.isComponentEnabled(context, settings));
        assertFalse(ResUtils.isComponentEnabled(context, new ComponentName(context, "no.such.Component")));
    }

    /** Trimming cuts the transparent edges down to the drawn box, one-pixel edges included. */
    @Test
    public void bitmapTrimAndSpinnerItems() {
        // A 10 by 8 transparent bitmap with red from x 3 to 6 and y 1 to 6. The drawn box is 4
        // wide and 6 high, and the trimmed copy starts with red at (0, 0).
        Bitmap bitmap = Bitmap.createBitmap(10, 8, Bitmap.Config.ARGB_8888);
        for (int x = 3; x <= 6; x++)
            for (int y = 1; y <= 6; y++)
                bitmap.setPixel(x, y, Color.RED);
        Bitmap trimmed = Bitmaps.trim(bitmap);
        assertEquals(4, trimmed.getWidth());
        assertEquals(6, trimmed.getHeight());
        assertEquals(Color.RED, trimmed.getPixel(0, 0));
        Bitmap full = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
        full.eraseColor(Color.BLUE);
        // With no transparent edge, trim returns the same Bitmap instance rather than a copy.
        assertSame(full, Bitmaps.trim(full));

        // Both the normal view and the drop-down view show the array entry at their position.
        ArrayAdapter<String> adapter = Spinners.newSimpleArrayAdapter(context, new String[]{"one", "two"});
        assertEquals("two", ((TextView) adapter.getView(1, null, null)).getText().toString());
        assertEquals("one", ((TextView) adapter.getDropDownView(0, null, null)).getText().toString());
    }
}
