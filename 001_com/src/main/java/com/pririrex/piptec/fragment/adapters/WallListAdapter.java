/*
 * A RecyclerView adapter that lists wallpapers from a cursor with author, name, thumbnail_url and
 * url columns. For each row it loads the thumbnail with ImageLoader and tints the row's bar from
 * the Palette vibrant swatch. Tapping the row opens WallpaperFullActivity. Tapping the apply
 * button downloads the full image and then runs ImageTask to set it as the system wallpaper off
 * the UI thread. The download listener and ImageTask share the mDialog and mLoadedBitmap fields,
 * so the bitmap must be stored before the task starts. No rows appear until changeCursor supplies
 * a cursor.
 */
package com.pririrex.piptec.fragment.adapters;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.support.design.widget.Snackbar;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.crashlytics.android.Crashlytics;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.analytics.HitBuilders;
import com.pririrex.libs.commons.utils.CommonSettings;
import com.pririrex.piptec.AnalyticsTrackers;
import com.pririrex.piptec.MainActivity;
import com.pririrex.piptec.R;
import com.pririrex.piptec.WallpaperFullActivity;
import com.pririrex.piptec.core.wallpaper.NodeWallpaper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.IOException;

public class WallListAdapter extends RecyclerView.Adapter<WallListAdapter.ViewHolder>
{
	/**
	 * Holds the views found once in fragment_wall_list_item, so rebinding a recycled row does not
	 * search the layout again.
	 */
	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		ImageView imageView;
		ImageView applybutton;
		TextView textView;
		View wallbar;
		ProgressBar progress;

