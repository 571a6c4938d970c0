/*
 * Keeps the app's local SQLite store behind one process-wide helper. It holds user profiles,
 * friend links, match history, chat and direct-call logs, profile images, like counts, sync
 * timestamps and filter items. setInstance must run once with a Context before getInstance returns
 * anything but null, and every other method then opens the database lazily through
 * SQLiteOpenHelper and runs one query or one transaction. Writes wrap their work in
 * beginTransactionSafety/endTransactionSafety, so a change commits only when
 * setTransactionSuccessful is reached; most methods print exceptions instead of throwing them.
 * Rows are looked up by userCallNumber, and the existence checks return DATA_INSERTED or NO_DATA,
 * which callers use to choose between insert and update.
 */
package com.quavonex.videocalllivechat.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quavonex.videocalllivechat.Base.ArgoConstants;
import com.quavonex.videocalllivechat.Model.ChatContent;
import com.quavonex.videocalllivechat.Model.FilterItemElement;
import com.quavonex.videocalllivechat.Model.FriendItem;
import com.quavonex.videocalllivechat.Model.HistoryItem;
import com.quavonex.videocalllivechat.Model.LikeItModel;
import com.quavonex.videocalllivechat.Model.UserInfo;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jivesoftware.smack.util.StringUtils;

/**
 * Because it extends SQLiteOpenHelper, the framework calls onCreate when the database file does
 * not exist yet and onUpgrade when the stored schema version is lower than DB_VERSION; both run
 * the first time getReadableDatabase or getWritableDatabase is called, not in the constructor.
 */
public class DBHelper extends SQLiteOpenHelper {

    /**
     * Tag passed to every CustomLog and Log call here, so all database messages can be filtered
     * together.
     */
    private static final String TAG = "ARGO_DB";

    /**
     * volatile is required by the double-checked locking in setInstance; without it another thread
     * could see a non-null reference before the constructor had finished.
     */
    private static volatile DBHelper mInstance;

    /**
     * The enum names double as the tableName keys stored in TABLE_SYNC: insertSyncDate compares
     * its string argument with name(), and getSyncDate/getAllSyncDate return values under those
     * same strings. CUSTOM_OPTION, REMAIN_TOKEN and SYNC_DATE have no branch in insertSyncDate, so
     * a row written for them carries only the tableName and a null updateDate.
     */
    public enum SYNC_CATEGORY {FRIEND, FRIEND_INFO, BE_CUTOUT, SERVER, COUNTRY_FILTER, COUNTRY_FILTER_CHARGE, TOKEN_INFO, TOKEN_HEART_INFO, MY_INFO, FRIEND_LIKE_IT, DEVICE_TOKEN, CUSTOM_OPTION, PROHIBITED_WORDS, RECOMMEND_VIDEO_SETTING, REMAIN_TOKEN, SYNC_DATE, ITEM_OVERLAY, ITEM_STICKER, ITEM_TIME_STICKER, ITEM_EMOTICON}

    /**
     * Table names are public so callers can pass them to isInserted; each one is spliced directly
     * into SQL text, so only these constants should reach the tableName parameters.
     */
    public static final String TABLE_USER = "UserTable";
    public static final String TABLE_HISTORY_PROFILE_IMG = "HistoryImgTable";
    public static final String TABLE_PROFILE_IMG = "UserImgTable";
    public static final String TABLE_FRIEND_USER = "FriendTable";
    public static final String TABLE_HISTORY_USER = "HistoryTable";
    public static final String TABLE_SYNC = "SyncDate";
    public static final String TABLE_CHAT_HISTORY = "ChatHistory";
    public static final String TABLE_LAST_CHAT_HISTORY = "LastChatHistory";
    public static final String TABLE_DIRECT_CALL_HISTORY = "DirectCallHistory";
    public static final String TABLE_BE_CUTOUT = "BeCutoutTable";
    public static final String TABLE_USER_LIKE_IT = "UserLikeItTable";
    public static final String TABLE_FILTER_ITEM = "FilterItemTable";

    /**
     * Process-wide values that insertSyncDate copies into TABLE_SYNC; a caller must assign the
     * field for a category before calling insertSyncDate with that category, because the method
     * reads whatever value the field holds at that moment, including null.
     */
    public static String SYNC_FRIEND_DATE;
    public static String SYNC_FRIEND_LIKE_IT_DATE;
    public static String SYNC_BE_CUTOUT_DATE;
    public static String SYNC_SERVER_DATE;
    public static String SYNC_COUNTRY_FILTER_DATE;
    public static String SYNC_COUNTRY_FILTER_CHARGE_DATE;
    public static String SYNC_MY_INFO_DATE;
    public static String SYNC_FRIEND_INFO_DATE;
    public static String SYNC_TOKEN_INFO;
    public static String SYNC_TOKEN_HEART_INFO;
    public static String SYNC_DEVICE_TOKEN_DATE;
    public static String SYNC_PROHIBITED_WORDS_DATE;
    public static String SYNC_RECOMMEND_VIDEO_SETTING_DATE;
    public static String SYNC_ITEM_OVERLAY_DATE;
    public static String SYNC_ITEM_STICKER_DATE;
    public static String SYNC_ITEM_TIME_STICKER_DATE;
    public static String SYNC_ITEM_EMOTICON_DATE;


    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the version stored in the
     * file as oldVersion and this value as newVersion.
     */
    private static final int DB_VERSION = 8;

