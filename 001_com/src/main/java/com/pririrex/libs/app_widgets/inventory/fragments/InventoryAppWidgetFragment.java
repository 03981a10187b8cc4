/*
 * Shows a preview of an app widget whose layout, background and slots come from a theme stored in
 * the fragment arguments, and fills each slot image from an Intent array also kept in the
 * arguments. That array is set in one of three ways: by the setter, by a local
 * ACTION_UPDATE_SLOTS_ICONS broadcast, or by a cursor loader that reads the rows for the app
 * widget id. Long-pressing a slot image starts a drag that carries the slot's Intent. Dropping it
 * on another slot container sends ACTION_INVENTORY_VIEW_SLOT_CHANGED broadcasts to the settings
 * activity. The theme must be in the arguments before the view is created.
 */
package com.pririrex.libs.app_widgets.inventory.fragments;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;

import com.pririrex.libs.app_widgets.inventory.R;
import com.pririrex.libs.app_widgets.inventory.activities.InventoryAppWidgetSettingsActivity;
import com.pririrex.libs.app_widgets.inventory.providers.InventoryAppWidgetActivitiesProvider;
import com.pririrex.libs.app_widgets.inventory.widgets.InventoryAppWidgetTheme;
import com.pririrex.libs.commons.utils.Views;

import bratania.android.fad7.Fad7;
import bratania.android.simpleprovider.SimpleContract;
import bratania.android.res.Ids;
import bratania.android.simpleprovider.utils.Strings;

import java.util.Arrays;

