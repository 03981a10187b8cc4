package com.pririrex.piptec.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.pririrex.piptec.R;

import java.util.ArrayList;

/**
 * Grid of the new icons in the changelog dialog, one drawable id a cell.
 */
public class IconsAdapterNew extends BaseAdapter {

    private final Context mContext;
    private final ArrayList<Integer> mThumbs;

    public IconsAdapterNew(Context context, ArrayList<Integer> thumbs) {
        mContext = context;
        mThumbs = thumbs;
    }

    @Override
    public int getCount() {
        return mThumbs.size();
    }

    @Override
    public Object getItem(int position) {
        return mThumbs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return mThumbs.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null)
            view = LayoutInflater.from(mContext).inflate(R.layout.fragment_icons_list_item, parent, false);
        ((ImageView) view.findViewById(R.id.launcher_icon)).setImageResource(mThumbs.get(position));
        return view;
    }
}
