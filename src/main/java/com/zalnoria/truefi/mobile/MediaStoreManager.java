/*
 * Runs ContentResolver queries over the device's MediaStore audio tables and returns the raw
 * cursors, which callers must close. Each method pairs a fixed projection of track, artist or
 * album columns with an optional selection and sort order. Track queries also drop rows whose MIME
 * type matches the one mapped from the wma extension. Every query goes through the context
 * supplied at construction.
 */
package com.zalnoria.truefi.mobile;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore.Audio.Albums;
import android.provider.MediaStore.Audio.Artists;
import android.provider.MediaStore.Audio.Media;
import android.provider.MediaStore.Audio.Playlists;
import android.provider.MediaStore.MediaColumns;
import android.webkit.MimeTypeMap;

public class MediaStoreManager
{
    private Context mContext;

    // Query args
    private String[] mTrackKeys = new String[] {
        Media.TRACK,
        Media.ALBUM_ID,
        Media.ALBUM,
        Media.ARTIST_ID,
        Media.ARTIST,
        Media.DISPLAY_NAME,
        Media.DATA};
    /**
     * Projection order sets the column index order in the returned cursors; for example, ARTIST is
     * index 1.
     */
    private String[] mArtistKeys = new String[] {
        Artists._ID,
        Artists.ARTIST,
        Artists.NUMBER_OF_ALBUMS};
    /**
     * ALBUM_ART is index 4 and NUMBER_OF_SONGS is index 5 in every album cursor. This layout is
     * shared by the all-albums, single-album and per-artist queries.
     */
    private String[] mAlbumKeys = new String[] {//This one is for all albums
        Albums._ID,
        Albums.ALBUM,
        Albums.ARTIST_ID,
        Albums.ARTIST,
        Albums.ALBUM_ART,
        Albums.NUMBER_OF_SONGS};

    // args excluding wma files
    String mSelectionMimeTypeQuery;
    String[] mSelectionMimeTypeArgs;

    MediaStoreManager(Context context) {
        mContext = context;
        // The ? is bound from mSelectionMimeTypeArgs, so the two must stay in step. The clause
        // keeps rows whose MIME type differs from the wma one.
        mSelectionMimeTypeQuery = MediaColumns.MIME_TYPE + "<>?";
        mSelectionMimeTypeArgs = new String[] {MimeTypeMap.getSingleton().getMimeTypeFromExtension("wma")};
    }

    /**
     * Returns a one-column cursor holding the art path for one album. album_id is a long, so the
     * inlined selection is always a number.
     */
    Cursor getAlbumArtCursor(long album_id){

        String[] projection = new String[]{Albums.ALBUM_ART};

        return mContext.getContentResolver().query(
            Albums.EXTERNAL_CONTENT_URI,
            projection,
            Albums._ID + " = " + album_id,
            null,
            null);
    }

    Cursor getPlaylistsCursor() {

        String[] projection = new String[] {
            Playlists._ID,
            Playlists.NAME};

        // Playlists are sorted by name. No MIME filter applies, because these rows are not tracks.
        return mContext.getContentResolver().query(
            Playlists.EXTERNAL_CONTENT_URI,
            projection,
            null,
            null,
            Playlists.NAME);
    }

    /**
     * Returns every track except the excluded MIME type, ordered by TITLE_KEY even though the
     * title column is not in mTrackKeys.
     */
    Cursor getMediaCursor() {
        return mContext.getContentResolver().query(
            Media.EXTERNAL_CONTENT_URI,
            mTrackKeys,
            mSelectionMimeTypeQuery,
            mSelectionMimeTypeArgs,
            Media.TITLE_KEY);
    }

    Cursor getArtistsCursor() {
        return mContext.getContentResolver().query(
            Artists.EXTERNAL_CONTENT_URI,
            mArtistKeys,
            null,
            null,
            Artists.ARTIST_KEY);
    }
    /*All albums cursor*/
    Cursor getAlbumsCursor() {
        return mContext.getContentResolver().query(
            Albums.EXTERNAL_CONTENT_URI,
            mAlbumKeys,
            null,
            null,
            Albums.ALBUM_KEY);
    }

    /**
     * Returns the member rows of one playlist on the external volume, with the same track columns
     * and MIME filter, ordered by play order.
     */
    Cursor getPlaylistContents(long playlist_id) {
        return mContext.getContentResolver().query(
            Playlists.Members.getContentUri("external", playlist_id),
            mTrackKeys,
            mSelectionMimeTypeQuery,
            mSelectionMimeTypeArgs,
            Playlists.Members.PLAY_ORDER);// Can sort by play order in SQL.
    }
    /**
     * Selects by _ID, so the cursor holds at most one row and the sort order makes no difference.
     */
    Cursor getArtistCursor(long artist_id){

        //load one artist only
        return mContext.getContentResolver().query(
            Artists.EXTERNAL_CONTENT_URI,
            mArtistKeys,
            Artists._ID + " = " + artist_id,
            null,
            Artists.ARTIST_KEY);
    }
    /*Get artist albums cursor*/
    Cursor getArtistAlbumCursor(long artist_id) {
        return mContext.getContentResolver().query(
            Albums.EXTERNAL_CONTENT_URI,
            mAlbumKeys,
            Albums.ARTIST_ID + " = " + artist_id,
            null,
            Albums.ALBUM_KEY);
    }
    Cursor getAlbumCursor(long album_id) {
        
        return mContext.getContentResolver().query(
            Albums.EXTERNAL_CONTENT_URI,
            mAlbumKeys,
            Albums._ID + " = " + album_id,
            null,
            Albums.ALBUM_KEY);
    }
    /*Get album tracks cursor*/
    Cursor getAlbumTrackCursor(long album_id) {
        // The album filter is ANDed with the MIME clause, so the ? still binds to
        // mSelectionMimeTypeArgs. For example, album 7 gives "album_id = 7 AND mime_type<>?".
        // Tracks sort by track number, with ties broken by file name.
        return mContext.getContentResolver().query(
            Media.EXTERNAL_CONTENT_URI,
            mTrackKeys,
            Media.ALBUM_ID + " = " + album_id + " AND " + mSelectionMimeTypeQuery,
            mSelectionMimeTypeArgs,
            Media.TRACK + " ASC, " + Media.DISPLAY_NAME + " ASC");
    }

}
