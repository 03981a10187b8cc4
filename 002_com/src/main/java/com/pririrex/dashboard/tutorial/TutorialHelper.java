/*
 * Assembles and shows the app's nine-page sliding tutorial. show gets its TutorialOptions from
 * newTutorialOptions, which combines the page count, one background color per page, the indicator
 * styling, the skip listener and a page provider. show then wraps those options in a
 * ThemesTutorialFragment and swaps it into the activity's container view. The provider creates one
 * DefaultPageTutorialFragment per position, and each page pairs its own layout with the same two
 * moving image views. PAGE_COUNT, the color array and the provider's switch cases must stay in
 * step.
 */
package com.pririrex.dashboard.tutorial;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.view.View;

import android.support.v7.app.AppCompatActivity;
import android.support.v4.content.ContextCompat;

import com.cleveroad.slidingtutorial.Direction;
import com.cleveroad.slidingtutorial.IndicatorOptions;
import com.cleveroad.slidingtutorial.TransformItem;
import com.cleveroad.slidingtutorial.TutorialFragment;
import com.cleveroad.slidingtutorial.TutorialOptions;
import com.cleveroad.slidingtutorial.TutorialPageProvider;
import com.pririrex.dashboard.R;

public class TutorialHelper {

    /**
     * Number of tutorial pages. The provider handles positions 0 to 8 and newPageColors returns
     * nine colors, so raising this value needs a new switch case and a new color.
     */
    private static final int PAGE_COUNT = 9;

    /**
     * Colors are resolved against the given context at call time, one per page in page order. The
     * last three repeat the first three, e.g. index 6, the seventh page, gets the same orange as
     * index 0.
     */
    private static int[] newPageColors(Context context) {
        return new int[]{
                ContextCompat.getColor(context, android.R.color.holo_orange_dark),
                ContextCompat.getColor(context, android.R.color.holo_green_dark),
                ContextCompat.getColor(context, android.R.color.holo_blue_dark),
                ContextCompat.getColor(context, android.R.color.holo_red_dark),
                ContextCompat.getColor(context, android.R.color.holo_purple),
                ContextCompat.getColor(context, android.R.color.darker_gray),
                ContextCompat.getColor(context, android.R.color.holo_orange_dark),
                ContextCompat.getColor(context, android.R.color.holo_green_dark),
                ContextCompat.getColor(context, android.R.color.holo_blue_dark),
        };
    }

    /**
     * The activity serves both as the builder's context and as the color source;
     * onSkipClickListener is passed through unchanged as the options' skip listener.
     */
    private static TutorialOptions newTutorialOptions(AppCompatActivity activity, View.OnClickListener onSkipClickListener) {
        // Indicator dots use opaque ARGB colors: 0xFFBBBBBB, a light gray, for unselected pages
        // and 0xFFFFFFFF, white, for the selected one, sized and spaced from dimension resources.
        return TutorialFragment.newTutorialOptionsBuilder(activity)
                .setPagesCount(PAGE_COUNT)
                .setPagesColors(newPageColors(activity))
                .setTutorialPageProvider(newTutorialPageProvider())
                .setIndicatorOptions(IndicatorOptions.newBuilder(activity)
                        .setElementSizeRes(R.dimen.tutorial_indicator_size)
                        .setElementSpacingRes(R.dimen.tutorial_indicator_spacing)
                        .setElementColor(0xFFBBBBBB)
                        .setSelectedElementColor(0xFFFFFFFF)
                        .build()
                ).setOnSkipClickListener(onSkipClickListener)
                .build();
    }

    /**
     * Returns a raw TutorialPageProvider that yields Fragment pages; each providePage call builds
     * a fresh fragment, and nothing is cached between calls.
     */
    private static TutorialPageProvider newTutorialPageProvider() {
        return new TutorialPageProvider<Fragment>() {
            @Override
            public Fragment providePage(int position) {
                // The cases differ only in their layout; every page's transform items refer to
                // views with ids ivFirstImage and ivSecondImage, so each page layout is expected
                // to contain both.
                switch (position) {
                    case 0:
                        // The first image moves left to right with factor 0.2 and the second right
                        // to left with the smaller factor 0.07, so the two images move differently
                        // as the page slides.
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_first,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 1:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_second,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 2:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_third,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 3:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_fourth,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 4:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_fifth,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 5:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_sixth,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 6:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_seventh,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 7:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_eighth,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    case 8:
                        return DefaultPageTutorialFragment.newFragment(
                                R.layout.fragment_tutorial_page_ninth,
                                new TransformItem[]{
                                        TransformItem.create(R.id.ivFirstImage, Direction.LEFT_TO_RIGHT, 0.2F),
                                        TransformItem.create(R.id.ivSecondImage, Direction.RIGHT_TO_LEFT, 0.07F)
                                }
                        );
                    // Any position outside 0 to 8, e.g. 9 if PAGE_COUNT grows without a new case,
                    // fails here at once instead of returning a null page.
                    default:
                        throw new IllegalArgumentException("Unknown position: " + position);
                }
            }
        };
    }

    @SuppressWarnings("ConstantConditions")
    public static void show(AppCompatActivity activity, View.OnClickListener onSkipClickListener) {
        // The options are built fresh on every call, so each show gets new resolved colors and a
        // new provider.
        Fragment fragment = ThemesTutorialFragment.newInstance(newTutorialOptions(activity, onSkipClickListener));
        FragmentTransaction fragmentTransaction = activity.getFragmentManager().beginTransaction();
        // replace removes any fragment already in R.id.container, so calling show twice leaves one
        // tutorial rather than two stacked.
        fragmentTransaction.replace(R.id.container, fragment);
        // commit is asynchronous; the tutorial appears once the fragment manager runs the
        // transaction, not when show returns.
        fragmentTransaction.commit();
    }

}
