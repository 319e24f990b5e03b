/*
 * Runs queries against the external MediaStore audio tables through the context's ContentResolver
 * and hands the raw cursors back to the caller, who is responsible for closing them. Each method
 * builds a projection, a selection and a sort order, then issues one query. Three shared column
 * arrays keep every track, artist and album cursor shaped the same way. The constructor builds a
 * MIME-type filter once, and the three track queries apply it to leave out wma files.
 */
package com.zalnoria.soundid.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class MediaStoreManager {

    private Context mContext;
    /**
     * Selection fragment with exactly one "?" placeholder, which mSelectionMimeTypeArgs fills. The
     * two must stay matched one-to-one wherever the fragment is used.
     */
    String mSelectionMimeTypeQuery;
    String mSelectionMimeTypeArgs[];
    /**
     * Projection shared by getMediaCursor, getPlaylistContents and getAlbumTrackCursor, so all
     * three track cursors expose the same columns in the same order.
     */
    private String[] mTrackKeys = new String[] {
            MediaStore.Audio.Media.TRACK, MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ARTIST_ID,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.DISPLAY_NAME,
            MediaStore.Audio.Media.DATA
    };
    /**
     * Projection used by both artist queries.
     */
    private String[] mArtistKeys = new String[]{
            MediaStore.Audio.Artists._ID, MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS
    };
    /**
     * Projection used by getAlbumsCursor, getArtistAlbumCursor and getAlbumCursor.
     * getAlbumArtCursor builds its own single-column projection instead.
     */
    private String[] mAlbumKeys = new String[]{
            MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.ARTIST_ID, MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM_ART, MediaStore.Audio.Albums.NUMBER_OF_SONGS
    };

    public MediaStoreManager(Context context) {

        this.mContext = context;
        // The "<>" comparison drops any row whose MIME type equals the bound value and keeps every
        // other row.
        mSelectionMimeTypeQuery = MediaStore.Audio.Media.MIME_TYPE + "<>?";
        // Exclude wma files
        mSelectionMimeTypeArgs = new String[] {
                MimeTypeMap.getSingleton().getMimeTypeFromExtension("wma")
        };
    }

    /**
     * Fetches only the album-art column for one album. The numeric id is concatenated straight
     * into the selection, so no selection arguments are needed.
     */
    Cursor getAlbumArtCursor(long id) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{MediaStore.Audio.Albums.ALBUM_ART};
        String sort = null;
        // For example, id 42 gives the selection "_id = 42".
        String filter = MediaStore.Audio.Albums._ID + " = " + String.valueOf(id);
        return resolver.query(uri, proj, filter, null, sort);
    }

    /**
     * Lists every playlist, unfiltered, ordered by playlist name.
     */
    Cursor getPlaylistsCursor() {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
        String[] proj = new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME};
        String filter = null;
        String sort = MediaStore.Audio.Playlists.NAME;
        return resolver.query(uri, proj, filter, null, sort);
    }

    /**
     * All tracks except those with the excluded MIME type, ordered by the provider's title sort
     * key.
     */
    Cursor getMediaCursor() {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = mTrackKeys;
        String filter = mSelectionMimeTypeQuery;
        String[] filterArgs = mSelectionMimeTypeArgs;
        String sort = MediaStore.Audio.Media.TITLE_KEY;
        return resolver.query(uri, proj, filter, filterArgs, sort);
    }

    /**
     * Lists every artist, ordered by the artist sort key.
     */
    Cursor getArtistsCursor() {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String[] proj = mArtistKeys;
        return resolver.query(uri, proj, null, null, MediaStore.Audio.Artists.ARTIST_KEY);
    }

    Cursor getAlbumsCursor() {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] proj = mAlbumKeys;
        String sort = MediaStore.Audio.Albums.ALBUM_KEY;
        return resolver.query(uri, proj, null, null, sort);
    }

    /**
     * Members of one playlist, read from the per-playlist members URI. Rows use the track
     * projection, pass the same wma filter and come back in play order.
     */
    Cursor getPlaylistContents(long playlistId) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri(
                "external", playlistId);
        String filter = mSelectionMimeTypeQuery;
        String[] filterArgs = mSelectionMimeTypeArgs;
        String sort = MediaStore.Audio.Playlists.Members.PLAY_ORDER;
        return resolver.query(uri, mTrackKeys, filter, filterArgs, sort);
    }

    /**
     * Filters on the artist's primary key, so the cursor holds one row or none.
     */
    Cursor getArtistCursor(long id) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String[] proj = mArtistKeys;
        String filter = MediaStore.Audio.Artists._ID + " = " + String.valueOf(id);
        String sort = MediaStore.Audio.Artists.ARTIST_KEY;
        return resolver.query(uri, proj, filter, null, sort);
    }

    /**
     * Lists all albums whose artist id matches, ordered by the album sort key.
     */
    Cursor getArtistAlbumCursor(long id) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Audio.Albums.ARTIST_ID + " = " + String.valueOf(id);
        String sort = MediaStore.Audio.Albums.ALBUM_KEY;
        return resolver.query(uri, mAlbumKeys, filter, null, sort);
    }

    /**
     * Filters on the album's primary key, so at most one album row comes back.
     */
    Cursor getAlbumCursor(long id) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String filter = MediaStore.Audio.Albums._ID + " = " + String.valueOf(id);
        String sort = MediaStore.Audio.Albums.ALBUM_KEY;
        return resolver.query(uri, mAlbumKeys, filter, null, sort);
    }

    Cursor getAlbumTrackCursor(long albumId) {
        ContentResolver resolver = mContext.getContentResolver();
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] proj = mTrackKeys;
        // The id clause is ANDed with the MIME clause. Its only "?" comes from
        // mSelectionMimeTypeQuery, so mSelectionMimeTypeArgs still lines up. For example, albumId
        // 7 gives "album_id = 7 AND mime_type<>?".
        String filter = MediaStore.Audio.Media.ALBUM_ID + " = " + String.valueOf(
                albumId) + " AND " + mSelectionMimeTypeQuery;

        // Orders by track number, and uses the display name to break ties between equal or missing
        // track numbers.
        String sort = MediaStore.Audio.Media.TRACK + " ASC, " +
                MediaStore.Audio.Media.DISPLAY_NAME + " ASC";

        return resolver.query(uri, proj, filter, mSelectionMimeTypeArgs, sort);
    }
}
