/*
 * Keeps one SQLite table, stories, in zetu.db, with one column for each Data field except read.
 * addStory writes one story, and getStories reads them all back with the newest timestamp first.
 * Every method opens the database and closes it before it returns, so no connection is held
 * between calls.
 */
package com.evtevel.zetu.helper;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evtevel.zetu.model.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * stories saved for offline reading
 */
public class DbConnect extends SQLiteOpenHelper {
    /**
     * The order matters: getStories reads these columns by index, 0 to 7, in this order.
     */
    private static final String[] COLUMNS = {"id", "title", "timestamp", "initial", "story", "picture", "hint", "color"};

    public DbConnect(Context context) {
        // Schema version 1; onCreate runs only when the database file does not exist yet.
        super(context, "zetu.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE stories (id INTEGER PRIMARY KEY, title TEXT, timestamp TEXT, initial TEXT, story TEXT,"
                + " picture TEXT, hint TEXT, color INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * save a story once per id
     */
    public void addStory(Data data) {
        ContentValues values = new ContentValues();
        values.put("id", data.getId());
        values.put("title", data.getTitle());
        values.put("timestamp", data.getTimestamp());
        values.put("initial", data.getInitial());
        values.put("story", data.getStory());
        values.put("picture", data.getPicture());
        values.put("hint", data.getHint());
        values.put("color", data.getColor());
        SQLiteDatabase db = getWritableDatabase();
        // CONFLICT_IGNORE on the id primary key keeps the first saved copy: saving id 101 a second
        // time is skipped, not replaced.
        db.insertWithOnConflict("stories", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        db.close();
    }

    public List<Data> getStories() {
        List<Data> stories = new ArrayList<>();
        SQLiteDatabase db = getReadableDatabase();
        // Sorts the timestamp text, so newest-first holds only while all timestamps share one
        // sortable format such as yyyy-MM-dd.
        Cursor c = db.query("stories", COLUMNS, null, null, null, null, "timestamp DESC");
        while (c.moveToNext()) {
            Data data = new Data();
            data.setId(c.getLong(0));
            data.setTitle(c.getString(1));
            data.setTimestamp(c.getString(2));
            data.setInitial(c.getString(3));
            data.setStory(c.getString(4));
            data.setPicture(c.getString(5));
            data.setHint(c.getString(6));
            // read is not stored, so every story loaded here starts unread and shows in bold.
            data.setColor(c.getInt(7));
            stories.add(data);
        }
        c.close();
        db.close();
        return stories;
    }

    public int getStoriesCount() {
        SQLiteDatabase db = getReadableDatabase();
        // queryNumEntries returns a long, and the cast assumes fewer rows than Integer.MAX_VALUE.
        int count = (int) DatabaseUtils.queryNumEntries(db, "stories");
        db.close();
        return count;
    }
}
