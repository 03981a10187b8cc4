package com.pririrex.piptec.core.wallpaper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the wallpaper manifest: {@code {"categories": [{"name": ..., "wallpaperList": [{"name": ...,
 * "url": ..., "thumbUrl": ..., "author": ...}]}]}}; the keys are the fields of {@link NodeCategory}
 * and {@link NodeWallpaper}. A missing text key gives null, a missing list an empty one.
 */
public class ManifestParser {

    public ArrayList<NodeCategory> getResults(JSONObject manifest) throws JSONException {
        ArrayList<NodeCategory> categories = new ArrayList<>();
        // categories is required: without it getJSONArray throws JSONException. Every other key is
        // optional.
        JSONArray jsonCategories = manifest.getJSONArray("categories");
        for (int i = 0; i < jsonCategories.length(); i++) {
            // An entry that is not an object throws, and the whole manifest fails.
            JSONObject jsonCategory = jsonCategories.getJSONObject(i);
            NodeCategory category = new NodeCategory();
            category.name = jsonCategory.optString("name", null);
            category.wallpaperList = new ArrayList<>();

            JSONArray jsonWallpapers = jsonCategory.optJSONArray("wallpaperList");
            // A missing or non-array wallpaperList leaves the list empty, never null.
            for (int j = 0; jsonWallpapers != null && j < jsonWallpapers.length(); j++) {
                JSONObject jsonWallpaper = jsonWallpapers.getJSONObject(j);
                NodeWallpaper wallpaper = new NodeWallpaper();
                wallpaper.name = jsonWallpaper.optString("name", null);
                wallpaper.url = jsonWallpaper.optString("url", null);
                wallpaper.thumbUrl = jsonWallpaper.optString("thumbUrl", null);
                wallpaper.author = jsonWallpaper.optString("author", null);
                category.wallpaperList.add(wallpaper);
            }
            categories.add(category);
        }
        return categories;
    }
}
