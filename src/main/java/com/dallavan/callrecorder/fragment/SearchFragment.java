/*
 * Shows a search field above an embedded CallListFragment and passes every query change or
 * submission to that list's phone-number filter. onViewCreated creates the list fragment and
 * places it into content_layout through the activity's fragment manager. The public methods pass
 * selection, deletion and refresh commands on to it and do nothing before it exists.
 */
package com.dallavan.callrecorder.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lockscreen.recorder.callrecorder.R;

public class SearchFragment extends BaseFragment {
	private SearchView searchView;
	private CallListFragment resultsFragment;

	public static SearchFragment newInstance() {
		return new SearchFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_search, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		searchView = (SearchView) view.findViewById(R.id.search);
		// Expands the search view at once so the field is ready for input when the screen opens.
		searchView.onActionViewExpanded();
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		// Typing and submitting both refilter, so the results follow each keystroke.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				filterQuery(query);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				filterQuery(newText);
				return true;
			}
		});

		// Starts with an empty filter string; later queries replace it through
		// setPhoneNumberFilter.
		resultsFragment = CallListFragment.newInstance(CallListFragment.FILTER_SEARCH_CALL, "");
		getActivity().getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_layout, resultsFragment)
				.commit();
	}

	private void filterQuery(String query) {
		resultsFragment.setPhoneNumberFilter(query);
	}

	@Override
	public void goBack() {
		searchView.onActionViewCollapsed();
		super.goBack();
	}

	public void setListActive(boolean active) {
		if (resultsFragment != null) {
			resultsFragment.setRefreshEnabled(active);
		}
	}

	/**
	 * Returns false when no results list exists; otherwise returns the list's own result.
	 */
	public boolean toggleSelectAll() {
		return resultsFragment != null && resultsFragment.toggleSelectAll();
	}

	public void clearSelection() {
		if (resultsFragment != null) {
			resultsFragment.clearSelection();
		}
	}

	public void deleteSelected() {
		if (resultsFragment != null) {
			resultsFragment.deleteSelected();
		}
	}

	public void clearSearchFocus() {
		if (searchView != null) {
			searchView.clearFocus();
		}
	}
}
