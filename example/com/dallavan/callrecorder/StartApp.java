/*
 * Starts the main activity under Robolectric and prints what the main fragment shows: the toolbar
 * title, each tab's text with the selected tab marked, and the first call list's state. For that
 * list it prints either its no-record message or its row count, then resets the database.
 */
package com.dallavan.callrecorder;

import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.dallavan.callrecorder.fragment.MainFragment;
import com.lockscreen.recorder.callrecorder.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with Robolectric as its host and prints what the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = TestApp.startMain();
        // The main fragment is looked up in the main layout container, so the start must have put
        // it there and built its view.
        MainFragment main = (MainFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_layout);
        View screen = main.getView();

        System.out.println("Title: " + ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle());
        TabLayout tabs = (TabLayout) screen.findViewById(R.id.tab_layout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + i + ": " + tabs.getTabAt(i).getText() + (tabs.getSelectedTabPosition() == i ? " (selected)" : ""));
        }
        // Reads only the list under tab 0. When its no-record text is visible, that message is
        // printed instead of the adapter's count.
        View list = main.getCallListFragment(0).getView();
        TextView empty = (TextView) list.findViewById(R.id.text_no_record);
        if (empty.getVisibility() == View.VISIBLE) {
            System.out.println("List: " + empty.getText());
        } else {
            System.out.println("List: " + ((RecyclerView) list.findViewById(R.id.rv_call)).getAdapter().getItemCount() + " rows");
        }
        TestApp.resetDatabase();
    }
}
