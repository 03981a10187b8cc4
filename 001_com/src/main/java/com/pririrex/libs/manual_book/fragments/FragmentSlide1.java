/*
 * First page: the base class handles layout, background and one restyled text, and this subclass
 * adds a button that opens a store page's web address in whatever app handles ACTION_VIEW for it.
 */
package com.pririrex.libs.manual_book.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.pririrex.libs.manual_book.R;
import com.pririrex.libs.manual_book.utils.LibSettings;

public class FragmentSlide1 extends BaseSlideFragment {

    @Override
    protected int getLayoutResourceId() {
        return R.layout.nw_manual_book__fragment__slide_1;
    }

    @Override
    protected int getBackgroundBitmapResourceIdXxxhdpi() {
        return R.drawable.nw_manual_book__slide_1;
    }

    @Override
    protected int[] getTextViewIds() {
        return new int[]{R.id.nw_manual_book__text_1};
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Super runs first so the background and text typeface are in place before the button is
        // set up.
        super.onViewCreated(view, savedInstanceState);

        Button buttonDownloadNovaLauncher = (Button) view.findViewById(R.id.nw_manual_book__button__download_nova_launcher);
        buttonDownloadNovaLauncher.setTypeface(LibSettings.getTypefaceRobotoLight(view.getContext()));
        buttonDownloadNovaLauncher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.teslacoilsw.launcher"));
                // If no installed app can view the address, startActivity throws
                // ActivityNotFoundException, which is caught and logged so the tap does nothing
                // instead of crashing.
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
