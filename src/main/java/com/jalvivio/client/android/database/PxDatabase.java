/*
 * Stores signed-in identities, a single default-identity record and per-location short card
 * numbers in the SQLite file px.db, opened through a private SQLiteOpenHelper. Read methods query
 * the database, map cursor rows to Identity, DefaultIdentity or ShortCardNum objects and close the
 * cursor. Write methods build ContentValues, insert or update, then close the database. The
 * setters for the default identity and for short card numbers look for an existing row first and
 * update it by _id, so repeated calls rewrite that row instead of adding new ones. Expiration
 * times are stored as whole seconds since the epoch and rebuilt as millisecond Dates.
 */
package com.jalvivio.client.android.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PxDatabase {

    /**
     * Column names shared by the three tables. They are public so callers walking the cursor from
     * getIdentities can look up columns by the same names.
     */
    public static final String _ID = "_id";
    public static final String USERNAME = "username";
    public static final String CARD_NUM = "card_num";
    public static final String SHORT_CARD_NUM = "short_card_num";
    public static final String LOCATION_CODE = "location_code";
    public static final String IS_REGISTERED = "is_registered";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String THIRD_PARTY_REFRESH_TOKEN = "third_party_refresh_token";
    public static final String EXPIRATION_TIME = "expiration_time";
    public static final String LOC_LAST_ME = "LAST_ME";


    protected static final String IDENTITY_TABLE_NAME = "identity";
    protected static final String DEFAULT_IDENTITY_TABLE_NAME = "default_identity";
    protected static final String SHORT_CARD_NUM_TABLE_NAME = "short_card_num";

    private class PxOpenHelper extends SQLiteOpenHelper {

        /**
         * On an existing file with a lower version, SQLiteOpenHelper runs onUpgrade instead of
         * onCreate. Raising this number therefore needs a matching step in onUpgrade.
         */
        private static final int DATABASE_VERSION = 23;
        /**
         * Identity rows hold the tokens and registration flag. is_registered is stored as 0 or 1,
         * and expiration_time as epoch seconds.
         */
        private static final String IDENTITY_TABLE_CREATE = "CREATE TABLE " + IDENTITY_TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USERNAME + " TEXT, "
                + CARD_NUM + " TEXT, "
                + IS_REGISTERED + " INTEGER DEFAULT 0, "
                + ACCESS_TOKEN + " TEXT, "
                + REFRESH_TOKEN + " TEXT, "
                + EXPIRATION_TIME + " INTEGER, "
                + THIRD_PARTY_REFRESH_TOKEN + " TEXT );";
        /**
         * Holds at most the one row that setDefaultIdentity maintains. Readers take the first row
         * only.
         */
        private static final String DEFAULT_IDENTITY_TABLE_CREATE = "CREATE TABLE " + DEFAULT_IDENTITY_TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + USERNAME + " TEXT, "
                + CARD_NUM + " TEXT );";
        /**
         * Rows are looked up by the pair card_num and location_code. expiration_time is always
         * written by insertShortCardNum or setShortCardNum.
         */
        private static final String SHORT_CARD_NUM_TABLE_CREATE = "CREATE TABLE " + SHORT_CARD_NUM_TABLE_NAME + " ("
                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + CARD_NUM + " TEXT, "
                + LOCATION_CODE + " TEXT, "
                + SHORT_CARD_NUM + " TEXT, "
                + EXPIRATION_TIME + " INTEGER );";

        PxOpenHelper(Context context) {
            // Uses a null cursor factory, which selects SQLite's default cursors.
            super(context,"px.db", null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when px.db does not exist yet, and creates all three tables directly at
            // the current schema.
            db.execSQL(IDENTITY_TABLE_CREATE);
            db.execSQL(DEFAULT_IDENTITY_TABLE_CREATE);
            db.execSQL(SHORT_CARD_NUM_TABLE_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than 23 lack the third-party token column. Adding it here gives
            // upgraded files the same identity columns as newly created ones. The column gets no
            // declared type, which SQLite accepts.
            if (oldVersion < 23) {
                db.execSQL("ALTER TABLE " + IDENTITY_TABLE_NAME + " ADD COLUMN " + THIRD_PARTY_REFRESH_TOKEN);
            }
        }
    }

    /**
     * The single helper that owns the connection; close() releases it.
     */
    private final PxOpenHelper databaseOpenHelper;

    public PxDatabase(Context context) {
        databaseOpenHelper = new PxOpenHelper(context);
    }

    /**
     * Closes the underlying SQLiteOpenHelper.
     */
    public void close () {
        databaseOpenHelper.close();
    }

    /**
     * Runs the query with an optional filter and returns the first matching row as an Identity, or
     * null when nothing matches. The third-party refresh token is not among the selected columns.
     * A NULL expiration stays null; otherwise seconds are multiplied by 1000, for example
     * 1700000000 becomes 1700000000000 ms.
     */
    private Identity getFirstIdentity(String whereClause, String[] whereArgs) {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME }, whereClause, whereArgs, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        } else {
            // Any nonzero is_registered value reads as true.
            Identity identity = new Identity(c.getInt(c.getColumnIndex(_ID)),
                                             c.getString(c.getColumnIndex(USERNAME)),
                                             c.getString(c.getColumnIndex(CARD_NUM)),
                                             c.getInt(c.getColumnIndex(IS_REGISTERED)) != 0,
                                             c.getString(c.getColumnIndex(ACCESS_TOKEN)),
                                             c.getString(c.getColumnIndex(REFRESH_TOKEN)),
                                             c.isNull(c.getColumnIndex(EXPIRATION_TIME)) ? null :
                                             new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000l));
            c.close();
            return identity;
        }
    }

    /**
     * Removes every default-identity row, so getDefaultIdentity returns null until
     * setDefaultIdentity is called again.
     */
    public void dropDefaultIdentity() {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        db.delete(DEFAULT_IDENTITY_TABLE_NAME, null, null);
        db.close();
    }

    public DefaultIdentity getDefaultIdentity() {
        DefaultIdentity did = null;
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(DEFAULT_IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM }, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        } else {
            did = new DefaultIdentity(c.getInt(c.getColumnIndex(_ID)),
                                             c.getString(c.getColumnIndex(USERNAME)),
                                             c.getString(c.getColumnIndex(CARD_NUM)));
            c.close();
            return did;
        }
    }

    /**
     * Returns the zero-based position of the first identity row, in the order the unordered query
     * yields rows, whose username or card number equals the default's. It returns -1 when there is
     * no default, no identities or no match. Example: rows A/111 and B/222 with default B/999
     * match on username at i = 1, giving 1.
     */
    public int getDefaultIdentityIndex() {
        int index = -1;
        DefaultIdentity did = getDefaultIdentity();
        if (did == null) {
            return index;
        }
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { USERNAME, CARD_NUM }, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return index;
        } else {
            int i = 0;
            do {
                String username = c.getString(c.getColumnIndex(USERNAME));
                String cardNum = c.getString(c.getColumnIndex(CARD_NUM));
                // The null checks let a row with no username still match on card number. A null
                // field on the default never matches, because equals(null) is false.
                if ((username != null && username.equals(did.username)) || (cardNum != null && cardNum.equals(did.cardNum))) {
                    index = i;
                    break;
                }
                i++;
            } while (c.moveToNext());
            c.close();
            return index;
        }
    }

    /**
     * Lists the card number of every identity row in query order. Rows without a card add null
     * entries, and an empty table gives an empty list.
     */
    public List<String> getCards() {
        List<String> l = new ArrayList<String>();
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { CARD_NUM }, null, null, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return l;
        } else {
            do {
                l.add(c.getString(c.getColumnIndex(CARD_NUM)));
            } while (c.moveToNext());
            c.close();
            return l;
        }
    }

    /**
     * The card number wins: lookup by username happens only when cardNum is null or matched no
     * row. Example: cardNum "X" has no row and username "u" does, so u's row is returned.
     */
    public Identity getIdentity(String username, String cardNum) {
        Identity i = null;
        if (cardNum != null) {
            i = getFirstIdentity(CARD_NUM + " = ?",
                    new String[] { cardNum });
        }
        if (i == null && username != null) {
            i = getFirstIdentity(USERNAME + " = ?",
                    new String[] { username });
        }
        return i;
    }

    /**
     * Returns the cursor still open. The caller owns it and must close it.
     */
    public Cursor getIdentities () {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(IDENTITY_TABLE_NAME, new String[] { _ID, USERNAME, CARD_NUM, IS_REGISTERED, ACCESS_TOKEN, REFRESH_TOKEN, EXPIRATION_TIME }, null, null, null, null, null);
        return c;

    }

    public Identity getFirstIdentity () {
        return getFirstIdentity(null, null);
    }

    /**
     * Adds a new row without checking for an existing identity with the same card or username.
     * getIdentity then returns whichever matching row the query finds first.
     */
    public void insertIdentity(String username, String cardNum, boolean isRegistered, String accessToken, String refreshToken, Date expirationTime) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(USERNAME, username);
        cols.put(CARD_NUM, cardNum);
        cols.put(IS_REGISTERED, isRegistered ? 1 : 0);
        cols.put(ACCESS_TOKEN, accessToken);
        cols.put(REFRESH_TOKEN, refreshToken);
        // Milliseconds are truncated to whole seconds, so 1500 ms is stored as 1. A null Date is
        // stored as NULL and comes back as null.
        cols.put(EXPIRATION_TIME, expirationTime == null ? null : expirationTime.getTime() / 1000l);
        db.insert(IDENTITY_TABLE_NAME, CARD_NUM, cols);
        db.close();
    }

    /**
     * Overwrites every stored column of the row whose _id equals identity.id. The third-party
     * refresh token is not in cols, so it is left as it was.
     */
    public void updateIdentity(Identity identity) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(USERNAME, identity.username);
        cols.put(CARD_NUM, identity.cardNum);
        cols.put(IS_REGISTERED, identity.isRegistered ? 1 : 0);
        cols.put(ACCESS_TOKEN, identity.accessToken);
        cols.put(REFRESH_TOKEN, identity.refreshToken);
        cols.put(EXPIRATION_TIME, identity.expirationTime == null ? null : identity.expirationTime.getTime() / 1000l);
        db.update(IDENTITY_TABLE_NAME, cols, _ID + " = ?", new String[]{String.valueOf(identity.id)});
        db.close();
    }

    private void insertDefaultIdentity(String username, String cardNum) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(USERNAME, username);
        cols.put(CARD_NUM, cardNum);
        db.insert(DEFAULT_IDENTITY_TABLE_NAME, CARD_NUM, cols);
        db.close();
    }

    /**
     * Keeps a single default row: it updates the existing one by its id, and inserts only when the
     * table is empty.
     */
    public void setDefaultIdentity(String username, String cardNum) {
        DefaultIdentity did = getDefaultIdentity();
        if (did == null) {
            insertDefaultIdentity(username, cardNum);
        } else {
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            ContentValues cols = new ContentValues();
            cols.put(USERNAME, username);
            cols.put(CARD_NUM, cardNum);
            db.update(DEFAULT_IDENTITY_TABLE_NAME, cols, _ID + " = ?", new String[]{String.valueOf(did.id)});
            db.close();
        }
    }

    /**
     * Needs an exact match on both card number and location code, and returns null when either
     * differs.
     */
    public ShortCardNum getShortCardNum(String cardNum, String locationCode) {
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor c = db.query(SHORT_CARD_NUM_TABLE_NAME, new String[] { _ID, CARD_NUM, LOCATION_CODE,
                SHORT_CARD_NUM, EXPIRATION_TIME }, CARD_NUM + " = ? AND " + LOCATION_CODE + " = ?", new String[] {
                cardNum, locationCode}, null, null, null);
        if (!c.moveToFirst()) {
            c.close();
            return null;
        } else {
            ShortCardNum scn = new ShortCardNum(c.getInt(c.getColumnIndex(_ID)),
                                                c.getString(c.getColumnIndex(CARD_NUM)),
                                                c.getString(c.getColumnIndex(LOCATION_CODE)),
                                                c.getString(c.getColumnIndex(SHORT_CARD_NUM)),
                                                new Date(c.getLong(c.getColumnIndex(EXPIRATION_TIME)) * 1000l));
            c.close();
            return scn;
        }
    }

    /**
     * expirationTime must be non-null, because it is dereferenced to compute seconds.
     */
    private void insertShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(CARD_NUM, cardNum);
        cols.put(LOCATION_CODE, locationCode);
        cols.put(SHORT_CARD_NUM, shortCardNum);
        cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000l);
        db.insert(SHORT_CARD_NUM_TABLE_NAME, EXPIRATION_TIME, cols);
        db.close();
    }

    /**
     * On an existing card and location pair, only the short number and expiration are rewritten.
     * The key columns stay as they are.
     */
    public void setShortCardNum(String cardNum, String locationCode, String shortCardNum, Date expirationTime) {
        ShortCardNum scn = getShortCardNum(cardNum, locationCode);
        if (scn == null) {
            insertShortCardNum(cardNum, locationCode, shortCardNum, expirationTime);
        } else {
            SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
            ContentValues cols = new ContentValues();
            cols.put(SHORT_CARD_NUM, shortCardNum);
            cols.put(EXPIRATION_TIME, expirationTime.getTime() / 1000l);
            db.update(SHORT_CARD_NUM_TABLE_NAME, cols, _ID + " = ?", new String[]{String.valueOf(scn.id)});
            db.close();
        }
    }

    /**
     * Returns the token from the first identity row with this card number. The result is null when
     * no row matches or the column is NULL.
     */
    public String getThirdPartyRefreshToken(String printedCardNumber) {
        String result = null;
        SQLiteDatabase db = databaseOpenHelper.getReadableDatabase();
        Cursor cursor = db.query(IDENTITY_TABLE_NAME, new String[]{THIRD_PARTY_REFRESH_TOKEN}, CARD_NUM + " = ? ", new String[]{printedCardNumber}, null, null, null);
        if(!cursor.moveToFirst()) {
            cursor.close();
        } else {
            result = cursor.getString(cursor.getColumnIndex(THIRD_PARTY_REFRESH_TOKEN));
            cursor.close();
            db.close();
        }
        return result;
    }

    /**
     * Updates every identity row with this card number. When none matches, nothing is written and
     * no row is created.
     */
    public void setThirdPartyRefreshToken(String printedCardNumber, String refreshToken) {
        SQLiteDatabase db = databaseOpenHelper.getWritableDatabase();
        ContentValues cols = new ContentValues();
        cols.put(THIRD_PARTY_REFRESH_TOKEN, refreshToken);
        db.update(IDENTITY_TABLE_NAME, cols, CARD_NUM + " = ?", new String[]{printedCardNumber});
        db.close();
    }
}
