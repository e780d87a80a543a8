/*
 * Screen listing the recorded calls for one phone number. Its toolbar shows the contact name, or
 * the number when there is no name, along with back navigation and a call action. The body is a
 * CallListFragment created with the history filter for that number. The selection, select-all,
 * delete and reload methods all forward to that child list, so they depend on onViewCreated having
 * created it first.
 */
package com.dallavan.callrecorder.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lockscreen.recorder.callrecorder.R;

public class HistoryFragment extends BaseFragment
        implements Toolbar.OnMenuItemClickListener {

    private Toolbar toolbar;
    private CallListFragment callsFragment;
    private String contactName;
    private String phoneNumber;

    /**
     * contactName may be null or empty, in which case onViewCreated uses the number as the toolbar
     * title.
     */
    public static HistoryFragment newInstance(String phoneNumber, String contactName) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString("extra_phone_number", phoneNumber);
        args.putString("extra_people_name", contactName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        phoneNumber = getArguments().getString("extra_phone_number");
        contactName = getArguments().getString("extra_people_name");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_call_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (TextUtils.isEmpty(contactName)) {
            toolbar.setTitle(phoneNumber);
        } else {
            toolbar.setTitle(contactName);
        }
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_calls_history);
        toolbar.setOnMenuItemClickListener(this);

        // Each time the view is created, a new child list replaces content_layout, and
        // callsFragment points at the most recent one.
        callsFragment = CallListFragment.newInstance(CallListFragment.FILTER_CALLS_HISTORY, phoneNumber);
        getFragmentManager().beginTransaction()
                .replace(R.id.content_layout, callsFragment).commit();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The call action dials the number directly with ACTION_CALL. Returning false reports the
        // click as not consumed.
        if (item.getItemId() == R.id.action_call) {
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
                    + phoneNumber)));
        }
        return false;
    }

    @Override
    public void goBack() {
        super.goBack();
    }

    public void setSelectionMode(boolean isSelectionMode) {
        // Refresh in the child list is switched off while selection mode is on and switched back
        // on when it ends.
        callsFragment.setRefreshEnabled(!isSelectionMode);
    }

    public void clearSelection() {
        callsFragment.clearSelection();
    }

    public boolean toggleSelectAll() {
        return callsFragment.toggleSelectAll();
    }

    public void deleteSelected() {
        callsFragment.deleteSelected();
    }

    public void refreshList() {
        callsFragment.reloadRecords();
    }
}
