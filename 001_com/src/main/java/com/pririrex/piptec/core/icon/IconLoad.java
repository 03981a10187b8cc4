/*
 * loadIconCategories clears and refills the six static lists that the getters hand out, so callers
 * keep the same list objects across reloads and see them change in place. It gets the names from
 * readCategories, which IconLoadHelper also uses to build its database, then turns each drawable
 * name into a resource id.
 */
package com.pririrex.piptec.core.icon;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.pririrex.piptec.R;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The pack's icons by category, read from res/xml/drawable.xml: each item tag names a drawable
 * and belongs to the category tag above it. Lists stay empty until loadIconCategories has run.
 */
public class IconLoad {

    private static final String TAG = "IconLoad";

    /**
     * Final, so references handed out by the getters stay valid; only their contents change.
     */
    private static final ArrayList<Integer> sIconsNew = new ArrayList<>();
    private static final ArrayList<Integer> sIconsApps = new ArrayList<>();
    private static final ArrayList<Integer> sIconsGames = new ArrayList<>();
    private static final ArrayList<Integer> sIconsGoogle = new ArrayList<>();
    private static final ArrayList<Integer> sIconsSystem = new ArrayList<>();
    private static final ArrayList<Integer> sIconsMisc = new ArrayList<>();

    /**
     * Fills the six category lists with drawable ids; a name with no drawable and a category
     * title other than the six are skipped.
     */
    public static void loadIconCategories(Context context) {
        // The keys must match the xml titles exactly, case included, or that category's icons are
        // dropped with a warning.
        LinkedHashMap<String, ArrayList<Integer>> lists = new LinkedHashMap<>();
        lists.put("New", sIconsNew);
        lists.put("Apps", sIconsApps);
        lists.put("Games", sIconsGames);
        lists.put("Google", sIconsGoogle);
        lists.put("System", sIconsSystem);
        lists.put("Misc", sIconsMisc);
        // Clearing first keeps a second call from doubling the entries.
        for (ArrayList<Integer> list : lists.values())
            list.clear();

        LinkedHashMap<String, ArrayList<String>> categories = readCategories(context);
        for (String title : categories.keySet()) {
            ArrayList<Integer> list = lists.get(title);
            if (list == null) {
                Log.w(TAG, "unknown category " + title);
                continue;
            }
            for (String name : categories.get(title)) {
                // getIdentifier gives 0 for a name with no drawable in this package, and such
                // names are skipped; a name listed twice in a category is added twice.
                int id = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (id != 0)
                    list.add(id);
            }
        }
    }

    /**
     * Drawable names of each category title, in the order of the xml; items before the first
     * category are left out.
     */
    static LinkedHashMap<String, ArrayList<String>> readCategories(Context context) {
        LinkedHashMap<String, ArrayList<String>> categories = new LinkedHashMap<>();
        XmlResourceParser parser = context.getResources().getXml(R.xml.drawable);
        try {
            ArrayList<String> current = null;
            // Walks every parse event; only start tags matter, so end tags and text are passed
            // over.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG)
                    continue;
                if ("category".equals(parser.getName())) {
                    String title = parser.getAttributeValue(null, "title");
                    // A title seen again reuses its list, so two category tags with one title
                    // merge in xml order; a tag with no title is stored under the null key, which
                    // loadIconCategories then logs as unknown.
                    current = categories.get(title);
                    if (current == null) {
                        current = new ArrayList<>();
                        categories.put(title, current);
                    }
                } else if ("item".equals(parser.getName()) && current != null) {
                    current.add(parser.getAttributeValue(null, "drawable"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "reading the icon categories", e);
        } finally {
            parser.close();
        }
        return categories;
    }

    /**
     * The live list, not a copy: later reloads show up here, and a caller's changes reach every
     * other caller.
     */
    public static ArrayList<Integer> getIconsNew() {
        return sIconsNew;
    }

    public static ArrayList<Integer> getIconsApps() {
        return sIconsApps;
    }

    public static ArrayList<Integer> getIconsGames() {
        return sIconsGames;
    }

    public static ArrayList<Integer> getIconsGoogle() {
        return sIconsGoogle;
    }

    public static ArrayList<Integer> getIconsSystem() {
        return sIconsSystem;
    }

    public static ArrayList<Integer> getIconsMisc() {
        return sIconsMisc;
    }
}
