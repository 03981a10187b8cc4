/*
 * Lets the user pick a background for a newly placed battery widget and reports the choice back as
 * the configuration result. onCreate loads the available backgrounds and acts on their count. With
 * none it just finishes. With exactly one it redraws the widget and returns RESULT_OK at once.
 * Otherwise it lists every background in a vertical RecyclerView. Tapping a row's image stores
 * that row's position as the widget's background index, redraws the widget through every provider
 * class, returns RESULT_OK with the id and finishes.
 */
package com.pririrex.libs.app_widgets.vault_droid_battery;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pririrex.libs.app_widgets.vault_droid_battery.receivers.BaseVaultDroidBatteryAppWidgetProvider;
import com.pririrex.libs.app_widgets.vault_droid_battery.utils.LibSettings;
import com.pririrex.libs.commons.activities.BaseActivityAppWidgetSettings;
import com.pririrex.libs.commons.appwidgets.AppWidgetUtils;

import java.util.List;

public class ActivityAppWidgetSettings extends BaseActivityAppWidgetSettings {
    private RecyclerView mRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout id goes in before super.onCreate runs. The base onCreate may already end the
        // activity, which the isFinishing check below catches before any view is looked up.
        assignIntentBuilder().setLayoutId(R.layout.nw__vault_droid_battery__activity_app_widget_settings);

        super.onCreate(savedInstanceState);

        if (isFinishing())
            return;

        final List<LibSettings.AppWidgets.Background> backgrounds = LibSettings.AppWidgets
                .getBackgrounds(this);
        // With no backgrounds there is nothing to offer, so the activity ends without setting a
        // result here.
        if (backgrounds.isEmpty()) {
            finish();
            return;
        }
        // A single background needs no choice, so no index is stored. The widget is redrawn
        // straight away and the configuration is accepted with the widget id.
        if (backgrounds.size() == 1) {
            AppWidgetUtils.updateAppWidget(this, BaseVaultDroidBatteryAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, getAppWidgetId());
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, getAppWidgetId()));
            finish();
            return;
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.nw__vault_droid_battery__recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(new WidgetPreviewAdapter(backgrounds));
    }

    //////////////////////
    //// INNER CLASSES ///
    //////////////////////

    private class WidgetPreviewAdapter extends RecyclerView.Adapter<WidgetPreviewAdapter.ViewHolder> {
        private final List<LibSettings.AppWidgets.Background> mBackgrounds;

        public WidgetPreviewAdapter(List<LibSettings.AppWidgets.Background> backgrounds) {
            mBackgrounds = backgrounds;
        }

        @Override
        public int getItemCount() {
            return mBackgrounds.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Each row previews a background by its colour scheme title and its full-battery
            // drawable.
            final LibSettings.AppWidgets.Background background = mBackgrounds.get(position);
            holder.text.setText(background.colorScheme.resTitle);
            holder.image.setImageResource(background.resDrawableBattery100Percent);
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final int appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                    // getAdapterPosition is read at click time rather than the bound position, so
                    // the stored index matches the row's current place in the list. The widget id
                    // comes from the launching intent and falls back to INVALID_APPWIDGET_ID when
                    // absent.
                    LibSettings.AppWidgets.setBackgroundIndex(ActivityAppWidgetSettings.this, appWidgetId, holder.getAdapterPosition());

                    AppWidgetUtils.updateAppWidget(ActivityAppWidgetSettings.this, BaseVaultDroidBatteryAppWidgetProvider.ALL_APP_WIDGET_PROVIDER_CLASSES, appWidgetId);

                    setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
                    finish();
                }
            });
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.nw__vault_droid_battery__list_item_app_widget_preview, parent, false);
            return new ViewHolder(view);
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView text;
            public final ImageView image;

            /**
             * Finds the title and preview views once per inflated row, so binding only has to set
             * their contents.
             */
            public ViewHolder(View itemView) {
                super(itemView);
                text = (TextView) itemView.findViewById(R.id.nw__vault_droid_battery__text);
                image = (ImageView) itemView.findViewById(R.id.nw__vault_droid_battery__image);
            }
        }//ViewHolder
    }//WidgetPreviewAdapter
}
