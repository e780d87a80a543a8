/*
 * Shows the splash layout while a background task refreshes cached contact names for every stored
 * phone number and deletes old calls. When the task finishes, the fragment replaces itself with
 * MainFragment if appState allows it. onResume starts the task once per instance, and onDestroy
 * cancels it if it is still running. The task holds the fragment only through a weak reference.
 */
package com.dallavan.callrecorder.fragment;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dallavan.callrecorder.MainActivity;
import com.dallavan.callrecorder.storage.AppUtils;
import com.dallavan.callrecorder.storage.CallDatabase;
import com.lockscreen.recorder.callrecorder.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class SplashFragment extends Fragment {
    private PreloadTask loadTask;

    public static Fragment newInstance() {
        return new SplashFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_splash, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Navigation happens only when appState is 19 or 18 and the fragment is still attached;
     * otherwise the splash stays. commitAllowingStateLoss lets this run even after the activity
     * has saved its state.
     */
    public void openHome() {
        if ((MainActivity.appState == 19 || MainActivity.appState == 18) && getActivity() != null)
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.main_layout, MainFragment.newInstance())
                    .commitAllowingStateLoss();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The null check keeps later resumes from starting a second task.
        if (loadTask == null) {
            loadTask = new PreloadTask(this);
            loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onDestroy() {
        if (getView() != null) {
            ImageView backgroundImage = (ImageView) getView().findViewById(R.id.img_bg);
            if (backgroundImage != null) {
                backgroundImage.setImageBitmap(null);
            }
        }
        // Only a running task is cancelled; the background bitmap is cleared first to release the
        // image.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(true);
            loadTask = null;
        }
        super.onDestroy();
    }

    private static class PreloadTask extends AsyncTask<Void, Integer, Void> {

        /**
         * A weak reference, so a pending task does not keep a destroyed fragment alive.
         */
        private WeakReference<SplashFragment> fragmentRef;

        public PreloadTask(SplashFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (fragmentRef.get() != null) {
                SharedPreferences.Editor editor = AppUtils.getContactNamePreferences(fragmentRef.get().getContext()).edit();
                List<String> numbers = CallDatabase.getInstance(fragmentRef.get().getContext()).getPhoneNumbers();
                CallDatabase callDatabase = CallDatabase.getInstance(fragmentRef.get().getContext());
                // For each number, the contact name is cached in the contact-name preferences, and
                // the database is updated only on a real change. For example, a stored "john"
                // against the contact "John" is left alone, and a null stored name with an empty
                // contact name is also left alone.
                for (String number : numbers) {
                    // Cancellation is checked per number; returning here skips both the editor
                    // apply and deleteOldCalls.
                    if (isCancelled()) return null;
                    String name = AppUtils.lookupContactName(fragmentRef.get().getContext(), number);
                    editor.putString(number, name);
                    String dbName = callDatabase.getPeopleName(number);
                    if ((dbName != null && !dbName.equalsIgnoreCase(name)) || (dbName == null && !TextUtils.isEmpty(name))) {
                        callDatabase.updatePeopleName(number, name);
                    }
                }
                // The cached names are written in one batch after the loop.
                editor.apply();
                callDatabase.deleteOldCalls(fragmentRef.get().getContext());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // AsyncTask does not call onPostExecute for a cancelled task, so a cancelled preload
            // never opens the home screen.
            onPreloaded(aVoid);
        }

        protected void onPreloaded(Void aVoid) {
            if (fragmentRef.get() != null) {
                fragmentRef.get().openHome();
            }
        }
    }
}