    /**
     * Creates the singleton at most once; later calls, even with another Context, return without
     * effect. The name handed to SQLiteOpenHelper is an absolute path under getFilesDir, so the
     * file lives in the app's files directory. If construction throws, the exception is printed,
     * mInstance stays null, and a later call will try again.
     */
    public static void setInstance(Context context) {
        if (mInstance == null) {
            synchronized (DBHelper.class) {
                if (mInstance == null) {
                    try {
                        String path = context.getFilesDir().getAbsolutePath() + File.separator + ArgoConstants.USER_DB_NAME;
                        CustomLog.d(TAG, "저장 위치 : " + path);
                        mInstance = new DBHelper(context, path, null, DB_VERSION);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null until setInstance has succeeded, so every caller has to handle a null result.
     */
    public static DBHelper getInstance() {
        if (mInstance == null) {
            return null;
        } else {
            return mInstance;
        }
    }

    /**
     * Private so the only way to obtain a helper is through setInstance; a null factory means the
     * default cursor implementation is used.
     */
    private DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    /**
     * Runs once, when the file is first created, and builds eleven tables. Every table's only key
     * is the autoincrement _id, so nothing in the schema stops two rows from sharing a
     * userCallNumber; keeping one row per user depends on callers checking isInserted before
     * inserting.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        CustomLog.d(TAG, "db onCreate");
        // Counts, years and dates are stored as TEXT, while the two need flags are INTEGER 0 or 1;
        // getUserInfoByCursor treats any flag value other than 1 as false.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_USER + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userCallNumber TEXT," +
                        "userName TEXT," +
                        "birthYear TEXT," +
                        "genderCode TEXT," +
                        "likeItCount TEXT," +
                        "countryCode TEXT," +
                        "languageCode TEXT," +
                        "timezone TEXT," +
                        "appType TEXT," +
                        "userStatus TEXT," +
                        "userStatusModDateGMT TEXT," +
                        "accountPauseStopDateGMT TEXT," +
                        "modDateGMT TEXT," +
                        "needThumbImg INTEGER," +
                        "needProfileImg INTEGER);"
        );
        // Holds the small thumbnail and the full image for a user as two blobs in one row;
        // updateUserProfileImg inserts the row if missing and otherwise rewrites both blobs
        // together.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_PROFILE_IMG + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userCallNumber TEXT," +
                        "thumbImg BLOB," +
                        "profileImg BLOB);"
        );
        // alarm is text, and insertFriend stores "true" there when the item has none;
        // relationStatus is the integer read back by getFriendRelation.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_FRIEND_USER + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userCallNumber TEXT," +
                        "friendStatusCode TEXT," +
                        "alarm TEXT," +
                        "relationStatus INTEGER," +
                        "modDateGMT TEXT);"
        );
        // One row per match; the same user can appear many times with different matchingTime
        // values, which is why deleteHistoryUser has an overload that also matches matchingTime.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_HISTORY_USER + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userCallNumber TEXT," +
                        "matchingTime TEXT);"
        );
        // One row per sync write, keyed by tableName text that holds a SYNC_CATEGORY name;
        // insertSyncDate only appends, so several rows with the same tableName can accumulate.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_SYNC + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "tableName TEXT," +
                        "updateDate TEXT);"
        );
        // loadChatArchiveLimited unions this table with TABLE_DIRECT_CALL_HISTORY by column
        // position, so the order userCallNumber, isRecved, message, type, time must stay aligned
        // with the direct-call select in that query.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_CHAT_HISTORY + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "stanzaId TEXT," +
                        "userCallNumber TEXT," +
                        "isRecved INTEGER," +
                        "message TEXT," +
                        "type INTEGER," +
                        "time TEXT);"
        );
        // Same shape as TABLE_CHAT_HISTORY but meant to hold just the latest message per user:
        // updateLastChat rewrites rows by userCallNumber and getLastChatList keys its map on it.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_LAST_CHAT_HISTORY + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "stanzaId TEXT," +
                        "userCallNumber TEXT," +
                        "isRecved INTEGER," +
                        "message TEXT," +
                        "type INTEGER," +
                        "time TEXT);"
        );
        // In the chat union, isReciever lines up with isRecved, connectTime with message and
        // command with type, so a call record comes back as a ChatContent whose text is the
        // connect time and whose type is the command.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_DIRECT_CALL_HISTORY + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "stanzaId TEXT," +
                        "userCallNumber TEXT," +
                        "roomId TEXT," +
                        "command TEXT," +
                        "time TEXT," +
                        "connectTime TEXT," +
                        "isReciever INTEGER);"
        );
        // A plain list of call numbers written by insertBeCutout; only dropAllTable clears it.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_BE_CUTOUT + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userCallNumber TEXT);"
        );
        // A row per sender/receiver pair with an integer count; since only _id is a key, the
        // REPLACE conflict mode used on this table resolves only conflicts on _id.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_USER_LIKE_IT + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "senderCallNumber TEXT," +
                        "receiverCallNumber TEXT," +
                        "likeItCount INTEGER);"
        );
        // jsonData, regDate and expireDate exist in the schema, but the filter methods below read
        // and write only itemId, title and type.
        sqLiteDatabase.execSQL(
                "CREATE TABLE " + TABLE_FILTER_ITEM + " (" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "itemId TEXT," +
                        "title TEXT," +
                        "type TEXT," +
                        "jsonData TEXT," +
                        "regDate TEXT," +
                        "expireDate TEXT);"
        );
    }

    /**
     * Schema changes run inside one transaction. Only an old version of 2 alters anything, adding
     * a stanzaId column to the three log tables. For any other old version the transaction commits
     * with no change. A database made by onCreate already has stanzaId.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        CustomLog.d(TAG, "db onUpgrade : " + oldVersion + " , " + newVersion);
        try {
            // SQLiteOpenHelper already holds a transaction around onUpgrade, so this one is
            // nested; if it ends without being marked successful, the outer transaction is rolled
            // back too.
            beginTransactionSafety(sqLiteDatabase);
            if (oldVersion == 2) {
                // DEFAULT null lets rows that existed before the upgrade keep a defined stanzaId
                // value.
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_CHAT_HISTORY + " ADD COLUMN stanzaId TEXT DEFAULT null");
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_DIRECT_CALL_HISTORY + " ADD COLUMN stanzaId TEXT DEFAULT null");
                sqLiteDatabase.execSQL("ALTER TABLE " + TABLE_LAST_CHAT_HISTORY + " ADD COLUMN stanzaId TEXT DEFAULT null");
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (IllegalStateException e){
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Empties every table created in onCreate but keeps the schema and the file. All deletes share
     * one transaction, so any exception skips setTransactionSuccessful and endTransactionSafety
     * rolls back every delete, leaving the data as it was.
     */
    public void dropAllTable() {
        CustomLog.d(TAG, "dropAllTable");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_USER, null, null);
            sqLiteDatabase.delete(TABLE_PROFILE_IMG, null, null);
            sqLiteDatabase.delete(TABLE_FRIEND_USER, null, null);
            sqLiteDatabase.delete(TABLE_HISTORY_USER, null, null);
            sqLiteDatabase.delete(TABLE_SYNC, null, null);
            sqLiteDatabase.delete(TABLE_CHAT_HISTORY, null, null);
            sqLiteDatabase.delete(TABLE_LAST_CHAT_HISTORY, null, null);
            sqLiteDatabase.delete(TABLE_DIRECT_CALL_HISTORY, null, null);
            sqLiteDatabase.delete(TABLE_BE_CUTOUT, null, null);
            sqLiteDatabase.delete(TABLE_USER_LIKE_IT, null, null);
            sqLiteDatabase.delete(TABLE_FILTER_ITEM, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Reports whether any row of tableName has this call number. A null or empty number returns
     * NO_DATA without touching the database. tableName must name a table with a userCallNumber
     * column; rawQuery runs before the try, so a bad name throws to the caller instead of
     * returning NO_DATA.
     */
    public int isInserted(String tableName, String userCallNumber) {
        if (StringUtils.isNullOrEmpty(userCallNumber)) {
            return NO_DATA;
        }
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + tableName + " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            // The first row is enough to answer, so the cursor is never walked further.
            if (c.moveToNext()) {
                return DATA_INSERTED;
            } else {
                return NO_DATA;
            }
        } catch (Exception e) {
            return NO_DATA;
        } finally {
            // Closing in finally also runs after the returns above, so the cursor is released on
            // every path.
            c.close();
        }
    }

    /**
     * The bind array is {type, itemId} to match the order of the placeholders, which is the
     * reverse of the parameter order; for example, itemId "7" and type "sticker" bind as type =
     * 'sticker' AND itemId = '7'.
     */
    public int isInsertedFilterItem(String itemId, String type) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_FILTER_ITEM + " WHERE type = ? AND itemId = ?;", new String[]{type,itemId});
        try {
            if (c.moveToNext()) {
                return DATA_INSERTED;
            } else {
                return NO_DATA;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NO_DATA;
        } finally {
            c.close();
        }
    }

    /**
     * A chat counts as present when both the exact time string and the call number match, so two
     * messages stored for one user with the same time string are indistinguishable to this check.
     */
    public int isInsertedChat(String time, String userCallNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_CHAT_HISTORY + " WHERE time = ? AND userCallNumber = ?;", new String[]{time, userCallNumber});
        try {
            if (c.moveToNext()) {
                return DATA_INSERTED;
            } else {
                return NO_DATA;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NO_DATA;
        } finally {
            c.close();
        }
    }

    /**
     * Matches on roomId alone, so a call record is found regardless of which user or direction it
     * was stored with.
     */
    public int isInsertedDirectCall(String roomId) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_DIRECT_CALL_HISTORY + " WHERE roomId = ?;", new String[]{roomId});
        try {
            if (c.moveToNext()) {
                return DATA_INSERTED;
            } else {
                return NO_DATA;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return NO_DATA;
        } finally {
            c.close();
        }
    }

    /**
     * Inserts or updates a user row by call number and ignores a null argument. An empty call
     * number makes isInserted return NO_DATA, so that case always takes the insert path.
     */
    public void checkInsertUser(UserInfo userInfo) {
        if (userInfo != null) {
            CustomLog.d(TAG, "checkInsertUser " + userInfo.getUserCallNumber() + " " + userInfo.getUserName());
            if (isInserted(TABLE_USER, userInfo.getUserCallNumber()) == NO_DATA) {
                insertUser(userInfo);
            } else {
                updateUser(userInfo.getUserCallNumber(), userInfo);
            }
        }
    }

    /**
     * Builds the values before the transaction so a failure while reading the UserInfo leaves no
     * transaction to roll back. SQLiteDatabase.insert reports failure by returning -1 rather than
     * throwing, so the transaction still commits even if no row was added.
     */
    public void insertUser(UserInfo userInfo) {
        CustomLog.d(TAG, "insertUser " + userInfo.getUserCallNumber() + " " + userInfo.getUserName());
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            ContentValues values = getValuesByUserInfo(userInfo);
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_USER, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * All rows go in under one transaction. No duplicate check is made, so entries whose call
     * number is already stored produce second rows; checkInsertUser is the per-user path that
     * avoids that. An empty list commits an empty transaction.
     */
    public void insertUser(List<UserInfo> userInfoList) {
        CustomLog.d(TAG, "insertUser list");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            for (UserInfo userInfo : userInfoList) {
                ContentValues values = getValuesByUserInfo(userInfo);
                sqLiteDatabase.insert(TABLE_USER, null, values);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Adds one friend row without checking for an existing one. The passed item is changed in
     * place: a null alarm becomes "true" before it is stored, so the caller's object shows the
     * default afterwards.
     */
    public void insertFriend(FriendItem friendItem) {
        CustomLog.d(TAG, "insertFriend");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values;
        if (friendItem.getAlarm() == null) {
            friendItem.setAlarm("true");
        }
        try {
            values = new ContentValues();
            values.put("userCallNumber", friendItem.getFriendUserCallNumber());
            values.put("friendStatusCode", friendItem.getFriendStatusCode());
            values.put("alarm", friendItem.getAlarm());
            values.put("relationStatus", friendItem.getRelationStatus());
            values.put("modDateGMT", friendItem.getModDateGMT());
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_FRIEND_USER, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Same defaulting and column mapping as the single-item version, with every row inserted under
     * one transaction so a failure on any item rolls back the whole batch.
     */
    public void insertFriend(List<FriendItem> friendItemList) {
        CustomLog.d(TAG, "insertFriend list");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values;
            for (FriendItem friendItem : friendItemList) {
                if (friendItem.getAlarm() == null) {
                    friendItem.setAlarm("true");
                }
                values = new ContentValues();
                values.put("userCallNumber", friendItem.getFriendUserCallNumber());
                values.put("friendStatusCode", friendItem.getFriendStatusCode());
                values.put("alarm", friendItem.getAlarm());
                values.put("relationStatus", friendItem.getRelationStatus());
                values.put("modDateGMT", friendItem.getModDateGMT());
                sqLiteDatabase.insert(TABLE_FRIEND_USER, null, values);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Reuses the batch path so single and bulk like writes share one code path and one transaction
     * style.
     */
    public void insertUserLikeIt(LikeItModel likeItModel){
        List<LikeItModel> likeItModelList = new ArrayList<>();
        likeItModelList.add(likeItModel);
        insertUserLikeIt(likeItModelList);
    }

    /**
     * Each model becomes a sender/receiver/count row. Because the table's only unique key is _id,
     * REPLACE has nothing to collide with and each call adds new rows; getUserLikeCount then
     * returns the last matching row it reads.
     */
    public void insertUserLikeIt(List<LikeItModel> likeItModelList){
        CustomLog.d(TAG, "insertUserLikeIt");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            for(int i = 0; i < likeItModelList.size(); i++) {
                LikeItModel likeItModel = likeItModelList.get(i);
                ContentValues values;
                values = new ContentValues();
                values.put("senderCallNumber", likeItModel.getSender());
                values.put("receiverCallNumber", likeItModel.getReceiver());
                values.put("likeItCount", likeItModel.getLikeItCount());
                sqLiteDatabase.insertWithOnConflict(TABLE_USER_LIKE_IT, null, values,SQLiteDatabase.CONFLICT_REPLACE);
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Derives the thumbnail from the full image with Utils.createThumbnail and
     * Utils.bitmapToByteArray, then delegates. If making the thumbnail throws, the exception is
     * printed and nothing is inserted.
     */
    public void insertProfileImg(String userCallNumber, byte[] profileImg) {
        CustomLog.d(TAG, "insertProfileImg(profile)");
        try {
            insertProfileImg(userCallNumber, Utils.bitmapToByteArray(Utils.createThumbnail(profileImg)), profileImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts an image row, then brings the user's need flags in line with what was stored. With a
     * null thumbnail the flags are left alone; with a thumbnail but a null or empty full image,
     * needThumbImg becomes false and needProfileImg true; with both, both flags become false. The
     * flag update needs an existing TABLE_USER row for the number, because getUser returns null
     * otherwise and the setter call would throw. The image insert and the flag update commit in
     * separate transactions.
     */
    public void insertProfileImg(String userCallNumber, byte[] thumbImg, byte[] profileImg) {
        CustomLog.d(TAG, "insertProfileImg(thumb,profile)");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("thumbImg", thumbImg);
            values.put("profileImg", profileImg);
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_PROFILE_IMG, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }

        if (thumbImg == null) {
            return;
        }
        if (profileImg == null || profileImg.length == 0) {
            UserInfo userInfo = getUser(userCallNumber);
            userInfo.setNeedThumbImg(false);
            userInfo.setNeedProfileImg(true);
            updateUser(userCallNumber, userInfo);
        } else {
            UserInfo userInfo = getUser(userCallNumber);
            userInfo.setNeedThumbImg(false);
            userInfo.setNeedProfileImg(false);
            updateUser(userCallNumber, userInfo);
        }
    }

    /**
     * Appends a match record with no duplicate check, so every call adds a row and the history
     * keeps each matching time.
     */
    public void insertHistoryUser(UserInfo userInfo, String matchingTime) {
        CustomLog.d(TAG, "insertHistoryUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            ContentValues values;
            values = new ContentValues();
            values.put("userCallNumber", userInfo.getUserCallNumber());
            values.put("matchingTime", matchingTime);
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_HISTORY_USER, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            CustomLog.d(TAG, "DB : " + e.toString());
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Variant without connectTime; that column stays null, so in loadChatArchiveLimited this
     * record's message comes back null.
     */
    public void insertDirectCallHistory(String friendCallNumber, String roomId, int command, String time, boolean isReciever){
        CustomLog.d(TAG, "insertDirectCallHistory, " + friendCallNumber + " , " +  command + " , " + time + " , " + isReciever);
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            ContentValues values;
            values = new ContentValues();
            values.put("userCallNumber", friendCallNumber);
            values.put("command", command);
            values.put("time", time);
            // SQLite has no boolean type, so the direction is stored as 1 or 0 and read back by
            // comparing with 1.
            values.put("isReciever", isReciever? 1 : 0);
            values.put("roomId", roomId);
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_DIRECT_CALL_HISTORY, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Same as the overload above but also stores connectTime, which loadChatArchiveLimited
     * surfaces as the message text of this call record.
     */
    public void insertDirectCallHistory(String friendCallNumber, String roomId, int command, String time, String connectTime, boolean isReciever){
        CustomLog.d(TAG, "insertDirectCallHistory, " + friendCallNumber + " , " + command + " , " + time + " , " + connectTime+ " , " + isReciever);
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            ContentValues values;
            values = new ContentValues();
            values.put("userCallNumber", friendCallNumber);
            values.put("command", command);
            values.put("time", time);
            values.put("connectTime", connectTime);
            values.put("isReciever", isReciever? 1 : 0);
            values.put("roomId", roomId);
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.insert(TABLE_DIRECT_CALL_HISTORY, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Appends a TABLE_SYNC row whose updateDate comes from the static field matching the category.
     * For example, category "FRIEND" copies SYNC_FRIEND_DATE. A category with no branch stores a
     * row with only tableName set. Rows are appended rather than replaced, and insertOrThrow lets
     * a failed insert reach the caller as an exception.
     */
    public void insertSyncDate(String category) {
        CustomLog.d(TAG, "insertSyncDate");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("tableName", category);
        // Each branch compares with an enum name(), so the argument must be spelled exactly as the
        // constant, in upper case.
        if (category.equals(SYNC_CATEGORY.FRIEND.name())) {
            values.put("updateDate", SYNC_FRIEND_DATE);
        } else if (category.equals(SYNC_CATEGORY.BE_CUTOUT.name())) {
            values.put("updateDate", SYNC_BE_CUTOUT_DATE);
        } else if (category.equals(SYNC_CATEGORY.SERVER.name())) {
            values.put("updateDate", SYNC_SERVER_DATE);
        } else if (category.equals(SYNC_CATEGORY.COUNTRY_FILTER.name())) {
            values.put("updateDate", SYNC_COUNTRY_FILTER_DATE);
        } else if (category.equals(SYNC_CATEGORY.COUNTRY_FILTER_CHARGE.name())) {
            values.put("updateDate", SYNC_COUNTRY_FILTER_CHARGE_DATE);
        } else if (category.equals(SYNC_CATEGORY.TOKEN_INFO.name())) {
            values.put("updateDate", SYNC_TOKEN_INFO);
        } else if (category.equals(SYNC_CATEGORY.TOKEN_HEART_INFO.name())) {
            values.put("updateDate", SYNC_TOKEN_HEART_INFO);
        } else if (category.equals(SYNC_CATEGORY.FRIEND_INFO.name())) {
            values.put("updateDate", SYNC_FRIEND_INFO_DATE);
        } else if (category.equals(SYNC_CATEGORY.MY_INFO.name())) {
            values.put("updateDate", SYNC_MY_INFO_DATE);
        } else if (category.equals(SYNC_CATEGORY.DEVICE_TOKEN.name())) {
            values.put("updateDate", SYNC_DEVICE_TOKEN_DATE);
        } else if (category.equals(SYNC_CATEGORY.FRIEND_LIKE_IT.name())) {
            values.put("updateDate", SYNC_FRIEND_LIKE_IT_DATE);
        } else if (category.equals(SYNC_CATEGORY.ITEM_OVERLAY.name())){
            values.put("updateDate", SYNC_ITEM_OVERLAY_DATE);
        } else if (category.equals(SYNC_CATEGORY.ITEM_STICKER.name())){
            values.put("updateDate", SYNC_ITEM_STICKER_DATE);
        } else if (category.equals(SYNC_CATEGORY.ITEM_TIME_STICKER.name())){
            values.put("updateDate", SYNC_ITEM_TIME_STICKER_DATE);
        } else if (category.equals(SYNC_CATEGORY.ITEM_EMOTICON.name())){
            values.put("updateDate", SYNC_ITEM_EMOTICON_DATE);
        } else if (category.equals(SYNC_CATEGORY.PROHIBITED_WORDS.name())) {
            values.put("updateDate", SYNC_PROHIBITED_WORDS_DATE);
        } else if (category.equals(SYNC_CATEGORY.RECOMMEND_VIDEO_SETTING.name())){
            values.put("updateDate", SYNC_RECOMMEND_VIDEO_SETTING_DATE);
        }
        // The transaction opens only after the values are chosen, so the string comparisons above
        // never run inside it.
        beginTransactionSafety(sqLiteDatabase);
        sqLiteDatabase.insertOrThrow(TABLE_SYNC, null, values);
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * Appends a last-chat row for the user; updateLastChat only rewrites rows that already exist,
     * so this insert has to happen first for a user to appear in getLastChatList. stanzaId is not
     * written.
     */
    public void insertLastChat(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "updateLastChat");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        beginTransactionSafety(sqLiteDatabase);
        ContentValues values = new ContentValues();
        values.put("userCallNumber", userCallNumber);
        values.put("isRecved", (chatContent.isRecved()) ? 1 : 0);
        values.put("message", chatContent.getMsg());
        values.put("type", chatContent.getType());
        values.put("time", chatContent.getTime());
        sqLiteDatabase.insert(TABLE_LAST_CHAT_HISTORY, null, values);
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * Each call number becomes its own row under one transaction; duplicates within the list or
     * against stored rows are kept.
     */
    public void insertBeCutout(ArrayList<String> beCutoutArrayList) {
        CustomLog.d(TAG, "insertBeCutout");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        beginTransactionSafety(sqLiteDatabase);
        for (int i = 0; i < beCutoutArrayList.size(); i++) {
            ContentValues values = new ContentValues();
            values.put("userCallNumber", beCutoutArrayList.get(i));
            sqLiteDatabase.insert(TABLE_BE_CUTOUT, null, values);
        }
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * Stores only itemId, title and type; isInsertedFilterItem can be checked first, since this
     * insert does not look for an existing row.
     */
    public void insertFilterItemElement(FilterItemElement itemElement, String type) {
        CustomLog.d(TAG, "insertFilterItem");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        beginTransactionSafety(sqLiteDatabase);
        ContentValues values = new ContentValues();
        values.put("itemId", itemElement.getItemId());
        values.put("title", itemElement.getTitle());
        values.put("type", type);
        sqLiteDatabase.insert(TABLE_FILTER_ITEM, null, values);
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * Returns null for a null number or when no row matches. If several rows share the number, the
     * loop keeps overwriting the result, so the last row read wins; a row that fails to parse is
     * printed and skipped.
     */
    public UserInfo getUser(String userCallNumber) {
        if (userCallNumber == null) {
            return null;
        }
        UserInfo userInfo = null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_USER + " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while (c.moveToNext()) {
                try {
                    userInfo = getUserInfoByCursor(c);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return userInfo;
    }

    /**
     * Starts from NO_DATA so callers can tell "no friend row" apart from any stored status; with
     * several rows, the last one read decides.
     */
    public int getFriendRelation(String callNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT relationStatus FROM " + TABLE_FRIEND_USER + " WHERE userCallNumber = ?;", new String[]{callNumber});
        int result = NO_DATA;
        try {
            while (c.moveToNext()) {
                try {
                    result = c.getInt(c.getColumnIndex("relationStatus"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return result;
    }

    /**
     * Reads only the friend row, without user profile data, and fills the call number from the
     * argument rather than the cursor. Returns null when no row matches.
     */
    public FriendItem getFriendUser(String userCallNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_FRIEND_USER + " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        FriendItem friendItem = null;
        try {
            while (c.moveToNext()) {
                int friendStatusCodeIdx;
                int friendAlarmIdx;
                int friendRelationStatusIdx;
                int friendModDateGMTIdx;
                String friendStatusCode;
                String friendAlarm;
                int friendRelationStatus;
                String friendModDateGMT;
                friendStatusCodeIdx = c.getColumnIndex("friendStatusCode");
                friendAlarmIdx = c.getColumnIndex("alarm");
                friendRelationStatusIdx = c.getColumnIndex("relationStatus");
                friendModDateGMTIdx = c.getColumnIndex("modDateGMT");

                friendStatusCode = c.getString(friendStatusCodeIdx);
                friendAlarm = c.getString(friendAlarmIdx);
                friendRelationStatus = c.getInt(friendRelationStatusIdx);
                friendModDateGMT = c.getString(friendModDateGMTIdx);

                friendItem = new FriendItem();
                try {
                    friendItem.setFriendUserCallNumber(userCallNumber);
                    friendItem.setFriendStatusCode(friendStatusCode);
                    friendItem.setRelationStatus(friendRelationStatus);
                    friendItem.setAlarm(friendAlarm);
                    friendItem.setModDateGMT(friendModDateGMT);
                }catch (Exception e){}
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return friendItem;
    }

    /**
     * The bind array {receiver, sender} follows the placeholder order receiverCallNumber,
     * senderCallNumber, even though the parameters arrive sender first. Returns null when no row
     * matches, otherwise the last row read.
     */
    public LikeItModel getUserLikeCount(String senderCallNumber, String receiverCallNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_USER_LIKE_IT + " WHERE receiverCallNumber = ? AND senderCallNumber = ?;", new String[]{receiverCallNumber, senderCallNumber});
        LikeItModel likeItModel = null;
        try {
            while (c.moveToNext()) {
                try {
                    int columnIdx = c.getColumnCount();
                    int senderIdx = c.getColumnIndex("senderCallNumber");
                    int receiverIdx = c.getColumnIndex("receiverCallNumber");
                    int likeItCountIdx = c.getColumnIndex("likeItCount");

                    String sender = c.getString(senderIdx);
                    String receiver = c.getString(receiverIdx);
                    Integer like_it_count = c.getInt(likeItCountIdx);

                    likeItModel = new LikeItModel();

                    likeItModel.setSender(sender);
                    likeItModel.setReceiver(receiver);
                    likeItModel.setLikeItCount(like_it_count);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return likeItModel;
    }

    /**
     * The inner JOIN means a FriendItem comes back only when the number has both a TABLE_USER row
     * and a TABLE_FRIEND_USER row; otherwise the result is null.
     */
    public FriendItem getJoinedFriendUser(String receiverCallNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // The friend's modDateGMT is aliased so it does not clash with the user's one
        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT " +
                        TABLE_USER + ".userName AS userName, " +
                        TABLE_USER + ".birthYear AS birthYear, " +
                        TABLE_USER + ".genderCode AS genderCode, " +
                        TABLE_USER + ".countryCode countryCode, " +
                        TABLE_USER + ".languageCode languageCode, " +
                        TABLE_USER + ".likeItCount AS likeItCount, " +
                        TABLE_USER + ".timezone AS timezone, " +
                        TABLE_USER + ".appType AS appType, " +
                        TABLE_USER + ".userStatus AS userStatus, " +
                        TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                        TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                        TABLE_USER + ".modDateGMT AS userModDateGMT, " +
                        TABLE_USER + ".needThumbImg AS needThumbImg, " +
                        TABLE_USER + ".needProfileImg AS needProfileImg, " +
                        TABLE_FRIEND_USER + ".friendStatusCode AS friendStatusCode, " +
                        TABLE_FRIEND_USER + ".alarm AS alarm, " +
                        TABLE_FRIEND_USER + ".relationStatus AS relationStatus, " +
                        TABLE_FRIEND_USER + ".modDateGMT AS friendModDateGMT FROM " + TABLE_USER + " JOIN " + TABLE_FRIEND_USER
                        + " ON " + TABLE_USER + ".userCallNumber = " + TABLE_FRIEND_USER + ".userCallNumber"
                        + " WHERE " + TABLE_USER + ".userCallNumber = ?;", new String[]{receiverCallNumber});
        // With several matching joined rows, each pass replaces ret, so the last row read is
        // returned.
        FriendItem ret = null;
        try {
            CustomLog.d(TAG, "c : " + c.toString());
            while (c.moveToNext()) {
                int friendStatusCodeIdx;
                int friendAlarmIdx;
                int friendRelationStatusIdx;
                int friendModDateGMTIdx;

                // userCallNumber is not in this select, so the UserInfo gets "" for it, and
                // because the user's modDateGMT is aliased to userModDateGMT, its modDateGMT is ""
                // as well; the call number for the FriendItem comes from the argument instead.
                UserInfo userInfo = getUserInfoByCursor(c);
                String userCallNumber;
                String friendStatusCode;
                String friendAlarm;
                int friendRelationStatus;
                String friendModDateGMT;

                userCallNumber = receiverCallNumber;
                friendStatusCodeIdx = c.getColumnIndex("friendStatusCode");
                friendAlarmIdx = c.getColumnIndex("alarm");
                friendRelationStatusIdx = c.getColumnIndex("relationStatus");
                // The friend timestamp is read under its alias, since the cursor has no plain
                // modDateGMT column in this query.
                friendModDateGMTIdx = c.getColumnIndex("friendModDateGMT");

                friendStatusCode = c.getString(friendStatusCodeIdx);
                friendAlarm = c.getString(friendAlarmIdx);
                friendRelationStatus = c.getInt(friendRelationStatusIdx);
                friendModDateGMT = c.getString(friendModDateGMTIdx);

                FriendItem friendItem = new FriendItem();
                try {
                    friendItem.setFriendUserCallNumber(userCallNumber);
                    friendItem.setFriendStatusCode(friendStatusCode);
                    friendItem.setRelationStatus(friendRelationStatus);
                    friendItem.setAlarm(friendAlarm);
                    friendItem.setModDateGMT(friendModDateGMT);
                    friendItem.setFriendUser(userInfo);
                }catch (Exception e){}
                ret = friendItem;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            c.close();
        }
        return ret;
    }

    /**
     * Maps each friend row by call number without joining user data; a repeated number overwrites
     * its earlier entry, and an empty table yields an empty map.
     */
    public HashMap<String, FriendItem> getAllFriendUser() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_FRIEND_USER + ";", null);
        HashMap<String, FriendItem> friendUserHashmap = new HashMap<>();
        try {
            while (c.moveToNext()) {
                try {
                    int friendCallnumberIdx;
                    int friendStatusCodeIdx;
                    int friendAlarmIdx;
                    int friendRelationStatusIdx;
                    int friendModDateGMTIdx;
                    String userCallNumber;
                    String friendStatusCode;
                    String friendAlarm;
                    int friendRelationStatus;
                    String friendModDateGMT;
                    friendCallnumberIdx = c.getColumnIndex("userCallNumber");
                    friendStatusCodeIdx = c.getColumnIndex("friendStatusCode");
                    friendAlarmIdx = c.getColumnIndex("alarm");
                    friendRelationStatusIdx = c.getColumnIndex("relationStatus");
                    friendModDateGMTIdx = c.getColumnIndex("modDateGMT");

                    userCallNumber = c.getString(friendCallnumberIdx);
                    friendStatusCode = c.getString(friendStatusCodeIdx);
                    friendAlarm = c.getString(friendAlarmIdx);
                    friendRelationStatus = c.getInt(friendRelationStatusIdx);
                    friendModDateGMT = c.getString(friendModDateGMTIdx);

                    FriendItem friendItem = new FriendItem();
                    friendItem.setFriendUserCallNumber(userCallNumber);
                    friendItem.setFriendStatusCode(friendStatusCode);
                    friendItem.setRelationStatus(friendRelationStatus);
                    friendItem.setAlarm(friendAlarm);
                    friendItem.setModDateGMT(friendModDateGMT);
                    friendUserHashmap.put(userCallNumber, friendItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return friendUserHashmap;
    }

    /**
     * Same join as getJoinedFriendUser but for every friend, and it selects userCallNumber so the
     * map key and the FriendItem number come from the row. Friends without a TABLE_USER row are
     * left out by the inner join.
     */
    public HashMap<String, FriendItem> getAllJoinedFriendUser() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT " +
                        TABLE_USER + ".userCallNumber AS userCallNumber, " +
                        TABLE_USER + ".userName AS userName, " +
                        TABLE_USER + ".birthYear AS birthYear, " +
                        TABLE_USER + ".genderCode AS genderCode, " +
                        TABLE_USER + ".countryCode countryCode, " +
                        TABLE_USER + ".languageCode languageCode, " +
                        TABLE_USER + ".likeItCount AS likeItCount, " +
                        TABLE_USER + ".timezone AS timezone, " +
                        TABLE_USER + ".appType AS appType, " +
                        TABLE_USER + ".userStatus AS userStatus, " +
                        TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                        TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                        TABLE_USER + ".modDateGMT AS userModDateGMT, " +
                        TABLE_USER + ".needThumbImg AS needThumbImg, " +
                        TABLE_USER + ".needProfileImg AS needProfileImg, " +
                        TABLE_FRIEND_USER + ".friendStatusCode AS friendStatusCode, " +
                        TABLE_FRIEND_USER + ".alarm AS alarm, " +
                        TABLE_FRIEND_USER + ".relationStatus AS relationStatus, " +
                        TABLE_FRIEND_USER + ".modDateGMT AS friendModDateGMT FROM " + TABLE_USER + " JOIN " + TABLE_FRIEND_USER
                        + " ON " + TABLE_USER + ".userCallNumber = " + TABLE_FRIEND_USER + ".userCallNumber", null);
        HashMap<String, FriendItem> friendUserHashmap = new HashMap<>();
        CustomLog.d(TAG, "c : " + c.toString());
        try {
            while (c.moveToNext()) {
                try {
                    UserInfo userInfo = getUserInfoByCursor(c);
                    int friendStatusCodeIdx;
                    int friendAlarmIdx;
                    int friendRelationStatusIdx;
                    int friendModDateGMTIdx;

                    String friendStatusCode;
                    String friendAlarm;
                    int friendRelationStatus;
                    String friendModDateGMT;

                    friendStatusCodeIdx = c.getColumnIndex("friendStatusCode");
                    friendAlarmIdx = c.getColumnIndex("alarm");
                    friendRelationStatusIdx = c.getColumnIndex("relationStatus");
                    friendModDateGMTIdx = c.getColumnIndex("friendModDateGMT");

                    friendStatusCode = c.getString(friendStatusCodeIdx);
                    friendAlarm = c.getString(friendAlarmIdx);
                    friendRelationStatus = c.getInt(friendRelationStatusIdx);
                    friendModDateGMT = c.getString(friendModDateGMTIdx);

                    FriendItem friendItem = new FriendItem();
                    // Taking the number from the parsed UserInfo only works because this query
                    // selects userCallNumber; without that column it would be "" and every entry
                    // would land under the same key.
                    friendItem.setFriendUserCallNumber(userInfo.getUserCallNumber());
                    friendItem.setFriendStatusCode(friendStatusCode);
                    friendItem.setRelationStatus(friendRelationStatus);
                    friendItem.setAlarm(friendAlarm);
                    friendItem.setModDateGMT(friendModDateGMT);
                    friendItem.setFriendUser(userInfo);
                    friendUserHashmap.put(userInfo.getUserCallNumber(), friendItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return friendUserHashmap;
    }

    /**
     * Returns null for a null number, when no image row exists, or when the stored thumbnail is
     * NULL; with several rows, the last one read is returned.
     */
    public byte[] getUserThumbImg(String userCallNumber) throws IllegalStateException {
        if (userCallNumber == null) {
            return null;
        }
        byte[] thumbBlob = null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT thumbImg FROM " + TABLE_PROFILE_IMG + " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while (c.moveToNext()) {
                try {
                    int thumbIndex = c.getColumnIndex("thumbImg");
                    thumbBlob = c.getBlob(thumbIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return thumbBlob;
    }

    /**
     * Same lookup pattern as getUserThumbImg but for the full-size blob.
     */
    public byte[] getUserProfileImg(String userCallNumber) throws IllegalStateException {
        if (userCallNumber == null) {
            return null;
        }

        byte[] profileBlob = null;
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT profileImg FROM " + TABLE_PROFILE_IMG + " WHERE userCallNumber = ?;", new String[]{userCallNumber});
        try {
            while (c.moveToNext()) {
                try {
                    int profileIndex = c.getColumnIndex("profileImg");
                    profileBlob = c.getBlob(profileIndex);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return profileBlob;
    }

    /**
     * Builds a number-to-thumbnail map over every image row; the -1 checks skip a row if either
     * column is missing from the cursor rather than letting getString or getBlob fail.
     */
    public HashMap<String, byte[]> getAllUserThumbImg() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT userCallNumber, thumbImg FROM " + TABLE_PROFILE_IMG + ";", null);
        HashMap<String, byte[]> userThumbHashmap = new HashMap<>();
        try {
            while (c.moveToNext()) {
                try {
                    int userCallnumberIdx = c.getColumnIndex("userCallNumber");
                    int thumbIdx = c.getColumnIndex("thumbImg");
                    if (userCallnumberIdx != -1 && thumbIdx != -1) {
                        String userCallNumber;
                        byte[] thumb;

                        try {
                            userCallNumber = c.getString(userCallnumberIdx);
                            thumb = c.getBlob(thumbIdx);
                            userThumbHashmap.put(userCallNumber, thumb);
                        } catch (IllegalStateException ie) {
                            ie.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return userThumbHashmap;
    }

    /**
     * Joins one user's profile with the history table. userCallNumber and the need flags are not
     * selected, so the UserInfo gets "" and false for them. When the user has several matches, the
     * last row read is returned, and without ORDER BY which row that is depends on SQLite.
     */
    public HistoryItem getJoinedHistoryUser(String receiverCallNumber) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT " +
                        TABLE_USER + ".userName AS userName, " +
                        TABLE_USER + ".birthYear AS birthYear, " +
                        TABLE_USER + ".genderCode AS genderCode, " +
                        TABLE_USER + ".countryCode countryCode, " +
                        TABLE_USER + ".languageCode languageCode, " +
                        TABLE_USER + ".likeItCount AS likeItCount, " +
                        TABLE_USER + ".timezone AS timezone, " +
                        TABLE_USER + ".appType AS appType, " +
                        TABLE_USER + ".userStatus AS userStatus, " +
                        TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                        TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                        TABLE_USER + ".modDateGMT AS modDateGMT, " +
                        TABLE_HISTORY_USER + ".matchingTime AS matchingTime "
                        + " FROM " + TABLE_USER + " JOIN " + TABLE_HISTORY_USER
                        + " ON " + TABLE_USER + ".userCallNumber = " + TABLE_HISTORY_USER + ".userCallNumber"
                        + " WHERE " + TABLE_USER + ".userCallNumber = ?;", new String[]{receiverCallNumber});

        HistoryItem ret = null;
        try {
            while (c.moveToNext()) {
                try {
                    UserInfo userInfo = getUserInfoByCursor(c);
                    int matchingTimeIdx = c.getColumnIndex("matchingTime");

                    String matchingTime = c.getString(matchingTimeIdx);

                    ret = new HistoryItem(userInfo, matchingTime);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return ret;
    }

    /**
     * One HistoryItem per history row, so a user matched twice appears twice. ORDER BY sorts
     * matchingTime as text, so times must be stored in a form whose text order is time order; as
     * text "9" sorts after "10".
     */
    public ArrayList<HistoryItem> getAllHistoryUserList() {
        ArrayList<HistoryItem> historyItemArrayList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT " +
                        TABLE_USER + ".userCallNumber AS userCallNumber, " +
                        TABLE_USER + ".userName AS userName, " +
                        TABLE_USER + ".birthYear AS birthYear, " +
                        TABLE_USER + ".genderCode AS genderCode, " +
                        TABLE_USER + ".countryCode countryCode, " +
                        TABLE_USER + ".languageCode languageCode, " +
                        TABLE_USER + ".likeItCount AS likeItCount, " +
                        TABLE_USER + ".timezone AS timezone, " +
                        TABLE_USER + ".appType AS appType, " +
                        TABLE_USER + ".userStatus AS userStatus, " +
                        TABLE_USER + ".userStatusModDateGMT AS userStatusModDateGMT, " +
                        TABLE_USER + ".accountPauseStopDateGMT AS accountPauseStopDateGMT, " +
                        TABLE_USER + ".modDateGMT AS modDateGMT, " +
                        TABLE_HISTORY_USER + ".matchingTime AS matchingTime "
                        + " FROM " + TABLE_USER + " JOIN " + TABLE_HISTORY_USER
                        + " ON " + TABLE_USER + ".userCallNumber = " + TABLE_HISTORY_USER + ".userCallNumber order by matchingTime desc;", null);
        try {
            while (c.moveToNext()) {
                try {
                    UserInfo userInfo = getUserInfoByCursor(c);
                    int matchingTimeIdx = c.getColumnIndex("matchingTime");
                    String matchingTime = c.getString(matchingTimeIdx);

                    HistoryItem historyItem = new HistoryItem(userInfo, matchingTime);
                    historyItemArrayList.add(historyItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return historyItemArrayList;
    }

    /**
     * Pairs each history entry with the full image of the same user; a user with several history
     * rows sets the same key repeatedly, so the map holds one image per user.
     */
    public HashMap<String, byte[]> getAllHistoryProfileImg() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();

        Cursor c = sqLiteDatabase.rawQuery(
                "SELECT " +
                        TABLE_HISTORY_USER + ".userCallNumber AS userCallNumber, " +
                        TABLE_PROFILE_IMG + ".profileImg AS profileImg "
                        + " FROM " + TABLE_HISTORY_USER + " JOIN " + TABLE_PROFILE_IMG
                        + " ON " + TABLE_HISTORY_USER + ".userCallNumber = " + TABLE_PROFILE_IMG + ".userCallNumber", null);
        HashMap<String, byte[]> ret = new HashMap<>();
        try {
            while (c.moveToNext()) {
                try {
                    int friendCallnumberIdx;
                    int userProfileImgIdx;

                    String friendCallnumberIdxString;
                    byte[] userProfileImgByteArray;

                    friendCallnumberIdx = c.getColumnIndex("userCallNumber");
                    userProfileImgIdx = c.getColumnIndex("profileImg");

                    if (friendCallnumberIdx != -1 && userProfileImgIdx != -1) {
                        friendCallnumberIdxString = c.getString(friendCallnumberIdx);
                        userProfileImgByteArray = c.getBlob(userProfileImgIdx);

                        ret.put(friendCallnumberIdxString, userProfileImgByteArray);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return ret;
    }

    /**
     * Returns the updateDate of the last TABLE_SYNC row read for this name, or null when none
     * exists; because insertSyncDate appends, old rows for the same name remain.
     */
    public String getSyncDate(String tableName) {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT updateDate FROM " + TABLE_SYNC + " WHERE tableName = ?;", new String[]{tableName});
        String ret = null;
        try {
            while (c.moveToNext()) {
                try {
                    int updateDateIdx;
                    updateDateIdx = c.getColumnIndex("updateDate");
                    ret = c.getString(updateDateIdx);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return ret;
    }

    /**
     * Keys are the stored tableName values; when a name has several rows, later rows read
     * overwrite earlier ones.
     */
    public HashMap<String, String> getAllSyncDate() {
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_SYNC + ";", null);
        HashMap<String, String> syncDateHashmap = new HashMap<>();
        try {
            while (c.moveToNext()) {
                try {
                    syncDateHashmap.put(c.getString(c.getColumnIndex("tableName")), c.getString(c.getColumnIndex("updateDate")));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return syncDateHashmap;
    }

    /**
     * Builds one ChatContent per stored row, keyed by call number; a user with more than one
     * last-chat row keeps whichever row is read last.
     */
    public HashMap<String, ChatContent> getLastChatList() {
        CustomLog.d(TAG, "getLastChatList");
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT * FROM " + TABLE_LAST_CHAT_HISTORY, null);
        HashMap<String, ChatContent> lastChatHashMap = new HashMap<>();
        try {
            while (c.moveToNext()) {
                try {
                    int friendCallNumberIdx = c.getColumnIndex("userCallNumber");
                    int checkIdx = c.getColumnIndex("isRecved");
                    int messageIdx = c.getColumnIndex("message");
                    int typeIdx = c.getColumnIndex("type");
                    int timeIdx = c.getColumnIndex("time");

                    String friendCallNumber = c.getString(friendCallNumberIdx);
                    // The stored integer is mapped back to a boolean with 1 meaning received; any
                    // other value reads as false.
                    boolean check = (c.getInt(checkIdx) == 1);
                    String message = c.getString(messageIdx);
                    int type = c.getInt(typeIdx);
                    String time = c.getString(timeIdx);

                    ChatContent chatContent = new ChatContent();
                    chatContent.setRecved(check);
                    chatContent.setMsg(message);
                    chatContent.setType(type);
                    chatContent.setTime(time);

                    lastChatHashMap.put(friendCallNumber, chatContent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return lastChatHashMap;
    }

    /**
     * Returns the itemId/title pairs stored for one type, in the order SQLite yields them; an
     * unknown type gives an empty list.
     */
    public ArrayList<FilterItemElement> getFilterItemElementList(String type){
        CustomLog.d(TAG, "getFilterItem");
        ArrayList<FilterItemElement> filterItemList = new ArrayList<>();
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        Cursor c = sqLiteDatabase.rawQuery("SELECT itemId,title FROM " +TABLE_FILTER_ITEM + " WHERE type = ?;", new String[]{type});
        try {
            while (c.moveToNext()) {
                try {
                    int itemIdIdx = c.getColumnIndex("itemId");
                    int titleIdx = c.getColumnIndex("title");

                    String itemId = c.getString(itemIdIdx);
                    String title = c.getString(titleIdx);

                    FilterItemElement filterItemElement = new FilterItemElement(itemId, title);
                    filterItemList.add(filterItemElement);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }
        return filterItemList;
    }

    /**
     * Rewrites every column of the row for userCallnumber, including both need flags, so the
     * UserInfo should be complete, such as one read with getUser. The key column is removed from
     * the values, so the row keeps its number even if the object carries another one. If no row
     * matches, update affects zero rows and nothing is inserted.
     */
    public void updateUser(String userCallnumber, UserInfo userInfo) {
        CustomLog.d(TAG, "updateUser " + userCallnumber + " " + userInfo.getUserName());
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values = getValuesByUserInfo(userInfo);
            values.remove("userCallNumber");
            int result = sqLiteDatabase.update(TABLE_USER, values, "userCallNumber=?", new String[]{userCallnumber});
            Log.i(TAG, "updateUser : " + userInfo.toString() + ", " + result);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Updates one row per map key under a single transaction, using the key rather than the
     * UserInfo's number. Keys with no stored row are skipped silently, and any exception rolls
     * back the whole batch.
     */
    public void updateUsers(HashMap<String, UserInfo> list) {
        CustomLog.d(TAG, "updateUsers");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            for (Object obj: list.keySet()) {
                UserInfo userInfo = list.get(obj.toString());
                ContentValues values = getValuesByUserInfo(userInfo);
                values.remove("userCallNumber");
                sqLiteDatabase.update(TABLE_USER, values, "userCallNumber=?", new String[]{obj.toString()});
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Rewrites the status, relation, alarm and timestamp of every row for the friend's number.
     * Unlike insertFriend, a null alarm is written as null here.
     */
    public void updateFriendUser(FriendItem friendItem) {
        CustomLog.d(TAG, "updateFriendUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        String callNumberStr = friendItem.getFriendUserCallNumber();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values = new ContentValues();
            values.put("friendStatusCode", friendItem.getFriendStatusCode());
            values.put("relationStatus", friendItem.getRelationStatus());
            values.put("alarm", friendItem.getAlarm());
            values.put("modDateGMT", friendItem.getModDateGMT());
            sqLiteDatabase.update(TABLE_FRIEND_USER, values, "userCallNumber=?", new String[]{callNumberStr});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Batch form of the single update, with all rows changed in one transaction so one failure
     * rolls back all of them.
     */
    public void updateFriendUser(List<FriendItem> friendItemList) {
        CustomLog.d(TAG, "updateFriendUser list");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            for (FriendItem friendItem: friendItemList) {
                String callNumberStr = friendItem.getFriendUserCallNumber();
                ContentValues values = new ContentValues();
                values.put("friendStatusCode", friendItem.getFriendStatusCode());
                values.put("relationStatus", friendItem.getRelationStatus());
                values.put("alarm", friendItem.getAlarm());
                values.put("modDateGMT", friendItem.getModDateGMT());
                sqLiteDatabase.update(TABLE_FRIEND_USER, values, "userCallNumber=?", new String[]{callNumberStr});
            }
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Changes only relationStatus, leaving the other friend columns as they are; no row is created
     * if the number is not present.
     */
    public void updateFriendRelation(String friendNumber, int relation) {
        CustomLog.d(TAG, "updateFriendUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values = new ContentValues();
            values.put("relationStatus", relation);
            sqLiteDatabase.update(TABLE_FRIEND_USER, values, "userCallNumber=?", new String[]{friendNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Sets the count on every row matching the sender/receiver pair; if none exists, nothing is
     * written, so insertUserLikeIt has to create the row first.
     */
    public void updateUserLikeCount(LikeItModel likeItModel) {
        CustomLog.d(TAG, "updateHistoryUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values = new ContentValues();
            values.put("likeItCount", likeItModel.getLikeItCount());

            sqLiteDatabase.updateWithOnConflict(TABLE_USER_LIKE_IT,values, "senderCallNumber = ? AND receiverCallNumber = ?", new String[]{likeItModel.getSender(), likeItModel.getReceiver()},SQLiteDatabase.CONFLICT_REPLACE);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Same thumbnail derivation as the two-argument insertProfileImg; a failure while creating the
     * thumbnail prints the exception and writes nothing.
     */
    public void updateUserProfileImg(String userCallNumber, byte[] profileImg) {
        try {
            updateUserProfileImg(userCallNumber, Utils.bitmapToByteArray(Utils.createThumbnail(profileImg)), profileImg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts as an insert-or-update for the image row. The insert path returns right away because
     * insertProfileImg already updates the need flags; the update path rewrites both blobs and
     * then applies the same flag rules below.
     */
    public void updateUserProfileImg(String userCallNumber, byte[] thumbImg, byte[] profileImg) {
        int isInserted = isInserted(TABLE_PROFILE_IMG, userCallNumber);
        CustomLog.d(TAG, "updateUserProfileImg : " + isInserted);
        if (isInserted == NO_DATA) {
            insertProfileImg(userCallNumber, thumbImg, profileImg);
            return;
        } else {
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            try {
                beginTransactionSafety(sqLiteDatabase);
                ContentValues values = new ContentValues();
                values.put("thumbImg", thumbImg);
                values.put("profileImg", profileImg);
                int result = sqLiteDatabase.update(TABLE_PROFILE_IMG, values, "userCallNumber=?", new String[]{userCallNumber});
                CustomLog.d(TAG, "updateUserProfileImg result : " + result);
                sqLiteDatabase.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                endTransactionSafety(sqLiteDatabase);
            }
        }

        // A null thumbnail leaves the flags alone; a thumbnail with a null or empty full image
        // marks only the full image as still needed, and a thumbnail with a full image clears both
        // flags. As in insertProfileImg, a TABLE_USER row must already exist for the number.
        if (thumbImg == null) {
            return;
        }

        if (profileImg == null || profileImg.length == 0) {
            UserInfo userInfo = getUser(userCallNumber);
            userInfo.setNeedThumbImg(false);
            userInfo.setNeedProfileImg(true);
            updateUser(userCallNumber, userInfo);
        } else {
            UserInfo userInfo = getUser(userCallNumber);
            userInfo.setNeedThumbImg(false);
            userInfo.setNeedProfileImg(false);
            updateUser(userCallNumber, userInfo);
        }
    }

    /**
     * Rewrites the last-chat row for this number but never creates one, so a user with no row
     * stays absent until insertLastChat runs.
     */
    public void updateLastChat(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "updateLastChat");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        beginTransactionSafety(sqLiteDatabase);
        ContentValues values = new ContentValues();
        values.put("userCallNumber", userCallNumber);
        values.put("isRecved", (chatContent.isRecved()) ? 1 : 0);
        values.put("message", chatContent.getMsg());
        values.put("type", chatContent.getType());
        values.put("time", chatContent.getTime());
        sqLiteDatabase.updateWithOnConflict(TABLE_LAST_CHAT_HISTORY, values, "userCallNumber=?", new String[]{userCallNumber}, SQLiteDatabase.CONFLICT_REPLACE);
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * itemId and type are written with the same values used to find the row, so in practice only
     * the title changes; rows that do not exist are not created.
     */
    public void updateFilterItemElement(FilterItemElement itemElement, String type) {
        CustomLog.d(TAG, "updateFilterItem");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        beginTransactionSafety(sqLiteDatabase);
        ContentValues values = new ContentValues();
        values.put("itemId", itemElement.getItemId());
        values.put("title", itemElement.getTitle());
        values.put("type", type);
        sqLiteDatabase.updateWithOnConflict(TABLE_FILTER_ITEM, values, "itemId = ? AND type = ?", new String[]{itemElement.getItemId(),type}, SQLiteDatabase.CONFLICT_REPLACE);
        sqLiteDatabase.setTransactionSuccessful();
        endTransactionSafety(sqLiteDatabase);
    }

    /**
     * Removes a user from the chat, call, friend, history, last-chat, user and image tables. Each
     * step commits in its own transaction, so a failure part-way leaves earlier deletions in
     * place. The like, be-cutout, sync and filter tables are not touched.
     */
    public void deleteAll(String userCallNumber) {
        deleteChatArchive(userCallNumber);
        deleteFriendUser(userCallNumber);
        deleteHistoryUser(userCallNumber);
        deleteLastChat(userCallNumber);
        deleteUser(userCallNumber);
        deleteUserProfileImg(userCallNumber);
    }

    /**
     * Deletes every user row with this number; deleting a number that is not stored is not an
     * error.
     */
    public void deleteUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_USER, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Deletes both the thumbnail and the full image, since they share one row.
     */
    public void deleteUserProfileImg(String userCallNumber) {
        CustomLog.d(TAG, "deleteUserProfileImg");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_PROFILE_IMG, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Deletes all match records for the user, whatever their matchingTime.
     */
    public void deleteHistoryUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteHistoryUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_HISTORY_USER, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Deletes only the match whose stored matchingTime equals the argument exactly, leaving the
     * user's other matches in place.
     */
    public void deleteHistoryUser(String userCallNumber, String matchingTime) {
        CustomLog.d(TAG, "deleteHistoryUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_HISTORY_USER, "userCallNumber=? and matchingTime=?", new String[]{userCallNumber, matchingTime});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Deletes the friend link only; the user's profile row and images remain.
     */
    public void deleteFriendUser(String userCallNumber) {
        CustomLog.d(TAG, "deleteFriendUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_FRIEND_USER, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Clears the whole match history for every user in one statement.
     */
    public void deleteAllHistoryUser() {
        CustomLog.d(TAG, "deleteAllHistoryUser");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_HISTORY_USER, null, null);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Removes the user's last-chat row, so the user drops out of getLastChatList.
     */
    public void deleteLastChat(String userCallNumber) {
        CustomLog.d(TAG, "deleteLastChat");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_LAST_CHAT_HISTORY, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Appends one message to the archive with no duplicate check and no stanzaId; isInsertedChat
     * can tell whether a message with the same time already exists for the user.
     */
    public void saveChatArchive(String userCallNumber, ChatContent chatContent) {
        CustomLog.d(TAG, "saveChatArchive");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            ContentValues values = new ContentValues();
            values.put("userCallNumber", userCallNumber);
            values.put("isRecved", (chatContent.isRecved()) ? 1 : 0);
            values.put("message", chatContent.getMsg());
            values.put("type", chatContent.getType());
            values.put("time", chatContent.getTime());
            sqLiteDatabase.insert(TABLE_CHAT_HISTORY, null, values);
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * page is used as a row offset, not a page number: count 20 with page 40 returns rows 41 to 60
     * of the merged log, newest first, and the list is then re-sorted by time ascending. UNION
     * drops exact duplicate rows across both tables. The result columns take their names from the
     * chat select, so call records are read as isRecved, message and type.
     */
    public ArrayList<ChatContent> loadChatArchiveLimited(int page, int count, String userNumber) {
        CustomLog.d(TAG, "loadAllChatArchive");
        SQLiteDatabase sqLiteDatabase = getReadableDatabase();
        // Chat messages and direct call records merged into one list, newest first
        String tableName = "SELECT userCallNumber, isRecved, message, type, time  FROM " +
                "(SELECT userCallNumber, isRecved, message, type, time FROM " + TABLE_CHAT_HISTORY +
                " UNION SELECT userCallNumber, isReciever, connectTime, command, time FROM " + TABLE_DIRECT_CALL_HISTORY + ")" +
                " WHERE userCallNumber=? ORDER BY time desc limit " + count +" OFFSET " + page;
        Cursor c = sqLiteDatabase.rawQuery(tableName, new String[]{userNumber});
        ArrayList<ChatContent> chatArchiveArray = new ArrayList<>();
        try {
            while (c.moveToNext()) {
                try {
                    int friendCallNumberIdx = c.getColumnIndex("userCallNumber");
                    int checkIdx = c.getColumnIndex("isRecved");
                    int messageIdx = c.getColumnIndex("message");
                    int typeIdx = c.getColumnIndex("type");
                    int timeIdx = c.getColumnIndex("time");
                    // The WHERE clause already filters on userNumber; this check also needs a
                    // non-null userNumber, because equals is called on it for each row.
                    if (userNumber.equals(c.getString(friendCallNumberIdx))) {
                        boolean isRecved;
                        String message;
                        int type;
                        String time;

                        isRecved = (c.getInt(checkIdx) == 1);
                        message = c.getString(messageIdx);
                        type = c.getInt(typeIdx);
                        time = c.getString(timeIdx);

                        ChatContent chatContent = new ChatContent();
                        chatContent.setRecved(isRecved);
                        chatContent.setMsg(message);
                        chatContent.setType(type);
                        chatContent.setTime(time);
                        chatArchiveArray.add(chatContent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } finally {
            c.close();
        }

        // Re-sorts the window into ascending time order with a locale-aware Collator on the raw
        // time strings; a new Collator is fetched for each comparison.
        Collections.sort(chatArchiveArray, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                ChatContent x = (ChatContent) o1;
                ChatContent y = (ChatContent) o2;
                return Collator.getInstance().compare(x.getTime(), y.getTime());
            }
        });
        return chatArchiveArray;
    }

    /**
     * Clears both logs that loadChatArchiveLimited merges, in one transaction so neither is
     * emptied without the other.
     */
    public void deleteChatArchive(String userCallNumber) {
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_CHAT_HISTORY, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.delete(TABLE_DIRECT_CALL_HISTORY, "userCallNumber=?", new String[]{userCallNumber});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Deletes chat messages by exact time string, so every message of that user stored with the
     * same time goes with it.
     */
    public void deleteChatItem(String userCallNumber, String time){
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_CHAT_HISTORY, "userCallNumber=? AND time=?", new String[]{userCallNumber, time});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Same as deleteChatItem but for call records; a call and a message with the same time can
     * each be deleted without affecting the other.
     */
    public void deleteDirectCallItem(String userCallNumber, String time){
        CustomLog.d(TAG, "deleteChatArchive");
        SQLiteDatabase sqLiteDatabase = getWritableDatabase();
        try {
            beginTransactionSafety(sqLiteDatabase);
            sqLiteDatabase.delete(TABLE_DIRECT_CALL_HISTORY, "userCallNumber=? AND time=?", new String[]{userCallNumber, time});
            sqLiteDatabase.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            endTransactionSafety(sqLiteDatabase);
        }
    }

    /**
     * Maps a UserInfo onto TABLE_USER column names, which must match onCreate exactly; updateUser
     * and updateUsers remove the userCallNumber entry before updating.
     */
    private ContentValues getValuesByUserInfo(UserInfo userInfo) {
        ContentValues values = new ContentValues();
        values.put("userCallNumber", userInfo.getUserCallNumber());
        values.put("userName", userInfo.getUserName());
        values.put("birthYear", userInfo.getBirthYear());
        values.put("genderCode", userInfo.getGenderCode());
        values.put("countryCode", userInfo.getCountryCode());
        values.put("languageCode", userInfo.getLanguageCode());
        values.put("likeItCount", userInfo.getLikeItCount());
        values.put("timezone", userInfo.getTimezone());
        values.put("appType", userInfo.getAppType());
        values.put("userStatus", userInfo.getUserStatus());
        values.put("userStatusModDateGMT", userInfo.getUserStatusModDateGMT());
        values.put("accountPauseStopDateGMT", userInfo.getAccountPauseStopDateGMT());
        values.put("modDateGMT", userInfo.getModDateGMT());
        values.put("needThumbImg", userInfo.getNeedThumbImg());
        values.put("needProfileImg", userInfo.getNeedProfileImg());
        return values;
    }

    // Columns missing from the cursor become "" (or false for the flags)
    private UserInfo getUserInfoByCursor(Cursor c) {
        // Columns are found by name, so this parses any select that aliases its columns to the
        // TABLE_USER names, whether from the user table alone or from a join; every parsed user is
        // logged.
        UserInfo userInfo = new UserInfo();
        int userCallnumberIdx = c.getColumnIndex("userCallNumber");
        int userNameIdx = c.getColumnIndex("userName");
        int userBirthYearIdx = c.getColumnIndex("birthYear");
        int userGenderCodeIdx = c.getColumnIndex("genderCode");
        int userCountryCodeIdx = c.getColumnIndex("countryCode");
        int userLanguageCodeIdx = c.getColumnIndex("languageCode");
        int userTimezoneIdx = c.getColumnIndex("timezone");
        int userAppTypeIdx = c.getColumnIndex("appType");
        int userStatusIdx = c.getColumnIndex("userStatus");
        int userStatusModDateGMTIdx = c.getColumnIndex("userStatusModDateGMT");
        int userAccountStopDateGMTIdx = c.getColumnIndex("accountPauseStopDateGMT");
        int userModDateGMTIdx = c.getColumnIndex("modDateGMT");
        int userLikeItCountIdx = c.getColumnIndex("likeItCount");
        int userNeedThumbImgIdx = c.getColumnIndex("needThumbImg");
        int userNeedProfileImgIdx = c.getColumnIndex("needProfileImg");

        userInfo.setUserCallNumber((userCallnumberIdx == -1) ? "" : c.getString(c.getColumnIndex("userCallNumber")));
        userInfo.setUserName((userNameIdx == -1) ? "" : c.getString(c.getColumnIndex("userName")));
        userInfo.setBirthYear((userBirthYearIdx == -1) ? "" : c.getString(c.getColumnIndex("birthYear")));
        userInfo.setGenderCode((userGenderCodeIdx == -1) ? "" : c.getString(c.getColumnIndex("genderCode")));
        userInfo.setCountryCode((userCountryCodeIdx == -1) ? "" : c.getString(c.getColumnIndex("countryCode")));
        userInfo.setLanguageCode((userLanguageCodeIdx == -1) ? "" : c.getString(c.getColumnIndex("languageCode")));
        userInfo.setTimezone((userTimezoneIdx == -1) ? "" : c.getString(c.getColumnIndex("timezone")));
        userInfo.setAppType((userAppTypeIdx == -1) ? "" : c.getString(c.getColumnIndex("appType")));
        userInfo.setUserStatus((userStatusIdx == -1) ? "" : c.getString(c.getColumnIndex("userStatus")));
        userInfo.setUserStatusModDateGMT((userStatusModDateGMTIdx == -1) ? "" : c.getString(c.getColumnIndex("userStatusModDateGMT")));
        userInfo.setAccountPauseStopDateGMT((userAccountStopDateGMTIdx == -1) ? "" : c.getString(c.getColumnIndex("accountPauseStopDateGMT")));
        userInfo.setModDateGMT((userModDateGMTIdx == -1) ? "" : c.getString(c.getColumnIndex("modDateGMT")));
        userInfo.setLikeItCount((userLikeItCountIdx == -1) ? "" : c.getString(c.getColumnIndex("likeItCount")));
        userInfo.setNeedThumbImg((userNeedThumbImgIdx != -1) && (c.getInt(c.getColumnIndex("needThumbImg")) == 1));
        userInfo.setNeedProfileImg((userNeedProfileImgIdx != -1) && (c.getInt(c.getColumnIndex("needProfileImg")) == 1));
        CustomLog.d(TAG, userInfo.toString());
        return userInfo;
    }

    /**
     * Begins an IMMEDIATE-mode transaction instead of an exclusive one. If beginning fails, the
     * error is printed and the caller continues without a transaction, so its later
     * setTransactionSuccessful and endTransaction calls fail, and the caller's catch blocks or
     * endTransactionSafety handle that.
     */
    private void beginTransactionSafety(SQLiteDatabase database) {
        if (database != null) {
            try {
                database.beginTransactionNonExclusive();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Commits when setTransactionSuccessful was called since the matching begin, otherwise rolls
     * back. A closed database is skipped, and an IllegalStateException, which is raised when no
     * transaction is open, is printed rather than thrown.
     */
    private void endTransactionSafety(SQLiteDatabase database) {
        if (database != null && database.isOpen()) {
            try {
                database.endTransaction();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * isInserted and its variants return DATA_INSERTED or NO_DATA, and getFriendRelation uses
     * NO_DATA as its "no row" result; callers compare against these constants, not against literal
     * numbers.
     */
    public static final int DATA_CHANGED = 2;
    public static final int DATA_NO_CHANGED = 0;
    public static final int DATA_INSERTED = 25535;
    public static final int NO_DATA = -25535;

}