		public ViewHolder(View v)
		{
			super(v);
			imageView = (ImageView) v.findViewById(R.id.wall_image);
            applybutton = (ImageView) v.findViewById(R.id.apply);
			textView = (TextView) v.findViewById(R.id.wall_title);
			wallbar = v.findViewById(R.id.wall_bar);
			progress = (ProgressBar) v.findViewById(R.id.progress);
		}
	}

	/**
	 * An inner, non-static class, so it reads the adapter's mContext, mDialog and mLoadedBitmap
	 * rather than its own fields.
	 */
	class ImageTask extends AsyncTask<Void, Void, Void>
	{
		Context context;
		String wallpaperName;
		View view;

		public ImageTask(Context ctx, String wallpaperName, View view)
		{
			context = ctx;
			this.wallpaperName = wallpaperName;
			this.view = view;
		}

		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground and replaces mDialog with the apply
			// dialog; Cancel only dismisses the dialog, so setBitmap still proceeds.
			mDialog = new MaterialDialog.Builder(mContext)
					.title(mContext.getString(R.string.wallpaper_dialog_apply))
					.negativeText(mContext.getString(R.string.cancel))
					.customView(R.layout.dialog_loading, false)
					.callback(new MaterialDialog.ButtonCallback()
					{
						@Override
						public void onNegative(MaterialDialog dialog)
						{
							super.onNegative(dialog);
							dialog.dismiss();
						}
					})
					.theme(getDialogTheme())
					.build();
			mDialog.show();
		}

		@Override
		protected void onPostExecute(Void result)
		{
			mDialog.dismiss();
            // The snackbar attaches to the content view of the static MainActivity.activity, not
            // to the adapter's context.
            Snackbar.make(MainActivity.activity.getWindow().getDecorView().findViewById(android.R.id.content).
                            findViewById(android.R.id.content),"Wallpaper "+this.wallpaperName+" has been applied", Snackbar.LENGTH_LONG).show();
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			try
			{
				// setBitmap runs here on the background thread; it uses the bitmap that
				// onLoadingComplete stored just before calling execute.
				WallpaperManager.getInstance(mContext).setBitmap(mLoadedBitmap);
			}
			catch (IOException e)
			{
				e.printStackTrace();

				// The exception is printed and reported to Crashlytics, and the method then
				// returns normally, so onPostExecute still runs.
				Crashlytics.getInstance().core.logException(e);
			}

			return null;
		}
	}
	private final String TAG = "WallListAdapter";

	private Context mContext;

	private Cursor mCursor;
	/**
	 * Filled by changeCursor once per cursor; getColumnIndex gives -1 for a column the cursor
	 * lacks.
	 */
	private int mColAuthor, mColName, mColThumbnailUrl, mColUrl;

	/**
	 * One field serves both the downloading dialog and the apply dialog; each new dialog
	 * overwrites the reference.
	 */
	private MaterialDialog mDialog;
	private Bitmap mLoadedBitmap;

	public WallListAdapter(Context context)
	{
		mContext = context;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i)
	{
		// With a null parent, the layout_ attributes on the item's root view are not applied
		// against the RecyclerView.
		View v = LayoutInflater.from(viewGroup.getContext())	.inflate(R.layout.fragment_wall_list_item, null);

		ViewHolder vh = new ViewHolder(v);

		return vh;
	}

	@Override
	public void onBindViewHolder(final ViewHolder viewHolder, int i)
	{
		// The cursor is shared, so the row's values are copied into finals before the listeners
		// are built; each listener then keeps this row's data even after the cursor moves.
		mCursor.moveToPosition(i);

		final String author = mCursor.getString(mColAuthor);
		final String wallpaperName = mCursor.getString(mColName);
		final String thumbnailUrl = mCursor.getString(mColThumbnailUrl);
		final String url = mCursor.getString(mColUrl);

		viewHolder.itemView.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				AnalyticsTrackers.getInstance().get(AnalyticsTrackers.Target.APP)
						.send(new HitBuilders.EventBuilder()
								.setCategory("UX")
								.setAction("View Wallpaper")
								.setLabel(wallpaperName)
								.build());
                // Stops ImageLoader's running and queued display tasks before the full-screen
                // activity starts.
                ImageLoader.getInstance().stop();
				NodeWallpaper nodeWallpaper = new NodeWallpaper();
				nodeWallpaper.author = author;
				nodeWallpaper.name = wallpaperName;
				nodeWallpaper.thumbUrl = thumbnailUrl;
				nodeWallpaper.url = url;
				Intent myIntent = new Intent(mContext, WallpaperFullActivity.class);
				// putExtra accepts NodeWallpaper only because it is Serializable or Parcelable.
				myIntent.putExtra("wallpaper_activity_data", nodeWallpaper);

				mContext.startActivity(myIntent);
			}
		});

        final ImageLoader imageLoader = ImageLoader.getInstance();
        viewHolder.applybutton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
                    // Loads the full-size url without a target view; each click creates a new
                    // listener with its own cancelled flag.
                    imageLoader.loadImage(url,new ImageLoadingListener() {
                        boolean cancelled;

                        @Override
					public void onLoadingStarted(String imageUri, View view)
					{
						mDialog = new MaterialDialog.Builder(mContext)
								.title(mContext.getString(R.string.wallpaper_dialog_downloading))
								.negativeText(mContext.getString(R.string.cancel))
								.customView(R.layout.dialog_loading, false)
								.callback(new MaterialDialog.ButtonCallback()
								{
									@Override
									public void onNegative(MaterialDialog dialog)
									{
										super.onNegative(dialog);
										dialog.dismiss();
                                        // Marks the full-size request as cancelled so its
                                        // result is not applied when it arrives.
                                        cancelled = true;
									}
								})
								.theme(getDialogTheme())
								.build();
						mDialog.show();
					}

                        @Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason)
					{
						Log.i(TAG, failReason.getType().name());
						mDialog.dismiss();
						Snackbar.make(viewHolder.itemView, R.string.wallpaper_error, Snackbar.LENGTH_LONG).show();
					}

                        @Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // For example, if the user taps Cancel while the download is running,
                        // onNegative sets cancelled, and the bitmap that arrives later is neither
                        // stored nor applied.
                        if (cancelled) return;
                        // Must be set before execute, because ImageTask reads the field rather
                        // than receiving the bitmap.
                        mLoadedBitmap=loadedImage;

						mDialog.dismiss();

						ImageTask imageTask = new ImageTask(mContext, wallpaperName, view);
						imageTask.execute();
					}

                        @Override
					public void onLoadingCancelled(String imageUri, View view)
					{

					}
				});
			}
		});

		// The progress bar is shown when loading starts and hidden on failure or completion; the
		// title text is set only on success.
		imageLoader.displayImage(thumbnailUrl, 	viewHolder.imageView,
				new SimpleImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				viewHolder.progress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				viewHolder.progress.setVisibility(View.GONE);
				Log.i(TAG, failReason.getType().name());
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				Log.i(TAG, imageUri);
				viewHolder.progress.setVisibility(View.GONE);
				viewHolder.textView.setText(wallpaperName);

				// Palette runs off the UI thread; when there is no vibrant swatch, the bar keeps
				// its current background.
				Palette.generateAsync(loadedImage, new Palette.PaletteAsyncListener()
				{

					public void onGenerated(Palette palette)
					{
						Palette.Swatch vibrant =  palette.getVibrantSwatch();

						if(vibrant!=null) viewHolder.wallbar.setBackgroundColor(vibrant.getRgb());
					}
				});

                // Fades the thumbnail in over 500 ms once it has loaded.
                YoYo.with(Techniques.FadeInUp).duration(500).playOn(viewHolder.imageView);
			}
		});
	}

	@Override
	public int getItemCount()
	{
		// Returns 0 until changeCursor gives a non-null cursor.
		return mCursor != null ? mCursor.getCount() : 0;
	}

	/**
	 * The adapter owns the cursor: it closes the previous one before taking the new one, and
	 * passing null empties the list.
	 */
	public synchronized void changeCursor(Cursor cursor)
	{
		if (mCursor != null) mCursor.close();
		mCursor = cursor;
		if (mCursor != null)
		{
			mColAuthor = mCursor.getColumnIndex("author");
			mColName = mCursor.getColumnIndex("name");
			mColThumbnailUrl = mCursor.getColumnIndex("thumbnail_url");
			mColUrl = mCursor.getColumnIndex("url");
		}
		notifyDataSetChanged();
	}


	private Theme getDialogTheme()
	{
		// An app theme setting of 0 selects the light dialog theme; any other value selects the
		// dark one.
		return CommonSettings.getAppTheme(mContext) == 0 ? Theme.LIGHT : Theme.DARK;
	}
}
