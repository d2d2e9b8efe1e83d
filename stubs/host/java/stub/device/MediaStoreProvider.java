/*
 * Answers media queries with MatrixCursor rows built from a JSON file that is read once in
 * onCreate.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/**
 * Stands in for the device's media store (the "media" provider), which Robolectric lacks: it
 * answers the audio playlists and each playlist's members from a data file (see
 * stubs/host/music.json), each asked column from the entry's key of that name. Other tables are
 * empty.
 */
public class MediaStoreProvider extends ContentProvider {
	private JSONArray playlists;

	@Override
	public boolean onCreate() {
		try {
			playlists = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/host/music.json")), StandardCharsets.UTF_8)).getJSONArray("playlists");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// external/audio/playlists, or external/audio/playlists/ID/members
		List<String> path = uri.getPathSegments();
		// Selection, its arguments and the sort order are ignored, unlike the device's media
		// provider, which filters and sorts.
		for (int i = 0; path.size() > 2 && path.get(2).equals("playlists") && i < playlists.length(); i++) {
			JSONObject playlist = playlists.optJSONObject(i);
			if (path.size() == 3) {
				addRow(cursor, projection, playlist);
			} else if (path.get(3).equals(playlist.optString("_id"))) {
				JSONArray songs = playlist.optJSONArray("songs");
				for (int j = 0; j < songs.length(); j++) {
					addRow(cursor, projection, songs.optJSONObject(j));
				}
			}
		}
		return cursor;
	}

	private static void addRow(MatrixCursor cursor, String[] projection, JSONObject entry) {
		Object[] row = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			row[i] = entry.opt(projection[i]);
		}
		cursor.addRow(row);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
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
