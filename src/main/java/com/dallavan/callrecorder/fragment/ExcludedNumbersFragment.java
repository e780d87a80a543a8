/*
 * Shows and edits the list of excluded phone numbers, which lives in shared preferences as one
 * ";"-terminated string under "excluded_numbers". onViewCreated parses that string into
 * SortableContact items, looks up each name in the contact-name preferences, sorts them and hands
 * them to ContactAdapter, while the search box filters the adapter. The adapter's selected count
 * drives the screen: with none selected it is in add mode, where the floating button is visible
 * and the menu group is hidden, and otherwise it is in selection mode, which is the reverse.
 * Adding appends to the stored string, deleting cuts entries out of it, and goBack clears a
 * selection before it leaves.
 */
package com.dallavan.callrecorder.fragment;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class ExcludedNumbersFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener {

    private static final int MODE_NORMAL = 0;
    private static final int MODE_SELECTION = 1;

    private Toolbar toolbar;
    private Menu menu;
    private EditText searchBox;
    private FloatingActionButton fab;

    private RecyclerView recyclerView;
    private ContactAdapter adapter;
    /**
     * The list passed to the adapter at construction; the add dialog checks it for duplicates, and
     * select-all compares the selected count against its size.
     */
    private ArrayList<SortableContact> numbers;
    private SharedPreferences prefs;

    public static ExcludedNumbersFragment newInstance() {
        return new ExcludedNumbersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_list, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_excluded_numbers);
        toolbar.inflateMenu(R.menu.menu_excluded_numbers);
        toolbar.setOnMenuItemClickListener(this);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
    @Override
            public void onClick(View v) {
                goBack();
            }
        });
        menu = toolbar.getMenu();

        searchBox = (EditText) view.findViewById(R.id.edit_search);
        searchBox.addTextChangedListener(new TextWatcher() {
    @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // The watcher only fires on later user edits, by which time recyclerView and
                // adapter have been assigned further down; scrolling to the top keeps the first
                // filtered row in view.
                recyclerView.scrollToPosition(0);
            }

    @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.filter(s.toString());
            }

    @Override
            public void afterTextChanged(Editable s) {

            }
        });

        fab = (FloatingActionButton) view.findViewById(R.id.btn_action);
        fab.setOnClickListener(new View.OnClickListener() {
    @Override
            public void onClick(View v) {
                // Search stays disabled while the choice dialog is open; a choice or a cancel in
                // that dialog enables it again.
                searchBox.setEnabled(false);
                showAddChoiceDialog();
            }
        });
        // Needs menu and fab assigned above, since it toggles the menu group and shows the button.
        showAddMode();

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        numbers = new ArrayList<>();

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorAccent), PorterDuff.Mode.MULTIPLY);

        prefs = AppUtils.getPreferences(getActivity());
        SharedPreferences contactPrefs = AppUtils.getContactNamePreferences(getActivity());
        // Excluded numbers are stored as one ";"-terminated list
        String excludePbxList = prefs.getString("excluded_numbers", "");

        // String.split drops trailing empty strings, so "11;22;" yields the two entries "11" and
        // "22" with no empty item from the final terminator.
        if (!TextUtils.isEmpty(excludePbxList)) {
            String[] arr = excludePbxList.split(";");
            for (String pbx : arr) {
                // The name is null when the contact-name preferences hold nothing for this number.
                String name = contactPrefs.getString(pbx, null);
                numbers.add(new SortableContact(pbx, name));
            }
            Collections.sort(numbers);
        }
        // Loading happens synchronously above, so the spinner is hidden as soon as the list is
        // built.
        progressBar.setVisibility(View.GONE);

        adapter = new ContactAdapter(getActivity(), numbers);
        adapter.setItemClickListener(new ContactAdapter.ItemClickListener() {
    @Override
            public void onItemClick(int position) {
                // After every item click the selected count is read again, so the title and mode
                // always follow the adapter's selection.
                refreshSelectionState();
            }
        });
        recyclerView.setAdapter(adapter);
    }

    private void showAddMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, false);
        fab.show();
    }

    private void showSelectionMode() {
        menu.setGroupVisible(R.id.menu_excluded_numbers, true);
        fab.hide();
    }

    /**
     * Switches the screen to match the selection: with 3 items selected the title becomes "3", the
     * menu group appears, the button hides and search is disabled; at 0 the regular title and add
     * mode return.
     */
    private void refreshSelectionState() {
        int selectionCount = adapter.getSelectedCount();
        if (selectionCount == 0) {
            searchBox.setEnabled(true);
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddMode();
        } else if (selectionCount > 0) {
            searchBox.setEnabled(false);
            toolbar.setTitle(String.valueOf(selectionCount));
            showSelectionMode();
        }
    }

    private void showAddChoiceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setItems(R.array.list_choose_contact_from,
                new DialogInterface.OnClickListener() {
    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        searchBox.setEnabled(true);
                        searchBox.clearFocus();
                        // Index 0 of the choice list opens manual entry. Index 1 replaces
                        // main_layout with SelectContactFragment and adds it to the back stack, so
                        // pressing back returns to this list.
                        if (which == 0) {
                            showAddNumberDialog();
                        } else if (which == 1) {
                            getActivity().getSupportFragmentManager().beginTransaction().replace(
                                    R.id.main_layout, SelectContactFragment.newInstance())
                                    .addToBackStack(null).commit();
                        }
                        dialog.dismiss();
                    }
                });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
    @Override
            public void onCancel(DialogInterface dialog) {
                searchBox.setEnabled(true);
            }
        });
        showDialog(builder);
    }

    private void showAddNumberDialog() {
        View dialogView = View.inflate(getContext(), R.layout.dialog_add_number, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edit_text);

        dialog = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_add_new_number)
                .setView(dialogView)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Input is trimmed and then stripped of inner spaces, so " +12 34 "
                        // becomes "+1234". A leading "+" must be followed by digits only, and the
                        // number is then passed through formatPhoneNumber with the device country
                        // code. Without a "+" the whole string must be digits, so "12-34" is
                        // rejected with a toast.
                        String number = editText.getText().toString().trim();
                        if (!TextUtils.isEmpty(number)) {
                            number = number.replaceAll(" ", "");
                            if (number.startsWith("+")) {
                                if (!TextUtils.isDigitsOnly(number.replace("+", ""))) {
                                    ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                    return;
                                }
                                String countryCode = AppUtils.getCountryCode(getActivity());
                                number = AppUtils.formatPhoneNumber(number, countryCode);
                            } else if (!TextUtils.isDigitsOnly(number)) {
                                ToastUtils.show(getActivity(), getString(R.string.msg_incorrect_phone_number_format), Toast.LENGTH_SHORT);
                                return;
                            }
                            String excludePbxList = prefs.getString("excluded_numbers", "");
                            // Duplicates are matched against the entries in numbers after
                            // normalisation; a match shows a toast and leaves preferences
                            // untouched.
                            for (SortableContact contact : numbers) {
                                if (contact.number.equalsIgnoreCase(number)) {
                                    ToastUtils.show(getActivity(), getString(R.string.msg_exist_number), Toast.LENGTH_SHORT);
                                    return;
                                }
                            }
                            // The new number is appended with its own terminator so the stored
                            // string stays ";"-terminated for later splitting and deletion.
                            excludePbxList += number + ";";
                            prefs.edit().putString("excluded_numbers", excludePbxList).apply();
                            // Selection is cleared before the item is added.
                            adapter.clearSelection();
                            SharedPreferences contactPrefs = AppUtils.getContactNamePreferences(getActivity());
                            String name = contactPrefs.getString(number, null);
                            adapter.addItem(new SortableContact(number, name));
                        } else {
                            ToastUtils.show(getActivity(), getString(R.string.msg_number_empty), Toast.LENGTH_SHORT);
                        }

                    }
                }).setNegativeButton(R.string.dialog_btn_cancel, null).create();

        // getWindow can be null, so the keyboard request and animation style are applied only when
        // a window exists; the visible soft-input state opens the keyboard for the edit field.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        dialog.show();
    }

    private void showDeleteConfirmDialog() {
        showDialog(new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.action_delete)
                .setMessage(R.string.msg_confirm_delete_number)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // All removals work on one local copy of the stored string, which is
                        // written back once after the loop.
                        String excludePbxList = prefs.getString("excluded_numbers", "");
                        for (SortableContact item : adapter.getSelectedItems()) {
                            String str = item.number + ";";
                            // Prefixing ";" gives every entry, including the first, a delimiter on
                            // both sides, so only whole numbers match. For example, removing "22"
                            // from "11;22;33;" goes ";11;22;33;" → ";11;33;" → "11;33;", and "2"
                            // would not cut into "22;". Every occurrence of the entry is removed.
                            excludePbxList = (";" + excludePbxList).replace(";" + str, ";").substring(1);
                            adapter.removeItem(item);
                        }
                        prefs.edit().putString("excluded_numbers", excludePbxList).apply();
                        adapter.clearSelection();
                        // One full refresh after the batch of removals, and the screen then
                        // returns to add mode with search enabled.
                        adapter.notifyDataSetChanged();
                        toolbar.setTitle(R.string.setting_excluded_numbers);
                        showAddMode();
                        searchBox.setEnabled(true);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null));
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Unhandled item ids return false so the toolbar can pass them on.
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.action_select_all:
                // Select-all sits in the menu group shown only in selection mode. If every item
                // ends up selected, only the title count changes. Any other result is handled as a
                // cleared selection, which restores add mode and search.
                adapter.toggleSelectAll();
                if (adapter.getSelectedCount() == numbers.size()) {
                    toolbar.setTitle(String.valueOf(adapter.getSelectedCount()));
                } else {
                    searchBox.setEnabled(true);
                    toolbar.setTitle(R.string.setting_excluded_numbers);
                    showAddMode();
                }
                break;

            case R.id.action_delete:
                // Deleting with nothing selected only shows a toast, without asking for
                // confirmation.
                if (adapter.getSelectedCount() > 0) {
                    showDeleteConfirmDialog();
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.msg_no_select_number), Toast.LENGTH_SHORT);
                }
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    @Override
    public void goBack() {
        // A first back press with items selected only clears the selection and restores add mode.
        // With nothing selected, search is disabled and navigation proceeds through the base
        // class.
        if (adapter.getSelectedCount() > 0) {
            adapter.clearSelection();
            toolbar.setTitle(R.string.setting_excluded_numbers);
            showAddMode();
            searchBox.setEnabled(true);
        } else {
            searchBox.setEnabled(false);
            super.goBack();
        }
    }
}
