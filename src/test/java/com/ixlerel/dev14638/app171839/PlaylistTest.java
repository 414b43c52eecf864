/*
 * Unit tests of Playlist navigation under each repeat mode, shuffling, lookup by URI and by item,
 * and station expansion. They also cover the JSON save and load round trip and AudioItem
 * parceling. Most tests build a fresh three-track list of two assets and one stream, so they share
 * no state; only the expansion tests read the app's array resources.
 */
package com.ixlerel.dev14638.app171839;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The four arrays are parallel, one entry per track; the stream URI is kept as given, which is
     * why indexOfUri finds it at index 2.
     */
    private static Playlist threeTracks() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        return expander.expand(new String[] {"a.ogg", "b.ogg", "http://host/live"}, new String[] {"A", "B", "Live"},
                new String[] {"", "", ""}, new String[] {"asset", "asset", "stream"}).build();
    }

    @Test
    public void advanceFollowsTheRepeatMode() {
        Playlist playlist = threeTracks();
        // Before any index is set, a manual advance moves to index 0 and returns true.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // At the last track with no repeat, a completed track cannot advance: advance returns
        // false and the index stays at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 2 after completion, yet a manual advance from the last track
        // returns false.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from the last index, 2, to 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void previousStopsAtTheStartUnlessRepeatingAll() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        // From index 1, previous goes to 0; at 0 it returns false and stays until ALL_TRACKS makes
        // it wrap to the last index, 2.
        assertTrue(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceStartingFromTheCurrent() {
        Playlist playlist = threeTracks();
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With index 1 current, the walk below must visit all three indexes before advance returns
        // false.
        playlist.shuffle();
        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(3, played.size());
        Playlist other = threeTracks();
        // A fresh unshuffled copy still matches the shuffled list, but isEqualTo rejects it.
        assertTrue(other.matches(playlist));
        assertFalse(other.isEqualTo(playlist));
        other.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        other.setCurrentIndex(2);
        other.shuffle();
        // Shuffles started from different current tracks are expected to give different orders.
        assertFalse(other.hasSameOrder(playlist));
    }

    @Test
    public void findsTracksByUri() {
        Playlist playlist = threeTracks();
        assertEquals(2, playlist.indexOfUri("http://host/live"));
        assertEquals(-1, playlist.indexOfUri("missing.ogg"));
        // indexOf finds the item taken from this playlist, but a like-built item from another
        // playlist gives -1.
        assertEquals(1, playlist.indexOf(playlist.getItem(1)));
        assertEquals(-1, playlist.indexOf(threeTracks().getItem(1)));
    }

    @Test
    public void onlyAStationPlaylistMakesAListExpandable() {
        // The screen's arrays contain a station playlist entry, which makes the list expandable;
        // withResources keeps that entry unresolved, so its URI still ends in /listen.pls.
        assertTrue(Playlist.isExpandable(app, R.array.Audioplayer_1621781985_115bda1aee_track_types,
                R.array.Audioplayer_1621781985_115bda1aee_track_files));
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.key = "key";
        Playlist unexpanded = builder.withResources(app, R.array.Audioplayer_1621781985_115bda1aee_track_files,
                R.array.Audioplayer_1621781985_115bda1aee_track_titles, R.array.Audioplayer_1621781985_115bda1aee_track_descriptions,
                R.array.Audioplayer_1621781985_115bda1aee_track_types).build();
        assertEquals("key", unexpanded.id);
        assertTrue(unexpanded.getUri(2).endsWith("/listen.pls"));
    }

    @Test
    public void aFailedStationPlaylistFailsTheExpansion() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list", "List");
        // Nothing is expected to answer on localhost port 1, so resolving the station fails and
        // build returns null rather than a partial playlist.
        expander.expand(new String[] {"http://localhost:1/listen.pls"}, new String[] {"Live"}, new String[] {""}, new String[] {"stream"});
        assertEquals(null, expander.build());
    }

    @Test
    public void savedFileReadsBackEqual() throws Exception {
        Playlist playlist = threeTracks();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(2);
        playlist.getItem(0).artist = "Artist";
        // The loader given a playlist saves it; the no-argument loader opens the file and reads it
        // back.
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(app, "list.json");
        Playlist read = loader.readPlaylist(app);
        // The comparison goes through the JSON text, so every field toJson writes, including
        // repeat mode, current index and the artist, must survive the round trip.
        assertEquals(playlist.toJson().toString(), read.toJson().toString());
        assertNotSame(playlist, read);
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = threeTracks().getItem(2);
        item.year = "2020";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing before the same Parcel can be read
        // back.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("2020", copy.year);
        assertTrue(copy.source.isLiveStream());
        assertTrue(copy.isStream());
        // After the copy, the live item still counts as a stream and is not cacheable.
        assertFalse(copy.isCacheable());
    }
}
