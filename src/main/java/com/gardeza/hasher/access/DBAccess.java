/*
 * Reads and writes saved hashtag filters and social network accounts in the local SQLite database
 * opened by DBHelper. Each method asks the shared helper for a readable or writable database and
 * runs a single query, insert, update or delete. Read methods turn every cursor row into an entity
 * and then close the cursor. getInstance keeps one cached instance in a static field, built from
 * the first context it receives.
 */
package com.gardeza.hasher.access;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gardeza.hasher.database.DBHelper;
import com.gardeza.hasher.entities.Hashtag;
import com.gardeza.hasher.entities.SocialNetwork;
import com.gardeza.hasher.entities.SocialNetworkAccount;

import java.util.ArrayList;
import java.util.List;

public class DBAccess {

    private DBHelper mDbHelper;
    /**
     * Set by the first getInstance call and never cleared afterwards.
     */
    private static DBAccess sInstance;

    /**
     * Columns read back into Hashtag objects; the category column is not listed, so the read
     * methods never load it.
     */
    private static final String[] HASHTAG_COLUMNS = {
            DBHelper.COLUMN_HASHTAG_ID,
            DBHelper.COLUMN_HASHTAG_NAME,
            DBHelper.COLUMN_HASHTAG_TAG,
            DBHelper.COLUMN_HASHTAG_IMAGE,
            DBHelper.COLUMN_HASHTAG_COLOR,
            DBHelper.COLUMN_HASHTAG_DATE,
            DBHelper.COLUMN_HASHTAG_POPULAR,
            DBHelper.COLUMN_HASHTAG_ORDER
    };

    public DBAccess(Context context){
        mDbHelper = new DBHelper(context);
    }

