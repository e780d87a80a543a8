/*
 * Shows and edits the call-recorder settings kept in SharedPreferences. onViewCreated reads each
 * stored value and fills the summary texts and switches. Every row click goes through onClick,
 * which opens a choice dialog, pushes another fragment, or launches a folder picker. Dialog
 * callbacks write the chosen index or code back to the preferences and refresh the matching
 * summary. A storage folder chosen through the document-tree picker comes back in
 * onActivityResult, while the older-platform directory chooser reports through its listener; both
 * save the path and add a .nomedia file. Passcode screens report app-lock changes back through
 * onActivityResult.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.provider.DocumentFile;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.MyApplication;
import com.dallavan.callrecorder.storage.AdUtils;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.DialogFactory;
import com.dallavan.callrecorder.storage.UriUtils;
import com.dallavan.callrecorder.view.ToastUtils;
import com.lockscreen.recorder.callrecorder.R;
import com.crossapps.ui.CrsDialogFragment;

import java.io.File;
import java.util.Locale;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Settings screen; it is its own click listener so one onClick can dispatch every row by view id.
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Request code for the document-tree picker, matched in onActivityResult; it differs from 4,
     * which the passcode screens use.
     */
    public static final int REQUEST_CODE_TREE = 1;
    /**
     * Kept in a field so the listener callbacks can dismiss the chooser; it is only set on the
     * pre-Lollipop path.
     */
    private DirectoryChooserFragment mDirectoryChooser;

    public static SettingFragment newInstance() {
        return new SettingFragment();
    }

    private SwitchCompat switchAppLock, switchNotification;
    private TextView languageSummary, recordFromSummary, titleChangePass, autoDeleteSummary, pathSummary;
    private View changePasswordButton;
    private SharedPreferences prefs;
    /**
     * Loaded by the show*Setting methods during onViewCreated and reused by the dialog callbacks
     * to label the chosen index, so those dialogs rely on onViewCreated having run first.
     */
    private String[] recordFromEntries, autoDeleteEntries;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // prefs must be set before any of the show* calls below read it.
        prefs = AppUtils.getPreferences(getActivity());
        initToolbar(view);
        // Views are bound before the show* calls because those calls write into the bound views.
        bindViews(view);
        loadNativeAd();
        showRecordFromSetting();
        applyAppLockState();
        showNotificationState();
        showLanguageSetting();
        showAutoDeleteSetting();
        showStorePath();
    }

    private void loadNativeAd() {
        final FrameLayout adHolder = (FrameLayout) getView().findViewById(R.id.admob_native_holder);
        AdUtils.loadNativeAd(getContext(), adHolder);
    }

    private void showStorePath() {
        pathSummary.setText(AppUtils.getStorePath(getActivity()));
    }

    private void showAutoDeleteSetting() {
        // The stored value is an index into list_auto_delete, with 0 as the default.
        int selectedAutoDelete = prefs.getInt("auto_delete_record", 0);
        autoDeleteEntries = getResources().getStringArray(R.array.list_auto_delete);
        autoDeleteSummary.setText(autoDeleteEntries[selectedAutoDelete]);
    }

    private void showNotificationState() {
        boolean isShowNotification = prefs.getBoolean("show_notification", false);
        switchNotification.setChecked(isShowNotification);
    }

    private void initToolbar(View view) {
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.nav_setting);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goBack();
            }
        });
        toolbar.inflateMenu(R.menu.menu_setting);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean eventConsume = false;
                if (item.getItemId() == R.id.action_more_app) {
                    CrsDialogFragment dialogFragment = new CrsDialogFragment();
                    dialogFragment.show(getActivity().getSupportFragmentManager(), "CrsDialogFragment");
                    eventConsume = true;
                }
                return eventConsume;
            }
        });
    }

    private void bindViews(View view) {
        recordFromSummary = (TextView) view.findViewById(R.id.record_from_summary);
        languageSummary = (TextView) view.findViewById(R.id.language_summary);
        titleChangePass = (TextView) view.findViewById(R.id.title_change_pass);
        switchAppLock = (SwitchCompat) view.findViewById(R.id.switch_app_lock);
        switchNotification = (SwitchCompat) view.findViewById(R.id.switch_show_notification);
        changePasswordButton = view.findViewById(R.id.change_password);
        autoDeleteSummary = (TextView) view.findViewById(R.id.summary_auto_delete);
        pathSummary = (TextView) view.findViewById(R.id.summary_path_store);
        // Each of these rows sends its click to onClick, which switches on the view id.
        view.findViewById(R.id.record_from).setOnClickListener(this);
        view.findViewById(R.id.excluded_numbers).setOnClickListener(this);
        view.findViewById(R.id.app_lock).setOnClickListener(this);
        changePasswordButton.setOnClickListener(this);
        view.findViewById(R.id.show_notification).setOnClickListener(this);
        view.findViewById(R.id.language).setOnClickListener(this);
        view.findViewById(R.id.about).setOnClickListener(this);
        view.findViewById(R.id.auto_delete_record).setOnClickListener(this);
        view.findViewById(R.id.store_location).setOnClickListener(this);
        view.findViewById(R.id.no_ads).setOnClickListener(this);
        view.findViewById(R.id.video_recorder).setOnClickListener(this);
    }

    @SuppressLint("StringFormatInvalid")
    private void showRecordFromSetting() {
        int selectedPosition = prefs.getInt("record_from", 0);
        recordFromEntries = getResources().getStringArray(R.array.list_record_from);
        // The summary is the prefix string, a space, and the entry at the stored index; with
        // nothing saved, index 0 is used.
        recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[selectedPosition]);
    }

    private void showLanguageSetting() {
        try {
            // With no saved code, the device locale's language code is used; getDisplayLanguage
            // then names that code in the default locale, e.g. "de" shows as "German" under an
            // English locale.
            String defaultLanguage = prefs.getString("language", null);
            if (defaultLanguage == null) {
                defaultLanguage = Locale.getDefault().getLanguage();
            }
            Locale locale = new Locale(defaultLanguage);
            languageSummary.setText(locale.getDisplayLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored flag sets three things together: the switch, whether change-password is
     * clickable, and its title colour; onActivityResult repeats the same trio.
     */
    private void applyAppLockState() {
        boolean isActive = prefs.getBoolean("enable_app_lock", false);
        switchAppLock.setChecked(isActive);
        changePasswordButton.setEnabled(isActive);
        if (isActive) {
            titleChangePass.setTextColor(getResources().getColor(R.color.colorSettingTitle));
        } else {
            titleChangePass.setTextColor(getResources().getColor(R.color.colorSettingDisable));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.record_from:
                showRecordFromDialog();
                break;
            case R.id.excluded_numbers:
                openFragment(ExcludedNumbersFragment.newInstance(), true);
                break;
            case R.id.app_lock:
                // The choice comes from the stored flag, not the switch. When the lock is on, the
                // disable flow opens, otherwise the set-password flow. Both target this fragment
                // with request code 4 so that their result reaches onActivityResult.
                boolean isActive = prefs.getBoolean("enable_app_lock", false);
                if (isActive) {
                    PassCodeFragment fragment = PassCodeFragment.newInstance(PassCodeFragment.ACTION_DISABLE_PASS);
                    fragment.setTargetFragment(this, 4);
                    openFragment(fragment, true);
                } else {
                    PassCodeFragment fragment = PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD);
                    fragment.setTargetFragment(this, 4);
                    openFragment(fragment, true);
                }
                break;
            case R.id.change_password:
                // Unlike the app_lock case, this opens without a target fragment.
                openFragment(PassCodeFragment.newInstance(PassCodeFragment.ACTION_SET_PASSWORD), true);
                break;
            case R.id.show_notification:
                // A row click flips the switch by hand and saves the new value at once.
                boolean isShow = !switchNotification.isChecked();
                switchNotification.setChecked(isShow);
                prefs.edit().putBoolean("show_notification", isShow).apply();
                break;
            case R.id.auto_delete_record:
                showAutoDeleteDialog();
                break;
            case R.id.store_location:
                pickStoreLocation();
                break;
            case R.id.language:
                showLanguageDialog();
                break;
            case R.id.about:
                showAbout();
                break;
            case R.id.no_ads:
                // Both cases open the store page for a fixed package id.
                AppUtils.openStorePage(getContext(), "com.lockscreen.recorder.callrecorder.pro");
                break;
            case R.id.video_recorder:
                AppUtils.openStorePage(getContext(), "com.camera.recorder.hdvideorecord");
                break;
        }
    }

    private void pickStoreLocation() {
        // On Lollipop and later, the system tree picker is used and its result arrives in
        // onActivityResult under REQUEST_CODE_TREE; older versions use the library chooser, whose
        // listener handles the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(intent, REQUEST_CODE_TREE);
        } else {
            // The chooser offers "CallRecorder" as a new folder name, and the user may edit it.
            mDirectoryChooser = DirectoryChooserFragment.newInstance(DirectoryChooserConfig.builder()
                    .newDirectoryName("CallRecorder")
                    .allowNewDirectoryNameModification(true)
                    .build());
            mDirectoryChooser.setDirectoryChooserListener(new DirectoryChooserFragment.OnFragmentInteractionListener() {
                @Override
                public void onSelectDirectory(@NonNull String s) {
                    // The path is saved under "store_path", the same key that onActivityResult
                    // writes.
                    AppUtils.getPreferences(getActivity())
                            .edit()
                            .putString("store_path", s)
                            .apply();
                    pathSummary.setText(s);
                    mDirectoryChooser.dismiss();
                    // A .nomedia marker is created only if it is absent. With a tree URI from
                    // MyApplication and API level Lollipop or later, it is created through
                    // DocumentFile; otherwise it is created as a plain file.
                    File file = new File(s, ".nomedia");
                    if (!file.exists()) {
                        try {
                            String uri = MyApplication.getUriTree();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri != null) {
                                DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uri));
                                documentFile.createFile("*", ".nomedia");
                            } else {
                                file.createNewFile();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            AppLog.logError("Exception: " + e.toString());
                        }
                    }
                }

                @Override
                public void onCancelChooser() {
                    mDirectoryChooser.dismiss();
                }
            });
            // This uses the platform fragment manager, not the support one used elsewhere in this
            // class.
            mDirectoryChooser.show(getActivity().getFragmentManager(), null);
        }
    }

    private void showAutoDeleteDialog() {
        // The saved index is preselected in the list.
        int selected = prefs.getInt("auto_delete_record", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_auto_delete, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which indexes both the label array and the stored int. Index 0 shows the
                // cancel-auto-delete toast. Any other index shows a toast built from the message,
                // the chosen label and the favourites note.
                autoDeleteSummary.setText(autoDeleteEntries[which]);
                prefs.edit().putInt("auto_delete_record", which).apply();
                if (which == 0) {
                    ToastUtils.show(getActivity(), getString(R.string.msg_cancel_auto_delete), Toast.LENGTH_SHORT);
                } else {
                    ToastUtils.show(getActivity(), getString(R.string.msg_auto_delete) + " " + autoDeleteEntries[which] + " " + getString(R.string.except_fav_file), Toast.LENGTH_SHORT);
                }
                dialog.dismiss();
            }
        });
        // Cancel closes the dialog without touching the preference.
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);
        showDialog(builder);
    }

    /**
     * The fragment is added over main_layout rather than replacing it, so the settings screen
     * stays underneath. The flag only chooses the slide animations; the transaction goes onto the
     * back stack either way, so Back removes it.
     */
    public void openFragment(BaseFragment fragment, boolean addToBackStack) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        if (addToBackStack) {
            transaction.setCustomAnimations(R.anim.slide_right_enter, R.anim.slide_right_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);
        }
        transaction.add(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    private void showLanguageDialog() {
        try {
            String defaultLang = prefs.getString("language", null);
            if (defaultLang == null) {
                defaultLang = Locale.getDefault().getLanguage();
            }
            // Language codes are mapped to display names for the list. The preselected item is the
            // code that matches the saved or default code ignoring case, e.g. a default of "EN"
            // selects "en"; with no match, item 0 stays selected.
            final String[] languages = getResources().getStringArray(R.array.entries_list_language);
            String[] entries = new String[languages.length];
            int selected = 0;
            for (int i = 0; i < languages.length; i++) {
                Locale locale = new Locale(languages[i]);
                String lanName = locale.getDisplayLanguage();
                entries[i] = lanName;
                if (defaultLang.equalsIgnoreCase(languages[i])) {
                    selected = i;
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                    .setSingleChoiceItems(entries, selected, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The code is stored, not the display name; the toast tells the user a
                            // restart is needed to apply it.
                            prefs.edit()
                                    .putString("language", languages[which])
                                    .apply();
                            ToastUtils.show(getActivity(), R.string.restart_to_apply_change, Toast.LENGTH_SHORT);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, null);
            showDialog(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showRecordFromDialog() {
        int selected = prefs.getInt("record_from", 0);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setSingleChoiceItems(R.array.list_record_from, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // recordFromEntries was filled by showRecordFromSetting in onViewCreated.
                recordFromSummary.setText(getString(R.string.setting_summary_record_calls_from) + " " + recordFromEntries[which]);
                prefs.edit().putInt("record_from", which).apply();
                dialog.dismiss();
            }
        });
        // Unlike the other choice dialogs, this one has no cancel button.
        showDialog(builder);
    }

    private void showAbout() {
        try {
            // The version name comes from the package manager. A lookup failure is caught by the
            // generic catch, which logs it and shows an error toast.
            PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String versionName = pinfo.versionName;
            String content = getString(R.string.msg_about) + ": " + versionName;
            // The dialog is assigned to the inherited dialog field before it is shown.
            dialog = DialogFactory.createDialog(getActivity(), getString(R.string.nav_info), content);
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError("NameNotFoundException", e.toString());
            ToastUtils.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 16 turns the lock controls on and 17 turns them off; any other result code leaves
        // them as they are.
        if (requestCode == 4) { // on turn on or turn off password lock
            switch (resultCode) {
                case 16:
                    switchAppLock.setChecked(true);
                    changePasswordButton.setEnabled(true);
                    titleChangePass.setTextColor(getResources().getColor(R.color.colorSettingTitle));
                    break;
                case 17:
                    switchAppLock.setChecked(false);
                    changePasswordButton.setEnabled(false);
                    titleChangePass.setTextColor(getResources().getColor(R.color.colorSettingDisable));
                    break;
            }
        } else if (requestCode == REQUEST_CODE_TREE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (resultCode == Activity.RESULT_OK) {
                // appState becomes 18 unless it is already 19; SplashFragment.openHome proceeds on
                // either value.
                if (MainActivity.appState != 19)
                    MainActivity.appState = 18;
                // With RESULT_OK, data is expected to carry the tree URI.
                Uri treeUri = data.getData();
                // The URI is turned into a path for the summary and for "store_path". The raw URI
                // string goes into the default shared preferences under "uri_tree".
                String path = UriUtils.getPathFromUri(treeUri);
                pathSummary.setText(path);
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("uri_tree", treeUri.toString()).apply();
                prefs.edit().putString("store_path", path).apply();
                File file = new File(path, ".nomedia");
                if (!file.exists()) {
                    try {
                        String uri = MyApplication.getUriTree();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && uri != null) {
                            DocumentFile documentFile = DocumentFile.fromTreeUri(getActivity(), Uri.parse(uri));
                            documentFile.createFile("*", ".nomedia");
                        } else {
                            file.createNewFile();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.logError("Exception: " + e.toString());
                    }
                }
                // Taking a persistable read/write grant keeps the tree accessible after the app or
                // device restarts, not only for this session.
                ContentResolver resolver = getContext().getContentResolver();
                resolver.takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
    }
}