public class InventoryAppWidgetFragment
		extends Fad7
		implements LoaderManager.LoaderCallbacks<Cursor> {
	/**
	 * The class name prefixes every key and action, so they cannot collide with keys from other
	 * classes.
	 */
	@SuppressWarnings("NonConstantFieldWithUpperCaseName")
	private static final String CLASSNAME = InventoryAppWidgetFragment.class.getName();
	public static final String EXTRA_INVENTORY_THEME = CLASSNAME + ".INVENTORY_THEME";
	/**
	 * Value: {@link Intent}[].
	 */
	public static final String EXTRA_SLOTS_ICONS = CLASSNAME + ".SLOTS_ICONS";
	public static final String EXTRA_APP_WIDGET_ID = CLASSNAME + ".APP_WIDGET_ID";
	public static final String ACTION_UPDATE_SLOTS_ICONS = CLASSNAME + ".UPDATE_SLOTS_ICONS";
	/**
	 * Added to the dragged Intent so the clip data also records the slot it was taken from.
	 */
	private static final String EXTRA_SOURCE_INDEX = CLASSNAME + ".SOURCE_INDEX";

	/**
	 * Needs getArguments() to be non-null, as do the other setters. The unchecked cast to T lets
	 * subclasses chain these calls without casting.
	 */
	public <T extends InventoryAppWidgetFragment> T setInventoryTheme(@NonNull InventoryAppWidgetTheme theme) {
		getArguments().putParcelable(EXTRA_INVENTORY_THEME, theme);
		return (T) this;
	}

	/**
	 * A null array removes the key, so updateSlotsIcons later clears every image.
	 */
	public <T extends InventoryAppWidgetFragment> T setSlotsIcons(@Nullable Intent[] slotsIcons) {
		if (slotsIcons != null)
			getArguments().putParcelableArray(EXTRA_SLOTS_ICONS, slotsIcons);
		else getArguments().remove(EXTRA_SLOTS_ICONS);

		return (T) this;
	}

	public <T extends InventoryAppWidgetFragment> T setAppWidgetId(int appWidgetId) {
		getArguments().putInt(EXTRA_APP_WIDGET_ID, appWidgetId);
		return (T) this;
	}

	/**
	 * Created anew in each onActivityCreated call that starts the loader; the loader callbacks
	 * only act on this id.
	 */
	private int mIdLoaderData;

	private Cursor mCursorData;

	/**
	 * Closes the previous cursor before replacing it, then rebuilds the icon array with one entry
	 * per theme slot. Each row's item_order is used as the slot index. For example, with four
	 * slots and rows ordered 0 and 3, the result is [Intent, null, null, Intent]. A null or empty
	 * cursor stores a null array, which clears all images.
	 */
	private void changeCursorData(@Nullable Cursor newCursor) {
		if (mCursorData != null) mCursorData.close();

		mCursorData = newCursor;

		Intent[] slotsIcons = null;

		if (newCursor != null && newCursor.moveToFirst()) {
			InventoryAppWidgetTheme theme
					= (InventoryAppWidgetTheme) getArguments().getParcelable(EXTRA_INVENTORY_THEME);
			slotsIcons = new Intent[theme.slots.length];

			int colIconUri = newCursor.getColumnIndex("icon_uri");
			int colItemOrder = newCursor.getColumnIndex("item_order");
			int colPackage = newCursor.getColumnIndex("package");
			int colClass = newCursor.getColumnIndex("class");

			do {
				String iconUri = newCursor.getString(colIconUri);
				int itemOrder = newCursor.getInt(colItemOrder);
				String packageName = newCursor.getString(colPackage);
				String className = newCursor.getString(colClass);

				// Rows whose order is at or beyond the theme's slot count are ignored.
				if (itemOrder < slotsIcons.length) {
					slotsIcons[itemOrder] = new Intent().setClassName(packageName, className);
					if (!TextUtils.isEmpty(iconUri))
						slotsIcons[itemOrder].setData(Uri.parse(iconUri));
				}

			} while (newCursor.moveToNext());
		}

		getArguments().putParcelableArray(EXTRA_SLOTS_ICONS, slotsIcons);

		updateSlotsIcons();
	}

	/**
	 * These views are used only when editting slots' icons.
	 */
	private View[] mContainerViews;
	/**
	 * These views are used only when editting slots' icons.
	 */
	private ImageView[] mImageViews;

	private final View.OnDragListener mContainerViewsOnDragListener = new View.OnDragListener() {

		// Called on ACTION_DRAG_STARTED. It accepts the drag only when it carries the slot-icon
		// MIME type, so this container gets no later events for any other drag.
		private boolean handleDragEnteredEvent(@NonNull DragEvent event) {
			return event.getClipDescription().hasMimeType(InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON);
		}

		// Runs on ACTION_DRAG_ENDED. getResult() is true only when some listener returned true for
		// the drop, and handleDropEvent always returns true.
		private boolean handleDragExitedEvent(@NonNull View view, @NonNull DragEvent event) {
			// A drag that was not dropped on a slot clears its source slot
			if (!event.getResult() && event.getLocalState() instanceof Integer) {
				LocalBroadcastManager.getInstance(getContext())
						.sendBroadcast(
								new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
										.putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX,
												(Integer) event.getLocalState()));
			}
			view.setPressed(false);
			return true;
		}

		// Moves an icon to the container it was dropped on. If the drag started in another slot,
		// that slot is cleared first and the target is set second. For example, dragging slot 2
		// onto slot 0 sends a clear for 2, then a set for 0 with the Intent. Dropping on the
		// source slot sends nothing. A drag without an Integer local state gets index -1, so only
		// the target broadcast is sent.
		private boolean handleDropEvent(@NonNull View view, @NonNull DragEvent event) {
			ClipData clipData = event.getClipData();
			if (clipData.getItemCount() == 1) {
				ClipData.Item clipDataItem = clipData.getItemAt(0);
				Intent slotIcon = clipDataItem.getIntent();
				if (slotIcon != null) {
					//noinspection ForLoopReplaceableByForEach
					for (int i = 0; i < mContainerViews.length; i++) {
						if (mContainerViews[i] == view) {
							int sourceIndex = event.getLocalState() instanceof Integer
									? (int) event.getLocalState()
									: -1;
							if (sourceIndex == i) break;

							LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
									.getInstance(getContext());
							if (sourceIndex >= 0) {
								localBroadcastManager.sendBroadcast(
										new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
												.putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX, sourceIndex));
							}
							localBroadcastManager.sendBroadcast(
									new Intent(InventoryAppWidgetSettingsActivity.ACTION_INVENTORY_VIEW_SLOT_CHANGED)
											.putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INDEX, i)
											.putExtra(InventoryAppWidgetSettingsActivity.EXTRA_SLOT_INTENT, slotIcon));

							Views.shortVibrate(getContext());
							break;
						}
					}
				}
			}
			view.setPressed(false);
			return true;
		}

		@Override
		public boolean onDrag(View v, DragEvent event) {
			boolean result = false;
			switch (event.getAction()) {

				case DragEvent.ACTION_DRAG_STARTED:
					result = handleDragEnteredEvent(event);
					break;

				case DragEvent.ACTION_DRAG_ENTERED:
					result = true;
					v.setPressed(true);
					break;

				case DragEvent.ACTION_DRAG_LOCATION:
					result = true;
					v.setPressed(true);
					break;

				case DragEvent.ACTION_DRAG_EXITED:
					result = true;
					v.setPressed(false);
					break;

				case DragEvent.ACTION_DROP:
					result = handleDropEvent(v, event);
					break;

				case DragEvent.ACTION_DRAG_ENDED:
					result = handleDragExitedEvent(v, event);
					break;
			}
			return result;
		}
	};

	/**
	 * Starts a drag only when the pressed slot has a non-null icon Intent. The local state passed
	 * to startDrag is the slot index that the drop and drag-ended handlers read back. It returns
	 * true in every case, so the long click is always consumed.
	 */
	private final View.OnLongClickListener mImageViewsOnLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			for (int i = 0; i < mImageViews.length; i++) {
				if (mImageViews[i] == v) {
					Intent[] slotsIcons = getSlotsIconsArgument();
					if (slotsIcons != null && i < slotsIcons.length && slotsIcons[i] != null) {
						ClipData clipData = new ClipData(
								null,
								new String[]{InventoryAppWidgetTheme.MIMETYPE_SLOT_ICON},
								new ClipData.Item(slotsIcons[i].putExtra(EXTRA_SOURCE_INDEX, i)));
						v.startDrag(clipData, new View.DragShadowBuilder(v), i, 0);
						Views.shortVibrate(getContext());
					}

					break;
				}
			}
			return true;
		}
	};

	private final BroadcastReceiver mInternalReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Replaces the stored icon array with the one in the broadcast; a missing extra stores
			// null and clears every image.
			if (ACTION_UPDATE_SLOTS_ICONS.equals(action)) {
				getArguments().putParcelableArray(
						EXTRA_SLOTS_ICONS,
						intent.getParcelableArrayExtra(EXTRA_SLOTS_ICONS));
				updateSlotsIcons();
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.iaw_f26c9f3d__fragment__inventory_app_widget, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		InventoryAppWidgetTheme theme
				= (InventoryAppWidgetTheme) getArguments().getParcelable(EXTRA_INVENTORY_THEME);

		ViewStub viewStub = (ViewStub) view.findViewById(R.id.iaw_f26c9f3d__stub);
		// The stub is swapped for the theme's widget layout. Each slot's containerId and slotId
		// must exist in that layout, or findViewById returns null and the loop below fails.
		viewStub.setLayoutResource(theme.appWidgetLayoutRes);
		View appWidgetView = viewStub.inflate();

		View contentView = appWidgetView.findViewById(theme.contentViewId);
		contentView.setBackgroundResource(theme.backgroundRes);
		ViewGroup.LayoutParams params = contentView.getLayoutParams();
		if (params != null) {
			// Forces the content to wrap its width, whatever width the widget layout declares.
			params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
			contentView.setLayoutParams(params);
		}

		mContainerViews = new View[theme.slots.length];
		mImageViews = new ImageView[theme.slots.length];
		for (int i = 0; i < theme.slots.length; i++) {
			mContainerViews[i] = appWidgetView.findViewById(theme.slots[i].containerId);
			mContainerViews[i].setBackgroundResource(theme.slots[i].backgroundRes);
			mContainerViews[i].setOnDragListener(mContainerViewsOnDragListener);

			mImageViews[i] = (ImageView) appWidgetView.findViewById(theme.slots[i].slotId);
			mImageViews[i].setOnLongClickListener(mImageViewsOnLongClickListener);

		}

		// Shows any icons already in the arguments, for example those passed through
		// setSlotsIcons.
		updateSlotsIcons();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		LocalBroadcastManager.getInstance(getContext())
				.registerReceiver(mInternalReceiver, new IntentFilter(ACTION_UPDATE_SLOTS_ICONS));

		// The loader runs only when an app widget id is set. Without one, the icons come only from
		// the arguments and broadcasts.
		if (getArguments().containsKey(EXTRA_APP_WIDGET_ID)) {
			mIdLoaderData = Ids.newUid();
			getLoaderManager().initLoader(mIdLoaderData, null, this);
		}
	}

	@Override
	public void onDestroy() {
		// Pairs with the registration in onActivityCreated.
		LocalBroadcastManager.getInstance(getContext())
				.unregisterReceiver(mInternalReceiver);
		super.onDestroy();
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> result = null;
		if (id == mIdLoaderData) {
			int appWidgetId = getArguments().getInt(EXTRA_APP_WIDGET_ID);
			// The projection lists exactly the columns that changeCursorData looks up by name. The
			// selection limits the rows to this app widget id.
			result = new CursorLoader(
					getContext(),
					SimpleContract.getContentUri(getContext(),
							InventoryAppWidgetActivitiesProvider.class,
							InventoryAppWidgetActivitiesProvider.InventoryAppWidgetActivities.class),
					new String[]{
							"class",
							"icon_uri",
							"item_order",
							"package"},
					Strings.join("app_widget_id", '=', Integer.valueOf(appWidgetId)),
					null,
					null);
		}
		// Null for any id other than the data loader's.
		return result;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		int id = loader.getId();

		if (id == mIdLoaderData) changeCursorData(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		int id = loader.getId();
		// A reset drops the cursor, so all slot images are cleared.
		if (id == mIdLoaderData) changeCursorData(null);
	}

	@Nullable
	private Intent[] getSlotsIconsArgument() {
		Parcelable[] array = getArguments().getParcelableArray(EXTRA_SLOTS_ICONS);
		// Arrays read from a Bundle can come back typed as Parcelable[]. Copying into
		// Intent[].class gives a typed array, and it would throw if an element were not an Intent.
		return array != null ? Arrays.copyOf(array, array.length, Intent[].class) : null;
	}

	/**
	 * Uses mImageViews, so it must only run after onViewCreated.
	 */
	private void updateSlotsIcons() {
		InventoryAppWidgetTheme theme
				= (InventoryAppWidgetTheme) getArguments().getParcelable(EXTRA_INVENTORY_THEME);
		Intent[] slotsIcons = getSlotsIconsArgument();
		if (slotsIcons != null) {
			// Only the first min(slot count, array length) slots are updated. With four slots and
			// a two-element array, slots 2 and 3 keep their previous images.
			for (int i = 0; i < Math.min(theme.slots.length, slotsIcons.length); i++) {
				if (slotsIcons[i] != null && slotsIcons[i].getData() != null) {
					mImageViews[i].setImageURI(slotsIcons[i].getData());
				} else {
					mImageViews[i].setImageBitmap(null);
				}
			}
		} else {
			for (ImageView iv : mImageViews) {
				iv.setImageBitmap(null);
			}
		}
	}
}
