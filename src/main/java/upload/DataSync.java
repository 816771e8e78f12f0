/*
 * Single shared SQLite helper with four tables: in-progress drawings keyed by game and word, event
 * drawings keyed by word, named lists of picture ids, and picture data by id. Drawings are
 * upserted and read back as text, with null when absent. Picture lists and picture data are kept
 * apart, so a picture shared by several lists is stored once, and sync removes data that no list
 * points to any more.
 */
package upload;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garbevan.artduel.dbClasses.PictureClassSqlite;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * The device store (SQLite): unfinished drawings of games and of the event of the day,
 * and the copy of gallery pictures (id lists by key, picture data by id).
 */
public class DataSync extends SQLiteOpenHelper {
    private static DataSync instance;

    /**
     * Synchronized lazy creation that holds the application context, so every caller shares one
     * helper and no activity is kept alive by it.
     */
    public static synchronized DataSync getInstance(Context context) {
        if (instance == null)
            instance = new DataSync(context.getApplicationContext());
        return instance;
    }

    private DataSync(Context context) {
        // Database file artduel.db at schema version 1; onCreate runs only when the file does not
        // exist yet.
        super(context, "artduel.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Composite key: one row per game and word.
        db.execSQL("CREATE TABLE drawings (game_id INTEGER, word TEXT, data TEXT, PRIMARY KEY (game_id, word))");
        db.execSQL("CREATE TABLE event_drawings (word TEXT PRIMARY KEY, data TEXT)");
        // The same id may appear under several keys, once per key.
        db.execSQL("CREATE TABLE picture_ids (list_key TEXT, picture_id INTEGER, PRIMARY KEY (list_key, picture_id))");
        db.execSQL("CREATE TABLE pictures (picture_id INTEGER PRIMARY KEY, picture TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    // ---- drawings ----

    public void saveDrawing(String data, int gameId, String word) {
        ContentValues values = new ContentValues();
        values.put("game_id", gameId);
        values.put("word", word);
        values.put("data", data);
        // CONFLICT_REPLACE overwrites the row for the same game and word, so saving again keeps a
        // single latest copy.
        getWritableDatabase().insertWithOnConflict("drawings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String loadDrawing(int gameId, String word) {
        return readString("SELECT data FROM drawings WHERE game_id = ? AND word = ?", String.valueOf(gameId), word);
    }

    public void saveEventDrawing(String data, String word) {
        ContentValues values = new ContentValues();
        values.put("word", word);
        values.put("data", data);
        getWritableDatabase().insertWithOnConflict("event_drawings", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public String loadEventDrawing(String word) {
        return readString("SELECT data FROM event_drawings WHERE word = ?", word);
    }

    /**
     * Removes the rows for every word of that game.
     */
    public void deleteDrawing(int gameId) {
        getWritableDatabase().delete("drawings", "game_id = ?", new String[]{String.valueOf(gameId)});
    }

    public void clearDrawingCache() {
        SQLiteDatabase db = getWritableDatabase();
        // Both drawing tables are emptied; the picture tables are left alone.
        db.delete("drawings", null, null);
        db.delete("event_drawings", null, null);
    }

    // Keeps the drawings of the given games only
    public void syncIds(ArrayList<Integer> gameIds) {
        // For ids [5, 9] this builds game_id NOT IN (?, ?) with the args 5 and 9, which keeps the
        // ids out of the SQL text.
        StringBuilder where = new StringBuilder("game_id NOT IN (");
        String[] args = new String[gameIds.size()];
        for (int i = 0; i < args.length; i++) {
            where.append(i == 0 ? "?" : ", ?");
            args[i] = String.valueOf(gameIds.get(i));
        }
        getWritableDatabase().delete("drawings", where.append(')').toString(), args);
    }

    // First start of this version: drops stored picture data no id list refers to any more
    public void sync() {
        // What gets deleted depends on the id lists at call time, so lists saved before the call
        // protect their pictures.
        getWritableDatabase().execSQL("DELETE FROM pictures WHERE picture_id NOT IN (SELECT picture_id FROM picture_ids)");
    }

    // ---- gallery pictures ----

    public ArrayList<Integer> loadPictures(String key) {
        ArrayList<Integer> ids = new ArrayList<>();
        Cursor c = getReadableDatabase().rawQuery("SELECT picture_id FROM picture_ids WHERE list_key = ?", new String[]{key});
        while (c.moveToNext())
            ids.add(c.getInt(0));
        c.close();
        return ids;
    }

    public ArrayList<PictureClassSqlite> loadPictureList(String key) {
        ArrayList<PictureClassSqlite> pictures = new ArrayList<>();
        // LEFT JOIN returns every id in the list, with picture null wherever no data has been
        // saved for it.
        Cursor c = getReadableDatabase().rawQuery("SELECT i.picture_id, p.picture FROM picture_ids i"
                + " LEFT JOIN pictures p ON p.picture_id = i.picture_id WHERE i.list_key = ?", new String[]{key});
        while (c.moveToNext()) {
            PictureClassSqlite picture = new PictureClassSqlite();
            picture.picture_id = c.getInt(0);
            picture.picture = c.getString(1);
            pictures.add(picture);
        }
        c.close();
        return pictures;
    }

    // The id list under key becomes ids
    public void saveIds(Set<Integer> ids, String key) {
        SQLiteDatabase db = getWritableDatabase();
        // The delete and the inserts share one transaction, so the list is either fully replaced
        // or left unchanged.
        db.beginTransaction();
        try {
            db.delete("picture_ids", "list_key = ?", new String[]{key});
            for (Integer id : ids) {
                ContentValues values = new ContentValues();
                values.put("list_key", key);
                values.put("picture_id", id);
                db.insert("picture_ids", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    // Picture data by picture id
    public void savePictureUrls(Map<Integer, String> pictures) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Integer, String> e : pictures.entrySet()) {
                ContentValues values = new ContentValues();
                values.put("picture_id", e.getKey());
                values.put("picture", e.getValue());
                // Replaces the data of an id that is already stored; the whole map commits as one
                // transaction.
                db.insertWithOnConflict("pictures", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private String readString(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        // Only the first row is read; if there is no row, the result is null.
        String value = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return value;
    }
}
