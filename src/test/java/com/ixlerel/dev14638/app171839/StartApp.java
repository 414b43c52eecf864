/*
 * Drives the app headlessly through AppHost and prints what a user would see. A StandInStation is
 * started against the app before any screen opens and is stopped in the finally block, so it is
 * stopped even when no home entry matches and the test returns early. The home list's adapter
 * items are printed by their string form, and the matching entry's click opens the screen that
 * host.openStarted returns. That screen's recycler is laid out by hand so its rows exist before a
 * track is clicked, and print walks the view tree depth first.
 */
package com.ixlerel.dev14638.app171839;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlerel.dev14638.app171839.stubs.StandInStation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/**
 * README's example: starts the app in Robolectric, opens the home entry named by -Dopen (a title
 * shown on the home screen), plays the track numbered by -Dplay if given, prints what the
 * screen shows, and then the track info of the track numbered by -Dinfo if given.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        StandInStation station = StandInStation.start(host.app);
        try {
            HomeActivity home = host.open(HomeActivity.class);
            ListView entries = home.findViewById(android.R.id.list);
            System.out.println("Home:");
            String open = System.getProperty("open", "");
            int chosen = -1;
            for (int i = 0; i < entries.getAdapter().getCount(); i++) {
                String title = String.valueOf(entries.getAdapter().getItem(i));
                System.out.println("  " + title);
                // If several entries share the title, the last one wins, since each later match
                // overwrites chosen.
                if (title.equals(open)) chosen = i;
            }
            // When -Dopen names no home entry, chosen stays -1 and the run ends after printing the
            // home list.
            if (chosen < 0) return;
            entries.performItemClick(null, chosen, chosen);
            Activity screen = host.openStarted();
            // Rows can only be read once the screen's recycler has been given an adapter, so the
            // test waits for that first.
            host.waitFor(() -> ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter() != null);
            String play = System.getProperty("play", "");
            RecyclerView list = screen.findViewById(R.id.recycler);
            // Without a measure and layout pass the recycler binds no children and
            // findViewHolderForAdapterPosition returns null. Only rows that fit in the 1080 by
            // 1920 area get holders.
            list.measure(0, 0);
            list.layout(0, 0, 1080, 1920);
            if (play.length() > 0) {
                // -Dplay counts from 1, so -Dplay=3 clicks adapter position 2.
                list.findViewHolderForAdapterPosition(Integer.parseInt(play) - 1).itemView.performClick();
                host.settle();
                host.pass(1000);
            }
            System.out.println(screen.getTitle() + ":");
            print(screen.getWindow().getDecorView(), "  ");
            String info = System.getProperty("info", "");
            if (info.length() > 0) {
                // The user picks "Track info" in the track's context menu (its group is 6).
                RoboMenuItem trackInfo = new RoboMenuItem(Integer.parseInt(info) - 1);
                trackInfo.setGroupId(6);
                screen.onContextItemSelected(trackInfo);
                // Waits until the newest dialog is a showing AlertDialog before its tree is
                // printed.
                host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
                System.out.println("Track info:");
                print(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "  ");
            }
        } finally {
            station.stop();
        }
    }

    /**
     * Skips whole subtrees that are INVISIBLE or GONE, and prints each non-empty TextView in child
     * order. Every level uses the same indent, so nesting is not shown in the output.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
