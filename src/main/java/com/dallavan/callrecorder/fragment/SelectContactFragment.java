/*
 * Lets the user pick contacts from the device list and saves them as excluded numbers. Contacts
 * are loaded and sorted in a background task, then shown in a list that filters as the user types.
 * Each tap updates the toolbar, which shows the selected count and a confirm item while any
 * contact is selected. Confirming writes each chosen contact's name and photo URI to preference
 * files keyed by number, appends the numbers to the excluded_numbers string and pops the back
 * stack. Back first clears a selection and leaves the screen only when nothing is selected.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dallavan.callrecorder.adapters.ContactAdapter;
import com.dallavan.callrecorder.model.SortableContact;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.lockscreen.recorder.callrecorder.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SelectContactFragment extends BaseFragment
	implements Toolbar.OnMenuItemClickListener {
	/**
	 * Holds the loaded contacts; onMenuItemClick reads the chosen entries from it by the positions
	 * the adapter reports.
	 */
	private List<SortableContact> contacts;
	private ContactAdapter contactAdapter;
	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private MenuItem selectMenuItem;
	private EditText searchEdit;
	private ProgressBar progressBar;

	public static SelectContactFragment newInstance() {
		return new SelectContactFragment();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
	                         @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_list, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.title_select_contact);
		toolbar.inflateMenu(R.menu.menu_select_contact);
		toolbar.setOnMenuItemClickListener(this);
		toolbar.setNavigationIcon(R.drawable.ic_back);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		selectMenuItem = toolbar.getMenu().findItem(R.id.action_select);
		// The confirm item stays hidden until at least one contact is selected.
		selectMenuItem.setVisible(false);

		searchEdit = (EditText) view.findViewById(R.id.edit_search);
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// Each edit scrolls back to the top so the filtered results are seen from their
				// start.
				recyclerView.scrollToPosition(0);
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				contactAdapter.filter(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
		progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);
		View btn = view.findViewById(R.id.btn_action);
		// This shared list layout's action button has no use here, so it is hidden.
		btn.setVisibility(View.GONE);

		recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
		recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		contacts = new ArrayList<>();
		contactAdapter = new ContactAdapter(getActivity(), contacts);
		contactAdapter.setItemClickListener(new ContactAdapter.ItemClickListener() {
			@Override
			public void onItemClick(int position) {
				updateTitle();
			}
		});
		recyclerView.setAdapter(contactAdapter);

		new LoadContactsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Syncs the toolbar with the selection: zero restores the title and the search field, while
	 * any positive count shows the number as the title, shows the confirm item and locks the
	 * search field.
	 */
	private void updateTitle() {
		int selectedCount = contactAdapter.getSelectedCount();
		if (selectedCount == 0) {
			searchEdit.setEnabled(true);
			toolbar.setTitle(R.string.title_select_contact);
			selectMenuItem.setVisible(false);
		} else if (selectedCount > 0) {
			searchEdit.setEnabled(false);
			toolbar.setTitle(String.valueOf(selectedCount));
			selectMenuItem.setVisible(true);
		}
	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		if (item.getItemId() == R.id.action_select) {
			// Confirming with nothing selected only shows a message and stays on the screen.
			if (contactAdapter.getSelectedCount() > 0) {
				SharedPreferences appPrefs = AppUtils.getPreferences(getActivity());
				SharedPreferences.Editor namePrefs = AppUtils.getContactNamePreferences(getActivity()).edit();
				SharedPreferences.Editor photoPrefs = AppUtils.getContactPhotoPreferences(getActivity()).edit();
				// Each number is appended followed by ';', e.g. '' becomes '123;' and then
				// '123;456;'.
				String excludedContacts = appPrefs.getString("excluded_numbers", "");
				for (Integer pos : contactAdapter.getSelectedPositions()) {
					namePrefs.putString(contacts.get(pos).number, contacts.get(pos).name);
					photoPrefs.putString(contacts.get(pos).number, contacts.get(pos).photoUri);
					excludedContacts += contacts.get(pos).number + ";";
				}
				// All three preference edits are applied before the screen is popped.
				namePrefs.apply();
				photoPrefs.apply();
				appPrefs.edit().putString("excluded_numbers", excludedContacts).apply();
				getActivity().getSupportFragmentManager().popBackStack();
			} else {
				ToastUtils.show(getActivity(), getString(R.string.msg_no_select_contact), Toast.LENGTH_SHORT);
			}
		}

		// Returns false even after handling the confirm item.
		return false;
	}

	@Override
	public void goBack() {
		// Back with a selection clears it and restores the idle toolbar; only with nothing
		// selected does it leave, disabling the search field first.
		if (contactAdapter.getSelectedCount() > 0) {
			contactAdapter.clearSelection();
			toolbar.setTitle(R.string.title_select_contact);
			selectMenuItem.setVisible(false);
			searchEdit.setEnabled(true);
		} else {
			searchEdit.setEnabled(false);
			super.goBack();
		}
	}

	/**
	 * An inner class, so it can reach getActivity and the fragment's views; loading and sorting
	 * run off the main thread, and the list and progress bar are updated back on it.
	 */
	private class LoadContactsTask extends AsyncTask<Void, Integer, List<SortableContact>> {
		@Override
		protected List<SortableContact> doInBackground(Void... params) {
			List<SortableContact> sortContacts = AppUtils.getContacts(getActivity());
			// Sorted by SortableContact's natural order before being shown.
			Collections.sort(sortContacts);
			return sortContacts;
		}

		@Override
		protected void onPostExecute(List<SortableContact> sortContacts) {
			super.onPostExecute(sortContacts);
			// The same sorted list goes into both the fragment's list and the adapter, and then
			// the spinner is hidden.
			contacts.addAll(sortContacts);
			contactAdapter.replaceAll(sortContacts);
			progressBar.setVisibility(View.GONE);
			contactAdapter.notifyDataSetChanged();
		}
	}
}
