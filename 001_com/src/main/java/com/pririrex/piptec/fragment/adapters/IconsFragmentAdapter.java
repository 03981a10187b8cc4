/*
 * Supplies the six pages of the icon browser. Each page is an IconsGrid fragment whose arguments
 * hold one category list from IconLoad under the key "IconsGrid". getItem and getPageTitle switch
 * on the same positions 0 to 5, and getCount fixes that number, so a new category means changing
 * all three together. As with any FragmentPagerAdapter, getItem runs only when the manager does
 * not already hold a fragment for that page.
 */
package com.pririrex.piptec.fragment.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.pririrex.piptec.R;
import com.pririrex.piptec.core.icon.IconLoad;
import com.pririrex.piptec.fragment.IconsGrid;

public class IconsFragmentAdapter extends FragmentPagerAdapter {

    Context mContext;
    FragmentManager mFragman;

    public IconsFragmentAdapter(FragmentManager fm, Context context) {
        super(fm);
        mFragman = fm;
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        Bundle bundle = new Bundle();
        // A position outside 0 to 5 matches no case and returns null; getCount keeps the pager
        // from asking for one.
        switch (position) {
            case 0:
                fragment = new IconsGrid();
                // The category list is put in as a Serializable when the fragment is created, so
                // the grid gets the list as it is at that moment.
                bundle.putSerializable("IconsGrid", IconLoad.getIconsNew());
                fragment.setArguments(bundle);
                break;
            case 1:
                fragment = new IconsGrid();
                bundle.putSerializable("IconsGrid", IconLoad.getIconsApps());
                fragment.setArguments(bundle);
                break;
            case 2:
                fragment = new IconsGrid();
                bundle.putSerializable("IconsGrid", IconLoad.getIconsGames());
                fragment.setArguments(bundle);
                break;
            case 3:
                fragment = new IconsGrid();
                bundle.putSerializable("IconsGrid", IconLoad.getIconsGoogle());
                fragment.setArguments(bundle);
                break;
            case 4:
                fragment = new IconsGrid();
                bundle.putSerializable("IconsGrid", IconLoad.getIconsSystem());
                fragment.setArguments(bundle);
                break;
            case 5:
                fragment = new IconsGrid();
                bundle.putSerializable("IconsGrid", IconLoad.getIconsMisc());
                fragment.setArguments(bundle);
                break;

        }

        return fragment;
    }

    @Override
    public int getCount() {
        // Must match the number of cases in getItem and getPageTitle.
        return 6;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        CharSequence title = null;
        // Titles come from the string resources icon_section1 to icon_section6, in page order.
        switch (position) {
            case 0:
                title = mContext.getString(R.string.icon_section1);
                break;
            case 1:
                title = mContext.getString(R.string.icon_section2);
                break;
            case 2:
                title = mContext.getString(R.string.icon_section3);
                break;
            case 3:
                title = mContext.getString(R.string.icon_section4);
                break;
            case 4:
                title = mContext.getString(R.string.icon_section5);
                break;
            case 5:
                title = mContext.getString(R.string.icon_section6);
                break;
        }

        return title;
    }
}
