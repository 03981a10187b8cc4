/*
 * Parses the raw appfilter XML resource once and caches, in a static list, the part between the
 * braces of each item's component attribute. The method is synchronized so concurrent callers
 * share one parse. The cache is reused only when non-empty, so a parse that found nothing is
 * retried on the next call.
 */
package com.pririrex.piptec.util;

import android.content.Context;

import com.pririrex.piptec.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class CurrentActivities {

    final static String TAG = "CurrentActivities";
    private static List<String> list_activities;

    public static synchronized List<String> getCurrentActivities(Context context) {
        if (list_activities != null && !list_activities.isEmpty()){
            return list_activities;
        }
        // The new list is stored in the cache before parsing, so if parsing stops part-way, the
        // items read so far are returned and kept.
        list_activities = new ArrayList<>();
        try {

            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            XmlPullParser myparser = xmlFactoryObject.newPullParser();

           InputStream inputStream = context.getResources().openRawResource(R.raw.appfilter);

            myparser.setInput(inputStream, null);

            int event = myparser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT) {
                String name = myparser.getName();
                switch (event) {
                    case XmlPullParser.START_TAG:
                        // Checking on START_TAG adds each item once. getName is null for text
                        // events, but the switch only reads it on START_TAG.
                        if (name.equals("item")) {
                            try{
                                // component attribute looks like ComponentInfo{package/activity}
                                String[] tmp = myparser.getAttributeValue(null, "component").split("[{}]+");
                            // tmp[1] is the text between the braces:
                            // "ComponentInfo{com.a.b/com.a.b.Main}" splits into "ComponentInfo"
                            // and "com.a.b/com.a.b.Main", and the second part is kept.
                            list_activities.add(tmp[1]);
                            }catch (Throwable t){
                                // An item with no component attribute or no braces throws here and
                                // is skipped, while the remaining items still parse.
                                t.printStackTrace();
                            }
                        }

                        break;
                }
                event = myparser.next();
            }

        } catch (Throwable t) {
            // Any parser or resource failure ends the parse, and the returned list holds whatever
            // was added before it.
            t.printStackTrace();
        }
        return list_activities;
    }
}
