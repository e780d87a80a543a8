/*
 * Shows a dialog that lists apps loaded by a background task, each row with a title and an icon
 * fetched by Glide. Tapping a row opens that app's store page. onCreateView builds the list and
 * its adapter, then starts the task with this fragment as its listener. onAppsLoaded hides the
 * progress view and fills the adapter. The empty view is attached only after loading, so the empty
 * message cannot appear while the list is still loading.
 */
package com.crossapps.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;
import com.lorrono.aesadsnetwork.a.AppInfo;
import com.lorrono.aesadsnetwork.a.AppListTask;

import java.util.List;

public class CrsDialogFragment extends DialogFragment implements AppListTask.AppListListener {
    private ArrayAdapter<AppInfo> adapter;
    private View progressView;
    private View emptyView;
    private ListView listView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_crs, container, false);
        progressView = view.findViewById(R.id.crs_progress);
        emptyView = view.findViewById(R.id.crs_empty);
        listView = (ListView) view.findViewById(R.id.crs_list);
        adapter = new ArrayAdapter<AppInfo>(getContext(), R.layout.item_crs_app) {
            @NonNull
            @Override
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                // Inflates a row only when the ListView has no recycled row to pass in. Otherwise
                // the recycled row is refilled.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_crs_app, parent, false);
                }
                AppInfo app = getItem(position);
                ((TextView) convertView.findViewById(R.id.crs_app_title)).setText(app.title);
                Glide.with(getContext()).load(app.iconUrl)
                        .into((ImageView) convertView.findViewById(R.id.crs_app_icon));
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Passes the tapped item's id, read back from the adapter by the clicked position.
                AppUtils.openStorePage(getActivity(), adapter.getItem(position).id);
            }
        });

        // The shared thread pool lets this task run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        new AppListTask(this, getContext()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return view;
    }

    @Override
    public void onAppsLoaded(List<AppInfo> apps) {
        progressView.setVisibility(View.GONE);
        // From here on, an empty adapter makes the ListView show the empty view instead of rows.
        listView.setEmptyView(emptyView);
        // addAll notifies the ListView, which then draws the rows or, for an empty result, the
        // empty view.
        adapter.addAll(apps);
    }
}
