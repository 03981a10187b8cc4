/*
 * Background task that turns the names in the icon_pack_new string array into drawable resource
 * ids. On the UI thread it then hides the dialog's progress spinner and fills the grid with an
 * IconsAdapterNew over those ids. Call updateActivity before execute, because doInBackground reads
 * resources through mContext and the constructor leaves it unset.
 */
package com.pririrex.piptec.dialog;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.GridView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pririrex.piptec.R;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AsyncTaskIconsNew extends AsyncTask<Void, Integer, ArrayList<Integer>> {

    private final String TAG = "AsyncTaskIconsNew";
    private GridView mGridView;
    private MaterialDialog mDialog;
    private Activity mContext;
    public ArrayList<Integer> mThumbs;

    public AsyncTaskIconsNew(GridView gview, MaterialDialog dialog) {
        mGridView = gview;
        mDialog = dialog;
    }

    public void updateActivity(Activity c) {
        mContext = c;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected ArrayList<Integer> doInBackground(Void... Void) {
        Log.i(TAG, "doInBackground");
        // Each run builds a new list, and the field exposes it publicly.
        mThumbs = new ArrayList<Integer>();
        String[] extras = mContext.getResources().getStringArray(R.array.icon_pack_new);
        for (String extra : extras) {
            String uri = "drawable/" + extra;
            // getIdentifier returns 0 when no drawable has that name, and such names are skipped.
            // With three names and one missing, the result holds two ids.
            int id = mContext.getResources().getIdentifier(uri, null, mContext.getPackageName());
            if (id != 0) {
                mThumbs.add(id);
            }
        }
        return mThumbs;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
    }

    @Override
    protected void onPostExecute(ArrayList<Integer> result) {
        Log.i(TAG, "onPostExecute");
        // This step needs dialog_progress to be present in the dialog's custom view.
        CircularProgressBar mProgress =
                (CircularProgressBar) mDialog.getCustomView().findViewById(R.id.dialog_progress);
        mProgress.setVisibility(View.GONE);
        mGridView.setAdapter(new IconsAdapterNew(mContext, result));
    }
}