    /**
     * Returns every stored filter, newest first by the date column, or an empty list when the
     * table has no rows. The color column is selected but not read, and each Hashtag receives a
     * literal 0 as its seventh constructor argument.
     */
    public List<Hashtag> getFilters(){
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor = database.query(DBHelper.TABLE_HASHTAGS,HASHTAG_COLUMNS,
                null, null, null, null, DBHelper.COLUMN_HASHTAG_DATE+" DESC");
        List<Hashtag> myTags = new ArrayList<>();
        // moveToFirst returns false on an empty result, which skips the do-while; without this
        // check the body would read from a cursor that is not on a row.
        if(cursor!=null && cursor.moveToFirst()){
            do {
                int id = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_ID));
                String name = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_NAME));
                String tag = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_TAG));
                String image = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_IMAGE));
                long timestamp = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_DATE));
                int order = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_ORDER));
                // Popular is stored as an integer; only 1 reads back as true, and 0 or any other
                // value reads as false.
                boolean popular = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_POPULAR)) == 1;
                myTags.add(new Hashtag(id,name,tag,image,timestamp,order,0,popular));
            }while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return myTags;
    }

    /**
     * Looks up one filter by primary key and returns null when no row matches. The id argument is
     * reused for the result instead of being read from the cursor, and because id is the primary
     * key the loop runs at most once.
     */
    public Hashtag getFilter(int id){
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor = database.query(DBHelper.TABLE_HASHTAGS,HASHTAG_COLUMNS,
                "id = ?", new String[]{String.valueOf(id)}, null, null, null);
        Hashtag hashtag = null;
        if(cursor!=null && cursor.moveToFirst()){
            do {
                String name = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_NAME));
                String tag = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_TAG));
                String image = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_IMAGE));
                long timestamp = cursor.getLong(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_DATE));
                int order = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_ORDER));
                boolean popular = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_HASHTAG_POPULAR)) == 1;
                hashtag = new Hashtag(id,name,tag,image,timestamp,order,0,popular);
            }while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return hashtag;
    }

    /**
     * Inserts a new row and lets autoincrement assign its id, so hashtag.getId() is ignored. Color
     * is always written as -1 and popular as 1 or 0. Returns false when insert reports -1 for
     * failure.
     */
    public boolean addFilter(Hashtag hashtag){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_HASHTAG_NAME,hashtag.getName());
        values.put(DBHelper.COLUMN_HASHTAG_TAG, hashtag.getTag());
        values.put(DBHelper.COLUMN_HASHTAG_IMAGE,hashtag.getImage());
        values.put(DBHelper.COLUMN_HASHTAG_COLOR,-1);
        values.put(DBHelper.COLUMN_HASHTAG_DATE,hashtag.getTimestamp());
        values.put(DBHelper.COLUMN_HASHTAG_ORDER,hashtag.getOrder());
        values.put(DBHelper.COLUMN_HASHTAG_CATEGORY_ID, hashtag.getCategory());
        values.put(DBHelper.COLUMN_HASHTAG_POPULAR, hashtag.isPopular() ? 1 : 0);
        return database.insert(DBHelper.TABLE_HASHTAGS, null, values) != -1;
    }

    /**
     * Rewrites name, tag, image, color, date, order and category on the row whose id column equals
     * hashtag.getId(); popular is not written and keeps its stored value. COLUMN_CATEGORY_ID and
     * COLUMN_HASHTAG_ID are both the string "id", so the clause matches the hashtag's primary key.
     * Returns true only if some row changed, so an unknown id gives false.
     */
    public boolean updateFilter(Hashtag hashtag){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_HASHTAG_NAME,hashtag.getName());
        values.put(DBHelper.COLUMN_HASHTAG_TAG, hashtag.getTag());
        values.put(DBHelper.COLUMN_HASHTAG_IMAGE, hashtag.getImage());
        values.put(DBHelper.COLUMN_HASHTAG_COLOR,-1);
        values.put(DBHelper.COLUMN_HASHTAG_DATE,hashtag.getTimestamp());
        values.put(DBHelper.COLUMN_HASHTAG_ORDER,hashtag.getOrder());
        values.put(DBHelper.COLUMN_HASHTAG_CATEGORY_ID,hashtag.getCategory());
        return database.update(DBHelper.TABLE_HASHTAGS, values, DBHelper.COLUMN_CATEGORY_ID + " = " + hashtag.getId(), null) > 0;
    }

    /**
     * Changes only the image column; for example, id 7 builds the clause "id = 7". Returns false
     * when no row has that id.
     */
    public boolean updateFilterImage(int id, String image){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_HASHTAG_IMAGE,image);
        return database.update(DBHelper.TABLE_HASHTAGS, values, DBHelper.COLUMN_CATEGORY_ID + " = " + id, null) > 0;
    }

    /**
     * Removes the row whose id equals hashtag.getId(); a missing id affects no rows and nothing is
     * reported.
     */
    public void deleteFilter(Hashtag hashtag){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        database.delete(DBHelper.TABLE_HASHTAGS, DBHelper.COLUMN_CATEGORY_ID + " = " + hashtag.getId(), null);
    }

    /**
     * True when a non-popular filter already stores exactly this tag; rows with popular = 1 are
     * not counted.
     */
    public boolean hasFilter(String tag){
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor = database.query(DBHelper.TABLE_HASHTAGS,new String[]{DBHelper.COLUMN_HASHTAG_ID},
                DBHelper.COLUMN_HASHTAG_TAG + "= ? AND " + DBHelper.COLUMN_HASHTAG_POPULAR + " = 0", new String[]{tag}, null, null, null);
        boolean exist = cursor.moveToFirst();
        cursor.close();
        return exist;
    }

    /**
     * Returns one account per stored row, ordered by network number from highest to lowest; every
     * column is selected, but only token and network are read.
     */
    public List<SocialNetworkAccount> getAccounts(){
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        Cursor cursor = database.query(DBHelper.TABLE_ACCOUNTS,null,
                null, null, null, null, DBHelper.COLUMN_ACCOUNT_NETWORK+" DESC ");
        List<SocialNetworkAccount> accounts = new ArrayList<>();
        if(cursor!=null && cursor.moveToFirst()){
            do {
                String token = cursor.getString(cursor.getColumnIndex(DBHelper.COLUMN_ACCOUNT_TOKEN));
                int network = cursor.getInt(cursor.getColumnIndex(DBHelper.COLUMN_ACCOUNT_NETWORK));
                accounts.add(new SocialNetworkAccount(token, network));
            }while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return accounts;
    }

    public boolean addAccount(SocialNetworkAccount account){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(DBHelper.COLUMN_ACCOUNT_TOKEN, account.getToken());
        // The network is stored as its enum ordinal, so reordering the SocialNetwork constants
        // would change which network each stored row maps to.
        values.put(DBHelper.COLUMN_ACCOUNT_NETWORK,account.getSocialNetwork().ordinal());
        return database.insert(DBHelper.TABLE_ACCOUNTS, null, values) != -1;
    }

    public void deleteAccount(SocialNetwork network){
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Deletes every row with this network's ordinal, so repeated addAccount rows for the same
        // network are all removed together.
        database.delete(DBHelper.TABLE_ACCOUNTS, DBHelper.COLUMN_ACCOUNT_NETWORK + " = " + network.ordinal(), null);
    }

    /**
     * Builds the instance on the first call only; later calls ignore their context argument and
     * return the same object.
     */
    public static DBAccess getInstance(Context context){
        if(sInstance == null){
            sInstance = new DBAccess(context);
        }
        return sInstance;
    }
}
