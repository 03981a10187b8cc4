/*
 * Checks the static category lists that IconLoad fills from the icon XML, and the suggestion
 * cursor IconLoadHelper returns for a drawable id. Lists are compared as Integer lists, so order
 * and repeats both count; a drawable may sit in several categories, as sudoku is both new and a
 * game. The lists are static, so each load must replace them rather than add to them.
 */
package com.pririrex.piptec.core.icon;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;

import com.pririrex.piptec.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class IconLoadTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadIconCategoriesReadsEachCategoryOfTheXml() {
        IconLoad.loadIconCategories(context);

        assertEquals(Arrays.asList(R.drawable.sudoku, R.drawable.google_photos, R.drawable.notes, R.drawable.weather),
                IconLoad.getIconsNew());
        assertEquals(Arrays.asList(R.drawable.calculator, R.drawable.calendar, R.drawable.camera, R.drawable.clock,
                R.drawable.music), IconLoad.getIconsApps());
        assertEquals(Arrays.asList(R.drawable.chess, R.drawable.solitaire, R.drawable.sudoku, R.drawable.puzzle),
                IconLoad.getIconsGames());
        assertEquals(Arrays.asList(R.drawable.google_maps, R.drawable.google_drive, R.drawable.google_photos,
                R.drawable.google_play), IconLoad.getIconsGoogle());
        assertEquals(Arrays.asList(R.drawable.settings, R.drawable.phone, R.drawable.messages, R.drawable.contacts),
                IconLoad.getIconsSystem());
        assertEquals(Arrays.asList(R.drawable.folder, R.drawable.downloads, R.drawable.notes, R.drawable.weather),
                IconLoad.getIconsMisc());

        // A second load gives the same lists, not doubled ones.
        IconLoad.loadIconCategories(context);
        // Four, not eight, as the new list had four entries after the first load.
        assertEquals(4, IconLoad.getIconsNew().size());
    }

    @Test
    public void searchByInputTextFindsTheIconsNameOrAnEmptyCursor() {
        IconLoadHelper helper = IconLoadHelper.getInstance(context);

        Cursor found = helper.searchByInputText(R.drawable.google_photos);
        // getString is called with no moveToFirst, so the helper's cursor must already sit on its
        // row; the same read on the empty cursor below throws instead.
        assertEquals("Google Photos", found.getString(found.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        // An icon of two categories has one row.
        assertEquals(1, found.getCount());

        // A drawable of the app that is no icon of the pack has no row.
        Cursor missing = helper.searchByInputText(R.drawable.abc_ic_ab_back_material);
        assertEquals(0, missing.getCount());
        // An unknown id gives an empty cursor, not null, and reading it fails rather than
        // returning a default.
        try {
            missing.getString(missing.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
            fail();
        } catch (CursorIndexOutOfBoundsException expected) {
        }
    }
}
