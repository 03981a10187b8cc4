package android.support.v4.app;

/**
 * A {@link FragmentStatePagerAdapter} for the pagers of the settings screens: subclasses give
 * {@link #getCount()}, {@link #getItem(int)} and, if they want, {@link #getPageTitle(int)}.
 */
public abstract class AmateurFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public AmateurFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }

}
