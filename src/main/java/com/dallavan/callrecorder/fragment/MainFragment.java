/*
 * Hosts the call recorder's main screen: a toolbar menu for format, bitrate and search, a
 * navigation drawer with a recording switch and links, and a pager of four call-list tabs. The
 * switch and its confirm dialog keep the "enable_record" preference in step with start or stop
 * actions sent to CallRecorderService. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, reloads the visible tab when a recording finishes. The drawer also shows up to four
 * promoted app entries: cached lines from a private file are shown first, then a background task
 * fetches a fresh list, filters and sorts it, fills the remaining slots and rewrites the cache.
 */
package com.dallavan.callrecorder.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.model.RecordInfo;
import com.dallavan.callrecorder.service.CallRecorderService;
import com.dallavan.callrecorder.storage.AppLog;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.DialogFactory;
import com.dallavan.callrecorder.view.ToastUtils;
import com.bumptech.glide.Glide;
import com.crossapps.ui.CrsDialogFragment;
import com.dallavan.ringdroid.RingdroidEditFragment;
import com.lockscreen.recorder.callrecorder.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

public class MainFragment extends BaseFragment implements Toolbar.OnMenuItemClickListener, View.OnClickListener,
        RingdroidEditFragment.RingdroidListener {
    /**
     * Tab positions; MainPagerAdapter.getItem maps each one to a CallListFragment filter, so their
     * order is the order of the tabs.
     */
    public static final int FILTER_ALL = 0;
    public static final int FILTER_INCOMING = 1;
    public static final int FILTER_OUTGOING = 2;
    public static final int FILTER_FAVORITE = 3;

    /**
     * Must not exceed the number of entries in R.array.titles, because getPageTitle indexes that
     * array by position with no bounds check.
     */
    public static final int PAGE_COUNT = 4;

    /**
     * Action matched by FinishRecordReceiver; a sender must use exactly this string for the
     * visible list to reload.
     */
    public static final String ACTION_FINISH_RECORD = "com.dallavan.callrecord.FINISH_RECORD";

    private Toolbar toolbar;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    private SharedPreferences prefs;

    private SwitchCompat recordSwitch;
    private AnimationDrawable headerAnimation;
    private FinishRecordReceiver finishReceiver;

    /**
     * Name of the promoted-app cache in the app's private files directory, holding one JSON object
     * per line.
     */
    private String moreAppFileName = "moreApp.txt";

    public MainFragment() {
    }

    public static MainFragment newInstance() {
        return new MainFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefs = AppUtils.getPreferences(getActivity());

        IntentFilter filter = new IntentFilter(ACTION_FINISH_RECORD);
        finishReceiver = new FinishRecordReceiver();
        // Registered against the activity for the whole fragment lifetime rather than the view
        // lifetime; onDestroy unregisters this same instance, so the two calls must stay paired.
        getActivity().registerReceiver(finishReceiver, filter);
    }

    @Override
    public void onDestroy() {
        // Stops the drawer header's frame animation, started in initDrawer, before the fragment
        // goes away.
        if (headerAnimation != null && headerAnimation.isRunning()) {
            headerAnimation.stop();
        }

        getActivity().unregisterReceiver(finishReceiver);

        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_main, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Order matters: the drawer toggle in initDrawer needs the toolbar field, and the confirm
        // dialog below uses recordSwitch, which initDrawer assigns.
        initToolbar(view);
        initDrawer(view);
        initTabs(view);
        // A missing preference reads as false, so on first run, and whenever recording is off,
        // every view creation opens the enable prompt.
        if (!prefs.getBoolean("enable_record", false)) {
            showRecordConfirmDialog(true);
        }
        // Shows cached promoted apps at once and starts a background refresh.
        loadMoreApps();
    }

    private void initToolbar(View view) {
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.app_name);

        //set navigation icon
        toolbar.setNavigationIcon(R.drawable.ic_navigation);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        // Menu clicks go to onMenuItemClick below.
        toolbar.inflateMenu(R.menu.menu_main);
        toolbar.setOnMenuItemClickListener(this);
    }

    private void initDrawer(View view) {
        drawerLayout = (DrawerLayout) view.findViewById(R.id.drawer_layout);
        // The toggle follows the drawer's open and close events to update the toolbar's navigation
        // icon state.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerLayout.closeDrawers();

        recordSwitch = (SwitchCompat) view.findViewById(R.id.btn_enable_record);
        // The saved state is applied before the listener is attached, so restoring it does not
        // send a service action.
        recordSwitch.setChecked(prefs.getBoolean("enable_record", false));
        recordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Turning the switch off only asks for confirmation; the dialog writes the
                // preference and sends the stop action. Turning it on acts at once with no dialog.
                if (!isChecked) {
                    showRecordConfirmDialog(false);
                } else {
                    Intent intent = new Intent(getContext(), CallRecorderService.class);
                    intent.setAction("action_start_foreground");
                    getContext().startService(intent);

                    prefs.edit().putBoolean("enable_record", true).apply();
                }
            }
        });

        view.findViewById(R.id.nav_setting).setOnClickListener(this);
        view.findViewById(R.id.nav_rate).setOnClickListener(this);
        view.findViewById(R.id.nav_feedback).setOnClickListener(this);
        view.findViewById(R.id.nav_info).setOnClickListener(this);
        view.findViewById(R.id.nav_more_app).setOnClickListener(this);
        view.findViewById(R.id.nav_pro_version).setOnClickListener(this);

        ImageView headerView = (ImageView) view.findViewById(R.id.iv_header);
        headerView.setBackgroundResource(R.drawable.ic_header_anim);
        headerAnimation = (AnimationDrawable) headerView.getBackground();
        headerAnimation.start();
    }

    /**
     * enable true asks to turn recording on, false asks to turn it off. OK stores the choice and
     * sends the matching foreground action; Cancel sets the switch to the opposite of enable. Both
     * callbacks change the switch, which can run its listener again, as noted below.
     */
    private void showRecordConfirmDialog(final boolean enable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.dialog_title_confirm)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("enable_record", enable).apply();

                        Intent intent = new Intent(getContext(), CallRecorderService.class);

                        if (enable) {
                            intent.setAction("action_start_foreground");
                            // On the first-run prompt the switch is still unchecked, so this
                            // change runs the switch listener, which sends the start action a
                            // second time and stores true again.
                            recordSwitch.setChecked(true);
                        } else {
                            intent.setAction("action_stop_foreground");
                        }

                        getContext().startService(intent);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // When disabling is cancelled the switch goes back to checked, and its
                        // listener sends the start action and stores true. When enabling is
                        // cancelled from an unchecked switch, nothing changes and no listener
                        // runs.
                        recordSwitch.setChecked(!enable);
                    }
                })
                .setCancelable(false);
        if (enable) {
            builder.setMessage(R.string.msg_enable_call_recorder);
        } else {
            builder.setMessage(R.string.msg_disable_call_recorder);
        }
        showDialog(builder);
    }

    private void initTabs(View view) {
        tabLayout = (TabLayout) view.findViewById(R.id.tab_layout);
        viewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The child manager makes the tab fragments belong to this fragment, which is why
        // getCallListFragment looks them up there.
        MainPagerAdapter adapter = new MainPagerAdapter(getChildFragmentManager());

        viewPager.setAdapter(adapter);

        tabLayout.setupWithViewPager(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page selection is used; the new index is passed to MainActivity when that
                // is the host.
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).setSelectedIndex(position);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    public CallListFragment getCallListFragment(int position) {
        // FragmentPagerAdapter tags each page "android:switcher:" plus the container id plus ":"
        // plus the item id, and the default item id is the position. For position 2 this looks up
        // the tag ending ":2". Returns null when that page has not been created yet.
        String tag = "android:switcher:" + R.id.view_pager + ":" + position;
        Fragment fragment = getChildFragmentManager().findFragmentByTag(tag);
        if (fragment != null && fragment instanceof CallListFragment) {
            return (CallListFragment) fragment;
        }
        return null;
    }

    /**
     * Replaces the whole main layout; the back stack entry lets Back return to this screen.
     */
    public void showFragment(BaseFragment fragment) {
        getActivity().getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Adds on top instead of replacing, so this fragment stays underneath. With isShow true, the
     * same slide pair is used for enter, exit, pop-enter and pop-exit.
     */
    public void showFragmentWithAnimation(BaseFragment fragment, boolean isShow) {
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();

        if (isShow) {
            ft.setCustomAnimations(R.anim.slide_right_enter,
                    R.anim.slide_right_exit,
                    R.anim.slide_right_enter,
                    R.anim.slide_right_exit);
        }

        ft.add(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onClick(View v) {
        // Handles the drawer items; after any of them the drawer is closed at the end.
        switch (v.getId()) {
            case R.id.nav_setting:
                showFragmentWithAnimation(SettingFragment.newInstance(), true);
                break;
            case R.id.nav_rate:
                String packageName = getActivity().getPackageName();
                AppUtils.openStorePage(getActivity(), packageName);
                break;
            case R.id.nav_feedback:
                AppUtils.sendEmail(getActivity(), getString(R.string.app_name), "feedback@mail.example");
                break;
            case R.id.nav_info:
                try {
                    String appVersion = getString(R.string.msg_about) + ": ";
                    String versionName = getActivity().getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0).versionName;
                    appVersion += versionName;
                    dialog = DialogFactory
                            .createDialog(getActivity(),
                                    getString(R.string.nav_info),
                                    appVersion);
                    dialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    ToastUtils.show(getActivity(), R.string.msg_error_about, Toast.LENGTH_SHORT);
                }
                break;
            case R.id.nav_pro_version:
                AppUtils.openStorePage(getActivity(), "com.lockscreen.recorder.callrecorder.pro");
                break;
            case R.id.nav_more_app:
                try {
                    new CrsDialogFragment().show(getFragmentManager(), "CrsDialogFragment");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
        // Runs for every click, including ids not listed above.
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // True marks the item as handled; unknown ids return false so other handlers may take
        // them.
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_format:
                showFormatDialog();
                break;
            case R.id.action_bitrate:
                // The bitrate choices depend on the format saved at the time of the click.
                showBitrateDialog(getBitrateArrayRes());
                break;
            case R.id.action_search:
                showFragment(SearchFragment.newInstance());
                break;
            default:
                result = false;
                break;
        }

        return result;
    }

    /**
     * Shows the saved format as checked. Picking a format stores its index and resets both bitrate
     * keys to 0, because each format has its own bitrate list and an old index could point to the
     * wrong entry.
     */
    private void showFormatDialog() {
        final String[] items = getResources().getStringArray(R.array.list_file_type);
        int position = prefs.getInt("format_type", 0);

        // A stored index past the end of the array falls back to the first entry. For example, 5
        // with three items becomes 0.
        if (position >= items.length) {
            position = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_format);

        builder.setSingleChoiceItems(R.array.list_file_type, position, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("format_type", which);
                editor.putInt("bitrate", 0);
                editor.putInt("bitrate_value", 0).apply();
                // The toast text uses the chosen label, read through the final items array.
                ToastUtils.show(getActivity(), getString(R.string.msg_set_file_type_success) + " " + items[which], Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    /**
     * Each entry of the array must begin with an integer followed by a space. An entry "128 kbps"
     * would store index which and value 128. The index restores the checked row next time, and the
     * value stores the rate itself.
     */
    private void showBitrateDialog(int list) {
        final String[] items = getResources().getStringArray(list);

        int position = prefs.getInt("bitrate", 0);

        if (position >= items.length) {
            position = 0;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle);
        builder.setTitle(R.string.menu_bitrate);

        builder.setSingleChoiceItems(list, position, new DialogInterface.OnClickListener() {
            @SuppressLint("StringFormatInvalid")
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Parsing happens before any write, so an entry that does not start with a number
                // throws before the preferences change.
                int value = Integer.parseInt(items[which].split(" ")[0]);
                prefs.edit().putInt("bitrate", which).apply();
                prefs.edit().putInt("bitrate_value", value).apply();
                ToastUtils.show(getActivity(), getString(R.string.msg_set_bitrate_success) + " " + value + " kbps", Toast.LENGTH_SHORT);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, null);

        showDialog(builder);
    }

    /**
     * Maps the stored format index to its bitrate array: 1 gives m4a, 2 gives ogg, and 0 or any
     * other value gives the mp3 list.
     */
    private int getBitrateArrayRes() {
        int fileType = prefs.getInt("format_type", 0);

        int list = R.array.list_bitrate_mp3;

        switch (fileType) {
            case 1:
                list = R.array.list_bitrate_m4a;
                break;
            case 2:
                list = R.array.list_bitrate_ogg;
                break;
        }

        return list;
    }

    /**
     * The cache is shown only when the file exists and a network is available. A refresh task then
     * starts every time, whatever happened with the cache.
     */
    private void loadMoreApps() {
        File file = new File(getActivity().getFilesDir(), moreAppFileName);

        if (file.exists() && AppUtils.isNetworkAvailable(getActivity())) {
            try {
                List<RecordInfo> appList = new ArrayList<>();

                FileInputStream fi = getActivity().openFileInput(moreAppFileName);
                BufferedReader br = new BufferedReader(new InputStreamReader(fi));

                String line;

                // Each line must be a JSON object with prio, title, id and icon_url. Any bad line
                // throws out of the loop, so the whole cached display is skipped, while the
                // network parse below skips only the bad line.
                while ((line = br.readLine()) != null) {
                    JSONObject json = new JSONObject(line);
                    RecordInfo info = new RecordInfo();
                    info.priority = json.getInt("prio");
                    info.title = json.getString("title");
                    info.id = json.getString("id");
                    info.iconUrl = json.getString("icon_url");

                    appList.add(info);
                }

                fi.close();

                // Cached entries are not filtered again for installed apps, and the file is not
                // rewritten on this path.
                showMoreApps(appList);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        //get new data
        new LoadMoreAppsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Static, holding only a weak reference, so a running fetch does not keep a destroyed fragment
     * alive; when the fragment has been collected, the result is dropped.
     */
    private static class LoadMoreAppsTask extends AsyncTask<Void, Void, List<RecordInfo>> {
        private WeakReference<MainFragment> fragmentRef;

        public LoadMoreAppsTask(MainFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected List<RecordInfo> doInBackground(Void... params) {
            return fetchMoreApps(params);
        }

        @Override
        protected void onPostExecute(List<RecordInfo> list) {
            showResult(list);
        }

        /**
         * Runs on the background thread. Each line is parsed on its own and the raw text is kept.
         * Entries for this app's own package or for apps already installed are left out. The rest
         * are sorted by priority, highest first, and at most four are returned. For example,
         * priorities 5, 9, 1, 7, 3 give 9, 7, 5, 3.
         */
        protected List<RecordInfo> fetchMoreApps(Void... params) {
            MainFragment fragment = fragmentRef.get();

            List<RecordInfo> appList = new ArrayList<>();

            // With the fragment gone or no network, the result is an empty list.
            if (fragment != null && AppUtils.isNetworkAvailable(fragment.getActivity())) {
                try {
                    URL url = new URL("http://promo.example/data/cross_apps.txt");
                    URLConnection connection = url.openConnection();

                    BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;

                    List<RecordInfo> fetchedList = new ArrayList<>();

                    while ((line = br.readLine()) != null) {
                        try {
                            JSONObject json = new JSONObject(line);
                            RecordInfo info = new RecordInfo();
                            // The raw line is kept so showMoreApps can write the cache back
                            // unchanged.
                            info.line = line;
                            info.priority = json.getInt("prio");
                            info.title = json.getString("title");
                            info.id = json.getString("id");
                            info.iconUrl = json.getString("icon_url");
                            if (!info.id.equalsIgnoreCase(fragment.getActivity().getPackageName())
                                    && !AppUtils.isAppInstalled(info.id, fragment.getActivity().getPackageManager())) {
                                fetchedList.add(info);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    br.close();

                    if (!fetchedList.isEmpty()) {
                        //sort by priority, high -> low
                        Comparator<RecordInfo> comparator = new Comparator<RecordInfo>() {
                            @Override
                            public int compare(RecordInfo lhs, RecordInfo rhs) {
                                return compareByPriority(lhs, rhs);
                            }

                            public int compareByPriority(RecordInfo lhs, RecordInfo rhs) {
                                // rhs minus lhs gives descending order: comparing 5 with 9 yields
                                // 4, which puts 9 first.
                                return rhs.priority - lhs.priority;
                            }
                        };

                        Collections.sort(fetchedList, comparator);

                        // Keeps the first four, one per drawer slot.
                        for (int i = 0; i < fetchedList.size(); i++) {
                            if (i < 4) {
                                appList.add(fetchedList.get(i));
                            }
                        }
                    }
                } catch (Exception ex) {
                    // appList is filled only after the whole read and sort, so any failure returns
                    // an empty list, and an empty list leaves the cache untouched.
                    AppLog.logError(ex.toString());
                }
            }

            return appList;
        }

        protected void showResult(List<RecordInfo> list) {
            // Runs on the main thread after the fetch.
            if (fragmentRef.get() != null) {
                fragmentRef.get().showMoreApps(list, true);
            }
        }
    }

    /**
     * Entry i fills slot i, so the list must hold at most four entries. The fetch returns at most
     * four, and the cache is written only from fetched lists. When saveToFile is set, the raw
     * lines are also written to the cache file.
     */
    private void showMoreApps(List<RecordInfo> list, boolean saveToFile) {
        View[] appViews = new View[4];
        ImageView[] imageViews = new ImageView[4];
        TextView[] tvTitles = new TextView[4];

        // Without a view the slots are skipped, but a fetched list is still saved below.
        if (getView() != null) {
            View mainView = getView();

            //app view
            appViews[0] = mainView.findViewById(R.id.app_1);
            appViews[1] = mainView.findViewById(R.id.app_2);
            appViews[2] = mainView.findViewById(R.id.app_3);
            appViews[3] = mainView.findViewById(R.id.app_4);

            //icon
            imageViews[0] = (ImageView) mainView.findViewById(R.id.ic_app_1);
            imageViews[1] = (ImageView) mainView.findViewById(R.id.ic_app_2);
            imageViews[2] = (ImageView) mainView.findViewById(R.id.ic_app_3);
            imageViews[3] = (ImageView) mainView.findViewById(R.id.ic_app_4);

            //title
            tvTitles[0] = (TextView) mainView.findViewById(R.id.title_app_1);
            tvTitles[1] = (TextView) mainView.findViewById(R.id.title_app_2);
            tvTitles[2] = (TextView) mainView.findViewById(R.id.title_app_3);
            tvTitles[3] = (TextView) mainView.findViewById(R.id.title_app_4);

            for (int i = 0; i < list.size(); i++) {
                // A slot that is already visible is left alone, so entries shown from the cache
                // are not replaced. If the cache filled slots 0 and 1 and the fetch returns three
                // entries, only slot 2 gets its third entry.
                if (appViews[i].getVisibility() != View.VISIBLE) {
                    final RecordInfo info = list.get(i);

                    //set image
                    Glide.with(getActivity()).load(info.iconUrl).into(imageViews[i]);

                    //set title
                    tvTitles[i].setText(info.title);

                    //set click
                    appViews[i].setVisibility(View.VISIBLE);
                    appViews[i].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AppUtils.openStorePage(getActivity(), info.id);
                        }
                    });
                }
            }
        }

        //save data to file
        if (saveToFile && !list.isEmpty()) {
            try {
                // MODE_PRIVATE replaces the old file contents rather than appending.
                FileOutputStream fo = getActivity().openFileOutput(moreAppFileName, Context.MODE_PRIVATE);

                OutputStreamWriter os = new OutputStreamWriter(fo);
                String content = "";

                // Joins the lines with newlines and no trailing newline, one JSON object per line,
                // as loadMoreApps reads them back.
                for (int i = 0; i < list.size(); i++) {
                    if (i == list.size() - 1) {
                        content += list.get(i).line;
                    } else {
                        content += list.get(i).line + "\n";
                    }
                }

                os.write(content);
                os.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Used for cached data, which is shown without writing the file again.
     */
    private void showMoreApps(List<RecordInfo> list) {
        showMoreApps(list, false);
    }

    /**
     * Back first closes an open drawer; otherwise it calls requestPermissions on MainActivity and
     * leaves this screen in place.
     */
    @Override
    public void goBack() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).requestPermissions();
        }
    }

    /**
     * Passes the cut file's path to the list fragment of the tab now selected.
     */
    @Override
    public void onRingtoneCut(String path) {
        // a tab's list lives in this fragment's child manager, so the cutter reports here
        getCallListFragment(viewPager.getCurrentItem()).onRingtoneCut(path);
    }

    /**
     * drawerLayout is assigned in initDrawer, so this works only after the view has been created.
     */
    public void setDrawerLockMode(int lockMode) {
        drawerLayout.setDrawerLockMode(lockMode);
    }

   /**
    * An inner class so it can reach viewPager. Only the selected tab reloads, and only if its
    * fragment already exists.
    */
   class FinishRecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            CallListFragment listFragment = getCallListFragment(viewPager.getCurrentItem());
            if (listFragment != null) {
                listFragment.reloadRecords();
            }
        }
    }

    private class MainPagerAdapter extends FragmentPagerAdapter {
        private String[] pageTitles;

        MainPagerAdapter(FragmentManager fm) {
            super(fm);
            pageTitles = getResources().getStringArray(R.array.titles);
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment with the page's tag exists yet.
         * Positions outside the four constants fall back to the all-calls list.
         */
        @Override
        public Fragment getItem(int position) {
            CallListFragment fragment;

            switch (position) {
                case FILTER_ALL:
                    fragment = CallListFragment.newInstance(CallListFragment.FILTER_ALL_CALLS);
                    break;
                case FILTER_INCOMING:
                    fragment = CallListFragment.newInstance(CallListFragment.FILTER_INCOMING_CALL);
                    break;
                case FILTER_OUTGOING:
                    fragment = CallListFragment.newInstance(CallListFragment.FILTER_OUTGOING_CALL);
                    break;
                case FILTER_FAVORITE:
                    fragment = CallListFragment.newInstance(CallListFragment.FILTER_FAVORITE_CALL);
                    break;
                default:
                    fragment = CallListFragment.newInstance(CallListFragment.FILTER_ALL_CALLS);
                    break;
            }

            return fragment;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Reads the title directly from the titles array, so the array needs an entry for
            // every position below PAGE_COUNT.
            return pageTitles[position];
        }
    }
}
