package com.zalnoria.soundid.media;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The local music library, read from a media store installed as Android's provider. */
@RunWith(RobolectricTestRunner.class)
public class MediaStoreManagerTest {

    /** A media store over SQLite: each path under external/audio is a table. */
    public static class MediaProvider extends ContentProvider {
        /**
         * The in-memory database holds one table per media kind; tracks and playlist members share
         * the media table.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // SQLiteDatabase.create(null) opens an in-memory database, so each provider setup
            // starts empty.
            db = SQLiteDatabase.create(null);
            // Tracks carry playlist_id and play_order so a playlist's members can be read from the
            // media table itself.
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY, track INTEGER, album_id INTEGER, album TEXT,"
                    + " artist_id INTEGER, artist TEXT, _display_name TEXT, _data TEXT, mime_type TEXT, title_key TEXT,"
                    + " playlist_id INTEGER, play_order INTEGER)");
            db.execSQL("CREATE TABLE albums (_id INTEGER PRIMARY KEY, album TEXT, artist_id INTEGER, artist TEXT,"
                    + " album_art TEXT, numsongs INTEGER, album_key TEXT)");
            db.execSQL("CREATE TABLE artists (_id INTEGER PRIMARY KEY, artist TEXT, number_of_albums INTEGER, artist_key TEXT)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            String table = path.get(2);
            // A members URI such as external/audio/playlists/5/members is turned into a media
            // query with "playlist_id = 5" added in front of any selection the caller passed;
            // Long.parseLong throws if the id is not a number.
            if (path.size() > 4 && "members".equals(path.get(4))) {
                table = "media";
                selection = "playlist_id = " + Long.parseLong(path.get(3)) + (selection == null ? "" : " AND " + selection);
            }
            return db.query(table, projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Rows are stored in the table named by the URI, and the URI passed in is returned as
            // is.
            db.insert(uri.getPathSegments().get(2), null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private MediaStoreManager manager;

    @Before
    public void installMediaStore() {
        // The wma extension is mapped to audio/x-ms-wma before the manager is built.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("wma", "audio/x-ms-wma");
        // Registering under "media", the MediaStore authority, routes the content resolver's media
        // URIs to this provider.
        MediaProvider provider = Robolectric.setupContentProvider(MediaProvider.class, "media");
        // Only c.wma is not MPEG; it shares playlist 5 with a.mp3, and b.mp3 belongs to no
        // playlist.
        track(provider, 1, 2, "b.mp3", "audio/mpeg", "b", 0);
        track(provider, 2, 1, "a.mp3", "audio/mpeg", "c", 5);
        track(provider, 3, 3, "c.wma", "audio/x-ms-wma", "a", 5);
        ContentValues album = new ContentValues();
        album.put("_id", 10);
        album.put("album", "Album");
        album.put("artist_id", 20);
        album.put("album_art", "/art.png");
        album.put("album_key", "album");
        // The album row omits the artist name, and only album, album_art and the artist row's
        // artist are checked below.
        provider.insert(Uri.parse("content://media/external/audio/albums"), album);
        ContentValues artist = new ContentValues();
        artist.put("_id", 20);
        artist.put("artist", "Artist");
        artist.put("artist_key", "artist");
        provider.insert(Uri.parse("content://media/external/audio/artists"), artist);
        ContentValues playlist = new ContentValues();
        playlist.put("_id", 5);
        playlist.put("name", "Mix");
        provider.insert(Uri.parse("content://media/external/audio/playlists"), playlist);
        // The manager is built after all rows are in place.
        manager = new MediaStoreManager(RuntimeEnvironment.getApplication());
    }

    /**
     * Every track goes on album 10 by artist 20, and play_order is 10 minus the id, so ids 1, 2
     * and 3 get 9, 8 and 7.
     */
    private static void track(MediaProvider provider, int id, int number, String name, String mime, String titleKey,
                              int playlist) {
        ContentValues values = new ContentValues();
        values.put("_id", id);
        values.put("track", number);
        values.put("album_id", 10);
        values.put("artist_id", 20);
        values.put("_display_name", name);
        values.put("mime_type", mime);
        values.put("title_key", titleKey);
        values.put("playlist_id", playlist);
        values.put("play_order", 10 - id);
        provider.insert(Uri.parse("content://media/external/audio/media"), values);
    }

    /**
     * Reads one column as strings and closes the cursor; getColumnIndexOrThrow fails if the
     * manager's projection leaves that column out.
     */
    private static List<String> column(Cursor cursor, String name) {
        List<String> values = new ArrayList<>();
        while (cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndexOrThrow(name)));
        }
        cursor.close();
        return values;
    }

    @Test
    public void queriesReturnTheLibraryWithoutWmaTracks() {
        // All media comes back as b.mp3 then a.mp3, while the album's tracks come back as a.mp3
        // then b.mp3, so the two queries order the same tracks differently.
        assertEquals(List.of("b.mp3", "a.mp3"), column(manager.getMediaCursor(), "_display_name"));
        assertEquals(List.of("a.mp3", "b.mp3"), column(manager.getAlbumTrackCursor(10), "_display_name"));
        // Playlist 5 holds a.mp3 and c.wma, but only a.mp3 is returned.
        assertEquals(List.of("a.mp3"), column(manager.getPlaylistContents(5), "_display_name"));
        assertEquals(List.of("Mix"), column(manager.getPlaylistsCursor(), "name"));
        assertEquals(List.of("Album"), column(manager.getAlbumsCursor(), "album"));
        // Lookups by album id 10 and artist id 20 each return the single matching row.
        assertEquals(List.of("Album"), column(manager.getAlbumCursor(10), "album"));
        assertEquals(List.of("Album"), column(manager.getArtistAlbumCursor(20), "album"));
        assertEquals(List.of("/art.png"), column(manager.getAlbumArtCursor(10), "album_art"));
        assertEquals(List.of("Artist"), column(manager.getArtistsCursor(), "artist"));
        assertEquals(List.of("Artist"), column(manager.getArtistCursor(20), "artist"));
    }
}
