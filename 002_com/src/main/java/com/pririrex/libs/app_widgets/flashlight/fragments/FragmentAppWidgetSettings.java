/*
 * Shows the themes available for a flashlight widget as a list of previews and finishes the
 * hosting activity once a theme is picked. On devices without a camera flash the list is hidden
 * and an info text is shown instead. If there is only one theme, the activity is finished with
 * RESULT_OK at once, so no list is shown. A tap on a preview stores the chosen theme index for the
 * widget id, refreshes that widget and finishes with RESULT_OK. The widget id always comes from
 * the hosting activity.
 */
package com.pririrex.libs.app_widgets.flashlight.fragments;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pririrex.libs.app_widgets.flashlight.R;
import com.pririrex.libs.app_widgets.flashlight.receivers.FlashlightAppWidgetProvider;
import com.pririrex.libs.app_widgets.flashlight.utils.AppWidgetTheme;
import com.pririrex.libs.app_widgets.flashlight.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import bratania.android.fad7.Fad7;

public class FragmentAppWidgetSettings extends Fad7{

    private RecyclerView mRecyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View v = inflater.inflate(R.layout.nw__flashlight_appwidget__fragment__app_widget_settings, container, false);
        // Kept as a field because onActivityCreated fills it in only after the view has been
        // created.
        mRecyclerView = (RecyclerView) v.findViewById(R.id.nw__flashlight_appwidget__recycler);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // The flash check comes first, so the one-theme shortcut and the theme list are used only
        // on devices that report a camera flash.
        boolean has_camera_flash = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        if (has_camera_flash) {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            AppWidgetTheme[] themes = AppWidgetTheme.getThemes(getContext());
            if (themes.length == 1) {
                // The result intent carries EXTRA_APPWIDGET_ID, which the widget host reads to
                // tell which widget the configuration was for.
                finishActivity(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId()));
                return;
            } else
                mRecyclerView.setAdapter(new WidgetPreviewAdapter(themes));
        }
        else {
            // Without a flash the list is hidden and the info text in the same layout is made
            // visible; the activity stays open until the user leaves it.
            mRecyclerView.setVisibility(View.GONE);
            getView().findViewById(R.id.nw__flashlight_appwidget__text__info).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shortcut to calling {@code ((BaseActivityAppWidgetSettings) getActivity()).getAppWidgetId()}.
     *
     * @return value of {@link AppWidgetManager#EXTRA_APPWIDGET_ID} intent extra
     */
    public int getAppWidgetId(){
        // The hosting activity must be a BaseActivityAppWidgetSettings, or this cast throws
        // ClassCastException.
        return ((BaseActivityAppWidgetSettings) getActivity()).getAppWidgetId();
    }

    /**
     * Holds the theme array it was given and shows one preview row per theme, in array order.
     */
    private class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.ViewHolder>{

        private final AppWidgetTheme[] mThemes;

        public WidgetPreviewAdapter(AppWidgetTheme[] themes){
            super();
            mThemes = themes;
        }

        @Override
        public WidgetPreviewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.nw__flashlight_appwidget__list_item__app_widget_preview, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position){
            // The position is an index into mThemes; for example, position 2 shows the third
            // theme.
            AppWidgetTheme theme = mThemes[position];
            holder.textTitle.setText(theme.colorScheme.resTitle);
            holder.image.setImageResource(theme.parseThemeData(getContext()).resAppWidgetBackgroundSelectorPreview);
            holder.imageContainer.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    // The id is read once, so the same value is used to save the setting, to
                    // update the widget and to build the result.
                    final int APPWIDGET_ID = getAppWidgetId();
                    // getAdapterPosition is read at click time instead of the bound position, so
                    // the saved index matches the row's current place in the list.
                    LibSettings.AppWidgets.setThemeIndex(getContext(), APPWIDGET_ID, holder.getAdapterPosition());
                    // The widget is redrawn right after the index is saved, so it shows the new
                    // theme when the activity closes.
                    AppWidgetUtils.updateAppWidget(getContext(), FlashlightAppWidgetProvider.class, APPWIDGET_ID);
                    finishActivity(Activity.RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, APPWIDGET_ID));
                }
            });
        }

        @Override
        public int getItemCount(){
            return mThemes.length;
        }

        public class ViewHolder extends RecyclerView.ViewHolder{

            public final TextView textTitle;
            public final View imageContainer;
            public final ImageView image;

            public ViewHolder(View view){
                super(view);
                textTitle = (TextView) view.findViewById(R.id.nw__flashlight_appwidget__text__title);
                imageContainer = view.findViewById(R.id.nw__flashlight_appwidget__image_container);
                image = (ImageView) view.findViewById(R.id.nw__flashlight_appwidget__image);
            }
        }
    }
}
