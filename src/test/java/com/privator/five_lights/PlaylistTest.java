/*
 * Tests Playlist and AudioItem directly, without any service. Playlists are built through
 * PlaylistBuilder from parallel arrays of files, titles, descriptions and types. The tests check
 * how each track's type is read or guessed, what a failed feed does to the build, how the current
 * index holds through shuffle and wrap-around, and that an item survives a Parcel.
 */
package com.privator.five_lights;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/** The rules that the playlist jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The builder gets one title and no descriptions, whatever the number of files. Only item 0
     * has a title; the others get "" for their title and description, as the first test asserts.
     */
    private static Playlist build(String[] files, String[] types) {
        return new Playlist.PlaylistBuilder("id", null)
                .addTracks(files, new String[] {"only one title"}, new String[0], types).build();
    }

    /**
     * For example, numbered(3) gives track0.mp3, track1.mp3 and track2.mp3, which are distinct
     * asset names.
     */
    private static String[] numbered(int count) {
        String[] files = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = "track" + i + ".mp3";
        }
        return files;
    }

    @Test
    public void trackTypesAreReadByNameOrGuessedFromTheFile() {
        // There are six files but only five types, so item 5 has no type at all. "Url" and "
        // stream " show that case and surrounding spaces are ignored.
        Playlist p = build(new String[] {"a.mp3", "http://localhost:8765/files/b.mp3",
                "http://localhost:8765/stream", "c.mp3", "http://localhost:8765/files/d.mp3", "e.mp3"},
                new String[] {"ASSET", "Url", " stream ", "video", "", });
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(0).source);
        assertEquals(AudioItem.TrackType.URL, p.getItem(1).source);
        assertEquals(AudioItem.TrackType.STREAM, p.getItem(2).source);
        assertTrue(p.getItem(2).source.isLive());
        // Unknown, empty or missing: a file with a scheme is remote, else an asset.
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(3).source);
        assertEquals(AudioItem.TrackType.URL, p.getItem(4).source);
        assertEquals(AudioItem.TrackType.ASSET, p.getItem(5).source);
        assertEquals("only one title", p.getItem(0).title);
        assertEquals("", p.getItem(1).title);
        assertEquals("", p.getItem(1).description);
        assertTrue(p.getItem(1).isCacheable() && p.getItem(1).showUrl());
        assertFalse(p.getItem(0).isCacheable() || p.getItem(0).showUrl());
        assertEquals(0, p.getCurrentIndex());
        // A playlist with no items has no current item and reports index -1.
        assertEquals(-1, build(new String[0], new String[0]).getCurrentIndex());
        // Screen 83's resource arrays are expected to contain an entry that needs expanding.
        assertTrue(Playlist.isExpandable(app, R.array.Audio535283_track_types, R.array.Audio535283_track_files));
    }

    @Test
    public void aFeedThatCannotBeFetchedOrIsNotRssFailsTheBuild() throws Exception {
        MediaServer server = MediaServer.start(0, new File("stubs/media"));
        try {
            // The base URL is built from server.port(), because the server was started with 0
            // rather than a fixed port.
            String base = "http://localhost:" + server.port();
            // One URL names a file that is absent, and the other is an HTML page rather than a
            // feed.
            for (String feed : new String[] {base + "/missing.xml", base + "/7.html"}) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", null)
                        .addTracks(new String[] {"a.mp3", feed}, new String[0], new String[0],
                                new String[] {"asset", "podcast"});
                // A single failed feed makes build() return null for the whole playlist, even with
                // a good asset beside it, and the feed URL labels the failure.
                assertNull(feed, builder.build());
                assertFalse(builder.isCancelled() || builder.isRunning());
            }
            Playlist fed = new Playlist.PlaylistBuilder("id", null).addTracks(new String[] {base + "/podcast.xml"},
                    new String[0], new String[0], new String[] {"podcast"}).build();
            // The feed served here has as many entries as the stubs/media directory has files, and
            // each entry becomes one item.
            assertEquals(new File("stubs/media").list().length, fed.size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        // With 30 tracks, a shuffle that happened to leave the whole order unchanged is
        // vanishingly unlikely, so the hasSameOrder check is reliable.
        Playlist p = build(numbered(30), new String[0]);
        Playlist before = build(numbered(30), new String[0]);
        p.setCurrentIndex(7);
        AudioItem current = p.getCurrentItem();
        p.shuffle();
        assertSame(current, p.getCurrentItem());
        assertFalse(p.hasSameOrder(before));
        // The shuffle only reorders: every original URL must still be found.
        for (int i = 0; i < before.size(); i++) {
            assertTrue(p.indexOfUrl(before.getUri(i)) >= 0);
        }
    }

    @Test
    public void advanceAndPreviousWrapAround() {
        Playlist p = build(numbered(3), new String[0]);
        p.setCurrentIndex(2);
        // With three items, advancing from index 2 wraps to 0, and previous() from 0 wraps back to
        // 2.
        p.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        p.previous();
        assertEquals(2, p.getCurrentIndex());
        p.previous();
        assertEquals(1, p.getCurrentIndex());
        // Index 5 is out of range for three items, so the call is ignored and the index stays at
        // 1.
        p.setCurrentIndex(5);
        assertEquals(1, p.getCurrentIndex());
        Playlist empty = build(new String[0], new String[0]);
        // On an empty list, advance and previous must not fail, and the index stays at -1.
        empty.advance(Playlist.AdvanceReason.MANUAL);
        empty.previous();
        assertEquals(-1, empty.getCurrentIndex());
    }

    @Test
    public void anAudioItemSurvivesAParcel() {
        AudioItem item = build(new String[] {"http://localhost:8765/files/b.mp3"}, new String[] {"url"}).getItem(0);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // The parcel is rewound to its start before reading, because writing left the position at
        // the end.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertTrue(copy.isSameTrack(item));
        // The title comes from build() and the source from the "url" type; the other fields were
        // set just above.
        assertEquals("only one title|Album|Artist|2024|URL",
                copy.title + "|" + copy.album + "|" + copy.artist + "|" + copy.year + "|" + copy.source);
        assertEquals(item.description, copy.description);
    }
}
