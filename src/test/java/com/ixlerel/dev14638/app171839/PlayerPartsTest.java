/*
 * Exercises three player-screen helpers under Robolectric, all using one Activity brought through
 * setup. PlaylistAdapter binds rows from a Playlist whose current index and playbackState decide
 * the marker. AdLoader fills a container, and TimeFormatter turns milliseconds into clock text.
 * Each test builds its own objects, so nothing carries over between them.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** What the player screens show: the playlist rows, the ad banner and the playing times. */
@RunWith(RobolectricTestRunner.class)
public class PlayerPartsTest {
    /**
     * setup takes the Activity through create, start and resume, so views inflated with it get a
     * themed context.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void playlistAdapterBindsRows() {
        // The second track has an empty title and description, which covers the fallback label and
        // the hidden description.
        Playlist playlist = new Playlist.PlaylistExpander("list", "List").expand(new String[] {"a.ogg", "b.ogg"},
                new String[] {"Morning Bell", ""}, new String[] {"A bright bell.", ""}, new String[] {"asset", "asset"}).build();
        // Index 0 is current, so only the first row shows the marker; with Paused it shows the
        // pause icon.
        playlist.setCurrentIndex(0);
        playlist.playbackState = AudioService.PlaybackState.Paused;
        PlaylistAdapter adapter = new PlaylistAdapter(activity, null, null, playlist, R.layout.audio_list_row_audioplayer_1621781985_115bda1aee);
        FrameLayout parent = new FrameLayout(activity);
        // Two holders, so each binding keeps its own views for the checks below.
        RecyclerView.ViewHolder current = adapter.onCreateViewHolder(parent, 0);
        RecyclerView.ViewHolder untitled = adapter.onCreateViewHolder(parent, 0);
        adapter.onBindViewHolder(current, 0);
        adapter.onBindViewHolder(untitled, 1);

        assertEquals("Morning Bell", text(current, R.id.title));
        assertEquals(View.VISIBLE, current.itemView.findViewById(R.id.description).getVisibility());
        assertEquals(R.drawable.ic_pause_circle_outline_black_24dp, marker(current));
        // An empty title falls back to "Track" plus the one-based position: position 1 gives
        // "Track 2".
        assertEquals("Track 2", text(untitled, R.id.title));
        assertEquals(View.GONE, untitled.itemView.findViewById(R.id.description).getVisibility());
        // A row that is not current keeps its marker INVISIBLE, which still takes space in the
        // layout.
        assertEquals(View.INVISIBLE, untitled.itemView.findViewById(R.id.play_marker).getVisibility());

        // Rebinding the same holder after the state changes shows the icon is chosen from
        // playbackState at bind time: Playing gives the play icon.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        adapter.onBindViewHolder(current, 0);
        assertEquals(R.drawable.ic_play_circle_outline_black_24dp, marker(current));
    }

    private static String text(RecyclerView.ViewHolder row, int id) {
        return ((TextView) row.itemView.findViewById(id)).getText().toString();
    }

    /**
     * Robolectric's shadow keeps the resource id a drawable was created from, so the icon is
     * compared by id rather than by pixels.
     */
    private static int marker(RecyclerView.ViewHolder row) {
        return shadowOf(((ImageView) row.itemView.findViewById(R.id.play_marker)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void adLoaderShowsOneBannerInTheContainer() {
        LinearLayout container = new LinearLayout(activity);
        // The second load into the same container must not add a second banner.
        AdLoader.load(activity, container);
        AdLoader.load(activity, container);
        assertEquals(1, container.getChildCount());
        assertEquals("Ad", ((TextView) container.getChildAt(0)).getText().toString());
    }

    @Test
    public void timeFormatterWritesMinutesThenHours() {
        // 65000 ms is 65 s, written 1:05 with seconds padded to two digits; 3599999 ms truncates
        // to 59:59 instead of rounding up to an hour; 3725000 ms is 1 h 2 min 5 s, so hours appear
        // only from one hour up and the minutes are then padded.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65000));
        assertEquals("59:59", TimeFormatter.format(3599999));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }
}
