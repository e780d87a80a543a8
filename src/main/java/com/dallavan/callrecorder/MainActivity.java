/*
 * Hosts the app's screens in two containers: the main layout holds splash, main, search or
 * history, and the lock layout sits above it for the pass code screen. On creation it applies the
 * saved language, shows the splash screen and asks for the permissions it lacks; once all are
 * held, the splash screen opens home. A locked flag, set on stop and in saved state unless the
 * activity is only changing configuration, makes the next start show the unlock screen when app
 * lock is enabled. A shared selection bar drives multi-select on whichever screen is on top. Back
 * presses and Drive results are routed to that screen or to the call action sheet.
 */
package com.dallavan.callrecorder;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.fragment.BaseFragment;
import com.dallavan.callrecorder.fragment.CallActionSheet;
import com.dallavan.callrecorder.fragment.CallListFragment;
import com.dallavan.callrecorder.fragment.HistoryFragment;
import com.dallavan.callrecorder.fragment.MainFragment;
import com.dallavan.callrecorder.fragment.PassCodeFragment;
import com.dallavan.callrecorder.fragment.SearchFragment;
import com.dallavan.callrecorder.fragment.SplashFragment;
import com.dallavan.callrecorder.storage.AppUtils;
import com.lockscreen.recorder.callrecorder.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Set to 19 once every permission is granted.
     */
    public static int appState = 0;

    /**
     * Each of these must be granted before the splash screen moves on to home.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private View selectionBar;
    private TextView selectionCountText;
    private boolean selectionMode = false;
    /**
     * True when the next onStart must show the unlock screen, if app lock is on.
     */
    private boolean locked;
    /**
     * Tab of the main screen whose call list the selection bar acts on.
     */
    private int selectedIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView so the chosen locale is in effect when the
        // layout and fragments load their strings.
        applyLanguage();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        selectionBar = findViewById(R.id.selection_bar);
        selectionCountText = (TextView) findViewById(R.id.text_selection_count);
        findViewById(R.id.btn_select_all).setOnClickListener(this);
        findViewById(R.id.btn_delete_selected).setOnClickListener(this);
        findViewById(R.id.btn_cancel_selection).setOnClickListener(this);

        // A fresh launch starts locked. A restore uses the saved flag, which is false after a
        // configuration change, so rotating does not ask for the code again.
        locked = savedInstanceState == null || savedInstanceState.getBoolean("locked");
        // On a restore the fragment manager brings back its own fragments, so the splash screen is
        // added only on a fresh launch.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.main_layout, SplashFragment.newInstance())
                    .commit();
        }
        requestPermissions();
    }

    private void applyLanguage() {
        // With no saved language the device locale stays as it is.
        String language = AppUtils.getPreferences(this).getString("language", null);
        if (language != null) {
            Locale locale = new Locale(language);
            Locale.setDefault(locale);
            Configuration config = getResources().getConfiguration();
            config.setLocale(locale);
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The instanceof check keeps a second unlock screen from stacking on one already shown.
        // commitAllowingStateLoss lets the transaction go through even if state was already saved.
        if (locked && AppUtils.getPreferences(this).getBoolean("enable_app_lock", false)
                && !(getSupportFragmentManager().findFragmentById(R.id.lock_layout) instanceof PassCodeFragment)) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.lock_layout, PassCodeFragment.newInstance(PassCodeFragment.ACTION_UNLOCK))
                    .addToBackStack(null)
                    .commitAllowingStateLoss();
        }
        // Cleared after every start, so only a new stop or restore can lock the app again.
        locked = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A real stop locks the app for the next start, but a stop caused by a configuration
        // change does not.
        locked = !isChangingConfigurations();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the same rule as onStop, so a process restore after a real stop comes back
        // locked.
        outState.putBoolean("locked", !isChangingConfigurations());
    }

    public void requestPermissions() {
        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With nothing missing, no system prompt is shown and home opens at once.
        if (missing.isEmpty()) {
            onPermissionsGranted();
        } else {
            // Request code 1 is what onRequestPermissionsResult checks for.
            ActivityCompat.requestPermissions(this, missing.toArray(new String[missing.size()]), 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    // A single denial stops here, and the splash screen stays until
                    // requestPermissions runs again and every permission is held.
                    return;
                }
            }
            onPermissionsGranted();
        }
    }

    private void onPermissionsGranted() {
        // Home opens only if the splash screen is still on top; otherwise only appState changes.
        appState = 19;
        Fragment fragment = getTopFragment();
        if (fragment instanceof SplashFragment) {
            ((SplashFragment) fragment).openHome();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = getTopFragment();
        Fragment actionSheet = getSupportFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        // The action sheet is searched for first in the activity's fragments, then among the main
        // fragment's child fragments.
        if (actionSheet == null && fragment instanceof MainFragment) {
            actionSheet = fragment.getChildFragmentManager().findFragmentByTag(CallActionSheet.TAG);
        }
        // Cancelled results and results with no open action sheet are ignored. Code 198 passes the
        // returned data on; code 199 starts the upload.
        if (actionSheet != null && resultCode == RESULT_OK) {
            if (requestCode == 198) {
                ((CallActionSheet) actionSheet).handleDriveResult(data);
            } else if (requestCode == 199) {
                ((CallActionSheet) actionSheet).uploadToDrive();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back first leaves selection mode, without leaving the screen.
        if (selectionMode) {
            finishSelectionMode();
            return;
        }
        // An unlock or pass code screen in the lock layout takes back presses before the screen
        // under it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.lock_layout);
        if (fragment == null) {
            fragment = getTopFragment();
        }
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).goBack();
        } else {
            super.onBackPressed();
        }
    }

    public void setSelectedIndex(int index) {
        // Ends selection on the old tab's list before the index changes, so the old list's marks
        // are the ones cleared.
        finishSelectionMode();
        selectedIndex = index;
    }

    public void startSelectionMode() {
        // Repeated calls while already selecting do nothing.
        if (!selectionMode) {
            selectionMode = true;
            selectionBar.setVisibility(View.VISIBLE);
            setListActive(false);
        }
    }

    public void setSelectionCount(int count) {
        // A count of zero ends selection mode, hiding the bar and clearing marks.
        if (count == 0) {
            finishSelectionMode();
        } else {
            selectionCountText.setText(String.valueOf(count));
        }
    }

    public void finishSelectionMode() {
        if (selectionMode) {
            selectionMode = false;
            selectionBar.setVisibility(View.GONE);
            Fragment fragment = getTopFragment();
            if (fragment instanceof SearchFragment) {
                ((SearchFragment) fragment).clearSelection();
            } else if (fragment instanceof HistoryFragment) {
                ((HistoryFragment) fragment).clearSelection();
            } else if (fragment instanceof MainFragment) {
                // Clears the list of the current tab only; other tabs keep their marks.
                getCurrentList().clearSelection();
            }
            setListActive(true);
        }
    }

    private Fragment getTopFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.main_layout);
    }

    private CallListFragment getCurrentList() {
        // Valid only while the top fragment is the main fragment; otherwise the cast fails.
        return ((MainFragment) getTopFragment()).getCallListFragment(selectedIndex);
    }

    private void setListActive(boolean active) {
        Fragment fragment = getTopFragment();
        if (fragment instanceof SearchFragment) {
            ((SearchFragment) fragment).setListActive(active);
        } else if (fragment instanceof HistoryFragment) {
            ((HistoryFragment) fragment).setSelectionMode(!active);
        } else if (fragment instanceof MainFragment) {
            ((MainFragment) fragment).setDrawerLockMode(active ? DrawerLayout.LOCK_MODE_UNLOCKED
                    : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            // While selecting, the main screen's drawer is held closed and pull-to-refresh is off
            // for the current list. Both come back when selection ends.
            getCurrentList().setRefreshEnabled(active);
        }
    }

    @Override
    public void onClick(View v) {
        Fragment fragment = getTopFragment();
        switch (v.getId()) {
            case R.id.btn_select_all:
                boolean selected;
                if (fragment instanceof SearchFragment) {
                    selected = ((SearchFragment) fragment).toggleSelectAll();
                } else if (fragment instanceof HistoryFragment) {
                    selected = ((HistoryFragment) fragment).toggleSelectAll();
                } else {
                    selected = getCurrentList().toggleSelectAll();
                }
                // A false result means the toggle left nothing selected, so the bar closes.
                if (!selected) {
                    finishSelectionMode();
                }
                break;
            case R.id.btn_delete_selected:
                if (fragment instanceof SearchFragment) {
                    ((SearchFragment) fragment).deleteSelected();
                } else if (fragment instanceof HistoryFragment) {
                    ((HistoryFragment) fragment).deleteSelected();
                } else {
                    getCurrentList().deleteSelected();
                }
                // After a delete, selection mode ends on the same screen.
                finishSelectionMode();
                break;
            case R.id.btn_cancel_selection:
                finishSelectionMode();
                break;
        }
    }
}
