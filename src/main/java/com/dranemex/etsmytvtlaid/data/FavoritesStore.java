/*
 * Keeps three SQLite tables in favorites.db: categories and channels, filled by clearing and
 * inserting, and cached, which holds favourites looked up by type and item id. Every public method
 * opens the database, does its work and closes it again, so no connection is kept between calls.
 * No query sorts by view_order, so rows come back in whatever order SQLite returns them. The
 * favourite methods work on the cached table through isCached, insert and a delete on type and id.
 */
package com.dranemex.etsmytvtlaid.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dranemex.etsmytvtlaid.data.model.CachedItem;
import com.dranemex.etsmytvtlaid.data.model.Category;
import com.dranemex.etsmytvtlaid.data.model.Channel;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store: the server's packages (categories) and channels, and the cached items
 * (favourites) with their type: 1 channels, 2 movies, 3 series, 4 music, 5 Quran, 6 kids.
 */
public class FavoritesStore extends SQLiteOpenHelper {
    private static final String DB_NAME = "favorites.db";
    /**
     * Raising this makes onUpgrade drop and recreate all three tables, losing stored favourites
     * too.
     */
    private static final int DB_VERSION = 1;

    public FavoritesStore(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither categories nor channels has a key, so inserting the same id twice keeps both
        // rows; a reload needs clearCategories or clearChannels first to avoid duplicates.
        db.execSQL("CREATE TABLE categories (id INTEGER, name TEXT, icon TEXT, parent_id INTEGER, view_order INTEGER)");
        db.execSQL("CREATE TABLE channels (id INTEGER, name TEXT, icon TEXT, category_id INTEGER, stream_url TEXT, view_order INTEGER)");
        // cache_id is the only key; nothing here stops two rows with the same type and id.
        db.execSQL("CREATE TABLE cached (cache_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, title TEXT, image TEXT, url TEXT, type INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS categories");
        db.execSQL("DROP TABLE IF EXISTS channels");
        db.execSQL("DROP TABLE IF EXISTS cached");
        onCreate(db);
    }

    public void clearCategories() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("categories", null, null);
        db.close();
    }

    public void insertCategory(Category category) {
        ContentValues values = new ContentValues();
        values.put("id", category.id);
        values.put("name", category.name);
        values.put("icon", category.icon);
        values.put("parent_id", category.parentId);
        values.put("view_order", category.viewOrder);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("categories", null, values);
        db.close();
    }

    public List<Category> getCategories() {
        List<Category> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT id, name, icon, parent_id, view_order FROM categories", null);
        // An empty table gives an empty list, not null.
        while (c.moveToNext()) {
            Category category = new Category();
            category.id = c.getInt(0);
            category.name = c.getString(1);
            category.icon = c.getString(2);
            category.parentId = c.getInt(3);
            category.viewOrder = c.getInt(4);
            list.add(category);
        }
        c.close();
        db.close();
        return list;
    }

    public void clearChannels() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete("channels", null, null);
        db.close();
    }

    public void insertChannels(List<Channel> channels) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction covers the whole list: if the loop throws, endTransaction without
        // setTransactionSuccessful rolls back every row of this call. A failing insert returns -1
        // instead of throwing, and the loop goes on.
        db.beginTransaction();
        try {
            for (Channel channel : channels) {
                ContentValues values = new ContentValues();
                values.put("id", channel.id);
                values.put("name", channel.name);
                values.put("icon", channel.icon);
                values.put("category_id", channel.categoryId);
                values.put("stream_url", channel.streamUrl);
                values.put("view_order", channel.viewOrder);
                db.insert("channels", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public List<Channel> getChannels() {
        return readChannels("SELECT id, name, icon, category_id, stream_url, view_order FROM channels", null);
    }

    public List<Channel> getChannelsByCategory(int categoryId) {
        return readChannels("SELECT id, name, icon, category_id, stream_url, view_order FROM channels WHERE category_id = ?",
                new String[]{String.valueOf(categoryId)});
    }

    private List<Channel> readChannels(String sql, String[] args) {
        List<Channel> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery(sql, args);
        while (c.moveToNext()) {
            // favorite is false on every channel read here, as the channels table has no such
            // column and the cached table isn't consulted.
            list.add(new Channel(c.getInt(0), c.getString(1), c.getString(2), c.getInt(3), c.getString(4), c.getInt(5), false));
        }
        c.close();
        db.close();
        return list;
    }

    public List<CachedItem> getItems(int type) {
        List<CachedItem> list = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT cache_id, id, title, image, url, type FROM cached WHERE type = ?",
                new String[]{String.valueOf(type)});
        while (c.moveToNext()) {
            list.add(new CachedItem(c.getInt(0), c.getInt(1), c.getString(2), c.getString(3), c.getString(4), c.getInt(5)));
        }
        c.close();
        db.close();
        return list;
    }

    public boolean isCached(int type, int id) {
        return getCachedId(type, id) != -1;
    }

    /**
     * The row id of the cached item of this type and id, or -1 when there is none.
     */
    public int getCachedId(int type, int id) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT cache_id FROM cached WHERE type = ? AND id = ?",
                new String[]{String.valueOf(type), String.valueOf(id)});
        // moveToFirst takes the first matching row, so among duplicates the rest are ignored; no
        // match gives -1.
        int cacheId = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        db.close();
        return cacheId;
    }

    public long insert(CachedItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.id);
        values.put("title", item.title);
        values.put("image", item.image);
        values.put("url", item.url);
        values.put("type", item.type);
        SQLiteDatabase db = getWritableDatabase();
        // SQLiteDatabase.insert returns the new row id, or -1 if the insert fails; item.cacheId
        // isn't written, as the column assigns its own value.
        long rowId = db.insert("cached", null, values);
        db.close();
        return rowId;
    }

    /**
     * Arguments are id then type, the reverse of isCached and getCachedId.
     */
    public boolean isFavorite(int id, int type) {
        return isCached(type, id);
    }

    public long addFavorite(CachedItem item) {
        return insert(item);
    }

    public void removeFavorite(int id, int type) {
        SQLiteDatabase db = getWritableDatabase();
        // Deletes every row with this type and id, duplicates included; with no match nothing is
        // deleted.
        db.delete("cached", "type = ? AND id = ?", new String[]{String.valueOf(type), String.valueOf(id)});
        db.close();
    }
}
