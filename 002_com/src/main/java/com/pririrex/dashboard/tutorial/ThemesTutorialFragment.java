/*
 * Shows the sliding tutorial with the options passed to newInstance. Once the base class has built
 * the view, it uses reflection to set the inner ViewPager's offscreen page limit to the page
 * count, so every page stays created. The options exist only in a field set by the private
 * constructor; if onCreate finds that field null, it builds a fallback set whose provider returns
 * null for every position.
 */
package com.pririrex.dashboard.tutorial;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import android.support.v4.view.ViewPager;

import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;
import com.pririrex.dashboard.R;

import java.lang.reflect.Field;

public class ThemesTutorialFragment extends TutorialFragment {
    private static final String TAG = "ThemesTutorialFragment";

    private TutorialOptions mTutorialOptions;

    public ThemesTutorialFragment() {
    }

    private ThemesTutorialFragment(TutorialOptions tutorialOptions) {
        mTutorialOptions = tutorialOptions;
    }

    // Keeps all pages alive by reaching into the library's private view pager
    private void applyOffscreenPageLimit() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        Field pagesCountField = TutorialOptions.class.getDeclaredField("mPagesCount");
        pagesCountField.setAccessible(true);
        int pagesCount = (int) pagesCountField.get(mTutorialOptions);

        // getSuperclass() resolves to TutorialFragment only while this class is instantiated
        // directly; a subclass would search for mTutorial in this class and fail.
        Field tutorialField = getClass().getSuperclass().getDeclaredField("mTutorial");
        tutorialField.setAccessible(true);
        Object tutorial = tutorialField.get(this);

        Field viewPagerField = tutorial.getClass().getDeclaredField("mViewPager");
        viewPagerField.setAccessible(true);
        ViewPager viewPager = (ViewPager) viewPagerField.get(tutorial);
        // With the limit equal to the page count, e.g. 9 pages and a limit of 9, the farthest page
        // is 8 away, so no page is ever destroyed.
        viewPager.setOffscreenPageLimit(pagesCount);
    }

    public static TutorialFragment newInstance(TutorialOptions tutorialOptions) {
        return new ThemesTutorialFragment(tutorialOptions);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tutorial;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retention keeps mTutorialOptions, which is saved in no Bundle, across configuration
        // changes.
        setRetainInstance(true);
        if (mTutorialOptions == null) {
            mTutorialOptions = newTutorialOptionsBuilder(getActivity())
                    .setTutorialPageProvider((TutorialPageProvider<Fragment>) i -> null).build();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        try {
            // Any reflection failure, such as a renamed library field, is only logged; the
            // tutorial still shows, with the pager's limit left unchanged.
            applyOffscreenPageLimit();
        } catch (Exception e) {
            Log.e(TAG, "Can't apply offscreenPageLimit", e);
        }
        return v;
    }

    @Override
    protected TutorialOptions provideTutorialOptions() {
        return mTutorialOptions;
    }
}
