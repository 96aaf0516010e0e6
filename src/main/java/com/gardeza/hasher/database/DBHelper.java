/*
 * Defines the schema of the local SQLite database, with three tables for hashtags, categories and
 * accounts. SQLiteOpenHelper creates the schema the first time the database is opened and rebuilds
 * it when the version number rises. The column names are public so that query code elsewhere uses
 * exactly the same strings.
 */
package com.gardeza.hasher.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.gardeza.hasher.util.Log;

public class DBHelper extends SQLiteOpenHelper{
    
    private static final String DATABASE_NAME = "hashtag_db";
    /**
     * Raising this value makes SQLiteOpenHelper call onUpgrade on existing installs, which drops
     * every table along with all stored data.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_HASHTAGS = "hashtags";
    public static final String TABLE_CATEGORIES = "categories";
    public static final String TABLE_ACCOUNTS = "accounts";

    /**
     * All three tables name their key column "id", so these id constants produce the same SQL even
     * though they belong to different tables.
     */
    public static final String COLUMN_HASHTAG_ID = "id";
    public static final String COLUMN_HASHTAG_NAME = "name";
    public static final String COLUMN_HASHTAG_TAG = "tag";
    public static final String COLUMN_HASHTAG_IMAGE = "image";
    public static final String COLUMN_HASHTAG_COLOR = "color";
    public static final String COLUMN_HASHTAG_DATE = "date";
    /**
     * ORDER is an SQL keyword, so an unquoted column called order would break the create
     * statement; tag_order and cat_order avoid that.
     */
    public static final String COLUMN_HASHTAG_ORDER = "tag_order";
    public static final String COLUMN_HASHTAG_POPULAR = "popular";
    public static final String COLUMN_HASHTAG_CATEGORY_ID = "cat_id";

    public static final String COLUMN_CATEGORY_ID = "id";
    public static final String COLUMN_CATEGORY_NAME = "name";
    public static final String COLUMN_CATEGORY_COLOR = "color";
    public static final String COLUMN_CATEGORY_DATE = "date";
    public static final String COLUMN_CATEGORY_ORDER = "cat_order";

    public static final String COLUMN_ACCOUNT_ID = "id";
    public static final String COLUMN_ACCOUNT_TOKEN = "token";
    public static final String COLUMN_ACCOUNT_NETWORK = "network";

    /**
     * The declared type long gets NUMERIC affinity in SQLite, which still stores whole-number
     * values as integers.
     */
    private static final String CREATE_TABLE_HASHTAG = "create table " + TABLE_HASHTAGS + " (" +
            COLUMN_HASHTAG_ID + " integer primary key autoincrement, " +
            COLUMN_HASHTAG_NAME + " text, " +
            COLUMN_HASHTAG_TAG + " text, " +
            COLUMN_HASHTAG_IMAGE + " text, " +
            COLUMN_HASHTAG_COLOR + " integer," +
            COLUMN_HASHTAG_DATE + " long," +
            COLUMN_HASHTAG_ORDER + " integer," +
            COLUMN_HASHTAG_POPULAR + " integer," +
            COLUMN_HASHTAG_CATEGORY_ID + " integer" +
            ");";
    private static final String CREATE_TABLE_CATEGORY = "create table " + TABLE_CATEGORIES + " (" +
            COLUMN_CATEGORY_ID + " integer primary key autoincrement, " +
            COLUMN_CATEGORY_NAME + " text, " +
            COLUMN_CATEGORY_COLOR + " integer," +
            COLUMN_CATEGORY_DATE + " long," +
            COLUMN_CATEGORY_ORDER + " integer" +
            ");";
    private static final String CREATE_TABLE_ACCOUNTS = "create table " + TABLE_ACCOUNTS + " (" +
            COLUMN_ACCOUNT_ID + " integer primary key autoincrement, " +
            COLUMN_ACCOUNT_TOKEN + " text, " +
            COLUMN_ACCOUNT_NETWORK + " integer" +
            ");";

    public DBHelper(Context context){
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    /**
     * Runs only when the database file does not yet exist, and creates all three tables.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.d(this, "onCreate");
        db.execSQL(CREATE_TABLE_HASHTAG);
        db.execSQL(CREATE_TABLE_CATEGORY);
        db.execSQL(CREATE_TABLE_ACCOUNTS);
    }

    /**
     * Handles any version increase by discarding everything: each table is dropped if present and
     * onCreate rebuilds the empty schema, so no rows survive an upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.d(this, "onUpdate");
        db.execSQL("drop table if exists " + TABLE_HASHTAGS);
        db.execSQL("drop table if exists " + TABLE_CATEGORIES);
        db.execSQL("drop table if exists " + TABLE_ACCOUNTS);
        onCreate(db);
    }

}
