/*
 * Keeps analytics user-property records and event records in a local SQLite database and turns
 * them into one encoded payload for upload. saveRecord inserts JSON rows stamped with server time,
 * up to a configured total row count. queryRecords reads rows above a saved last id, adjusts
 * fields in each record, then deletes the rows it read and moves the last id forward.
 * getUserRecords merges user rows per app id and data type, and getEncodedData wraps merged users
 * and events into one encoded string. The last ids live in static fields and in PrefsStore, so the
 * read position survives restarts.
 */
package l.c.a.b.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import sdk.analytics.AppConfig;
import sdk.analytics.SharedConfig;
import sdk.analytics.util.Encoder;
import sdk.analytics.util.PrefsStore;
import sdk.analytics.util.ServerTimeManager;
import sdk.analytics.util.StringUtil;
import sdk.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local SQLite storage for user property records and event records.
 */
public class EventDataStore {

    /**
     * Process-wide instance created lazily by the synchronized getInstance; the package-private
     * constructor also allows other instances, which share the static last ids.
     */
    private static EventDataStore instance;
    private DbHelper helper;
    private Object lock = new Object();
    /**
     * Highest __id already read from the event table, or empty or null when none, so the next
     * query starts from the first row.
     */
    private static volatile String lastEventId = null;
    private static volatile String lastUserId = null;
    
    /**
     * Each static last id is loaded from PrefsStore only while it is still null, so a second
     * instance keeps the value already in memory.
     */
    EventDataStore(final Context context) {
        helper = new DbHelper(context, "easpro_data_five");
        if(lastEventId == null){
            lastEventId = PrefsStore.getInstance().getString("yifan_even_lastId");
        }
        if(lastUserId == null) {
            lastUserId = PrefsStore.getInstance().getString("yifan_user_lastId");
        }
    }

    /**
     * 判断当前表的大小是否小于指定长度
     *
     * @return 存储更多返回true
     */
    private boolean canStoreMore() {
        // Gives false once event plus user rows reach the helper's maxRecords, and saveRecord then
        // drops the new record.
        return helper.isBelowLimit();
    }

    public static synchronized EventDataStore getInstance(final Context context) {
        if (instance == null) {
            instance = new EventDataStore(context);
        }

        return instance;
    }

    /**
     * Both tables are pruned by creattime, which saveRecord fills from ServerTimeManager time, so
     * timeEpoch must be in the same units.
     */
    public void deleteOlderThan(final long timeEpoch) {
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            database.delete("event", "creattime <= " + timeEpoch, null);
            database.delete("user", "creattime <= " + timeEpoch, null);
        } catch (SQLiteException ex) {
            Logger.error("Could not clean timed-out records. Re-initializing database." + ex.getMessage());
            // Any SQLite error while pruning removes the whole database file. It is created again
            // on the next open, where ids start over, so the saved last ids are cleared too.
            helper.deleteDatabase();
            lastEventId = lastUserId = "";
            PrefsStore.getInstance().putString("yifan_even_lastId", "");
            PrefsStore.getInstance().putString("yifan_user_lastId", "");
        }
    }

    public void deleteDatabaseFile(Context context) {
        // Removes the file named easpro_data from the app database folder if it exists, without
        // touching the helper's open connection.
        File file = context.getDatabasePath("easpro_data");
        if (file.exists()) {
            file.delete();
        }
    }

    //通过tableName取表中的数据
    public JSONArray queryRecords(final String tableName, int limit) {
        // Reads the rows that come after the saved last id for tableName, in ascending __id order,
        // then deletes them and saves the new last id, so each row is returned at most once.
        JSONArray records = new JSONArray();
        String limitStr = "";
        // A limit of -1 drops the LIMIT clause and reads every remaining row; a limit of 50
        // appends " LIMIT 50".
        if(limit == -1){
            limitStr = "";
        }else {
            limitStr = " LIMIT " + limit;
        }
        // Only this method locks on it, which keeps two reads from returning the same rows or
        // racing on the last id.
        synchronized (lock) {
            Cursor cursor = null;
            String maxId = null;
            try {
                SQLiteDatabase db = this.helper.getReadableDatabase();
                String sql = "";
                // AUTOINCREMENT never reuses an id, so a saved last id stays a valid lower bound
                // after its rows are deleted (deleteOlderThan clears it with the file).
                if(StringUtil.isNotEmpty(lastEventId) && tableName.equals("event")){
                    //取出大于上次查询id的数据
                    String lastIdWhere  = " WHERE __id > " + lastEventId;
                    sql = "SELECT * FROM " + tableName + lastIdWhere + " ORDER BY __id ASC " + limitStr;
                }else if(StringUtil.isNotEmpty(lastUserId) && tableName.equals("user")) {
                    //取出大于上次查询id的数据
                    String lastIdWhere  = " WHERE __id > " + lastUserId;
                    sql = "SELECT * FROM " + tableName + lastIdWhere + " ORDER BY __id ASC " + limitStr;
                }else {
                    // Used when no last id is saved for the table, or when tableName is neither
                    // event nor user.
                    sql = "SELECT * FROM " + tableName + " ORDER BY __id ASC " + limitStr;
                }
                cursor = db.rawQuery(sql, null);
                if (cursor != null) {
                    while (cursor.moveToNext()){
                        // Rows come in ascending __id, so the id of the last row is the largest id
                        // read and becomes the delete bound and the next last id.
                        if(cursor.isLast()){
                            maxId = cursor.getString(cursor.getColumnIndex("__id"));
                        }
                        Logger.debug(tableName + " 的ID:" + cursor.getString(cursor.getColumnIndex("__id")));
                        JSONObject json = null;
                        try {
                            // A row whose __data fails to parse leaves json null and is not
                            // returned, but its id is still at or below maxId, so it is deleted
                            // with the rest.
                            json = new JSONObject(cursor.getString(cursor.getColumnIndex("__data")));
                            //如果取不到fid，或json中的fid是null，则使用配置文件中的fid
                            String jsonFid = json.optString("__fid");
                            // A missing fid or the literal text null is replaced with the fid
                            // configured for the record's own __appid.
                            if(StringUtil.isEmpty(jsonFid) || jsonFid.equals("null")){
                                json.put("__fid", AppConfig.forAppId(json.optString("__appid")).fid);

                                Logger.debug("{TEST}-FID-当前fid为空-设置fid到数据里："+json.toString());
                            }
                            //用户数据加入地域信息修改
                            try {
                               // A user record without props makes propJson null and throws here;
                               // the inner catch logs it and the record is returned as it was.
                               if("user".equals(tableName)){
                                   JSONObject propJson = json.optJSONObject("props");
                                   if(propJson.has("__reg")) {
                                       String region = propJson.getString("__reg");
                                       if(StringUtil.isEmpty(region)||region.equals("null")) {
                                           // Fills an empty region with the shared geo region, or
                                           // with JSON null when no region is known.
                                           propJson.put("__reg", StringUtil.isNotEmpty(SharedConfig.getInstance().geoRegion) ? SharedConfig.getInstance().geoRegion : JSONObject.NULL);
                                           json.put("props", propJson);
                                       }
                                   } else {
                                       Logger.debug("this is user not has geo");
                                   }
                               }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Logger.debug("chanager geo is exection:" + e.getLocalizedMessage());
                            }

                            //数据状态为1且已同步服务器时间时，校正事件时间
                            if(1 == json.optInt("__data_status") && ServerTimeManager.getInstance().synced){
                                // This correction runs only for records stored with __data_status
                                // 1 once server time is synced; otherwise the stored times are
                                // kept.
                                long elapsedRealTime = json.optLong("elapsed_real_time");//取出缓存时的计时器毫秒
                                long currentElapsedTime = SystemClock.elapsedRealtime();
                                // Example: stored at elapsed 5000 ms, now 8000 ms, server time
                                // 1,000,000 ms, so 3000 ms have passed and the event time becomes
                                // 997,000 ms, or 997 seconds.
                                if(elapsedRealTime > 0 && elapsedRealTime < currentElapsedTime){
                                    //缓存至今经过的时间
                                    long elapsedSinceStored = SystemClock.elapsedRealtime() - elapsedRealTime;
                                    //得出事件创建时间
                                    long createTime = ServerTimeManager.getInstance().getServerTime() - elapsedSinceStored;
                                    // __event_time holds seconds and __event_ms milliseconds of
                                    // the same moment.
                                    json.put("__event_time", createTime/1000);
                                    json.put("__event_ms", createTime);
                                    //state 3 代表数据等到精准时间后上报
                                    json.put("__data_status", 3);
                                }



                                //增加跟新激活时间的机制
                                if(json.has("__first_start_time") && json.optLong("__first_start_time") <= 0){
                                    // A zero or negative first start time is replaced with the
                                    // app's configured value; a record with no such field is left
                                    // without it.
                                    AppConfig config = AppConfig.forAppId(json.optString("__appid"));
                                    json.put("__first_start_time",config.firstStartTime);
                                }

                                //事件表数据更新活跃天数
                                if("event".equals(tableName)){
                                    // Every event read under this branch gets the app's current
                                    // active-day count, replacing what was stored.
                                    AppConfig config = AppConfig.forAppId(json.optString("__appid"));
                                    json.put("__activite_days",config.activeDays);
                                    Logger.error("TESTACTIV--当前修改了活跃天数" + config.activeDays);
                                }
                            }

                            //上报时删除缓存时添加的时间计时器记录
                            json.remove("elapsed_real_time");

                        } catch (Exception e) {
                            e.printStackTrace();
                            Logger.error("parse json error:" + e.getMessage());
                        }

                        // Parse failures are skipped, so the array can be shorter than the number
                        // of rows read.
                        if (json != null) {
                            records.put(json);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("getData Exception error:" + e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
                // maxId stays null when no row was read, so nothing is deleted and the last id
                // does not change.
                if(null != maxId){
                    try {
                        this.helper.getWritableDatabase().delete(tableName, "__id <= " + maxId, null);
                    } catch (SQLiteException sqle) {
                        Logger.error("cleanData error:" + sqle.getMessage());
                    } catch (Exception ex) {
                        Logger.error("cleanData error:" + ex.getMessage());
                    } finally {
                        // The saved last id moves to maxId whether or not the delete succeeded, so
                        // the next query starts after these rows either way.
                        if(tableName.equals("event")){
                            Logger.debug("Even事件 最后一条数据的编号："+maxId);
                            lastEventId = maxId;
                            PrefsStore.getInstance().putString("yifan_even_lastId", maxId);
                        }
                        if(tableName.equals("user")) {
                            Logger.debug("USER事件 最后一条数据的编号："+maxId);
                            lastUserId = maxId;
                            PrefsStore.getInstance().putString("yifan_user_lastId", maxId);
                        }
                    }
                }
            }
        }
        return records;
    }

    /**
     * 统计当前event表的数据
     * @return 返回当前表中的数据条数
     */
    public int countEvents() {
        // Returns -1 on any failure, unlike the helper's counters, which return 0.
        Cursor cursor = null;
        try {
            SQLiteDatabase writableDatabase = helper.getWritableDatabase();
            String sql = "SELECT COUNT(*) FROM event";
            cursor = writableDatabase.rawQuery(sql, null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } catch (Exception e) {
            Logger.error("getEventCount error:" + e.getMessage());
            return -1;
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    public String getEncodedData() {
        // User rows are read in full, while events are capped at SharedConfig.queryLimit; both
        // reads delete what they return.
        final JSONArray userArray = getUserRecords();
        final JSONArray eventArray = queryRecords("event", SharedConfig.queryLimit);
        JSONObject mainObj = new JSONObject();
        // Returns null only when both arrays are empty, so callers can skip an upload.
        if ((userArray == null || userArray.length() == 0) && (eventArray == null || eventArray.length() == 0)) {
            return null;
        }
        try {
            // 包装数据并输出
            mainObj.putOpt("u", userArray);
            mainObj.putOpt("e", eventArray);
        } catch (JSONException e) {
            Logger.error("put error:" + e.getMessage());
        }
        final String data = mainObj.toString();
        Logger.debug("get data:" + data);
        try {
            // If encoding throws IOException, the plain JSON text is returned instead.
            return Encoder.encode(data);
        } catch (IOException e) {
            Logger.error("encode error:" + e.getMessage());
            return data;
        }
    }

    /**
     * BigDecimal keeps the sum exact, for example "0.1" plus "0.2" gives "0.3"; a non-numeric
     * input throws NumberFormatException, which mergeProps catches.
     */
    private String addNumericStrings(String num1,String num2) {
        BigDecimal bg1=new BigDecimal(num1);
        BigDecimal bg2=new BigDecimal(num2);
        return String.valueOf(bg1.add(bg2));
    }

    private boolean isNumeric(String str){
        // Accepts only plain decimals such as -12 or 3.50; "1e3" parses, but BigDecimal prints it
        // as 1E+3, which fails the pattern.
        Pattern pattern = Pattern.compile("-?[0-9]+(\\.[0-9]+)?");
        try {
            str = new BigDecimal(str).toString();
        } catch (Exception e) {
            return false;
        }
        if(!pattern.matcher(str).matches()){
            return false;
        }
        return true;
    }

    /**
     * Combines the props of two user records of the same data type and returns the newer record
     * carrying the merged props; the older record's props object is changed in place. For any
     * other data type no keys are added, so the newer record ends up holding only the older props.
     */
    private JSONObject mergeProps(String dataType, JSONObject olderRecord, JSONObject newerRecord) {
        JSONObject olderProps = olderRecord.optJSONObject("props");
        JSONObject newerProps = newerRecord.optJSONObject("props");
        if(olderProps == null) {
            olderProps = new JSONObject();
        }
        if(newerProps == null) {
            newerProps = new JSONObject();
        }
        Iterator<String> newerKeys = newerProps.keys();
        //获取上传格式数据
        while (newerKeys.hasNext()) {
            String key = newerKeys.next();
            //1、user_setonce不覆盖
            //2、user_set覆盖
            //3、user_add数值类型进行累加，非数值不操作
            try {
                Object value =  newerProps.opt(key);
                // Example: older {a:1}, newer {a:2, b:3} gives {a:1, b:3}, since the first value
                // set is kept.
                if("user_setonce".equals(dataType) && !olderProps.has(key)) {
                    olderProps.put(key, value);
                } else if("user_set".equals(dataType)){
                    olderProps.put(key, value);
                } else if("user_add".equals(dataType) && isNumeric(value.toString())){
                    if(olderProps.has(key)){
                        // Example: stored "3" plus new "4" gives "7"; "1.5" plus "2" gives "3.5".
                        // The sum is stored as a string; a stored value that is no number stays.
                        olderProps.put(key, addNumericStrings(toAsciiDigits(String.valueOf(olderProps.get(key))),toAsciiDigits(value.toString())));
                    } else if(!isNumeric(value.toString())){
                        olderProps.put(key, value);
                    } else {
                        // A new numeric key is stored with Arabic-Indic digits turned into ASCII,
                        // as a string.
                        olderProps.put(key,toAsciiDigits(value.toString()));
                    }
                }
            } catch (JSONException | NumberFormatException e) {
            }
        }
        try {
            // The newer record takes the merged props, so its other fields, such as times and ids,
            // win over the older record's.
            newerRecord.put("props",olderProps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return newerRecord;
    }

    //将阿拉伯-印度数字(U+0660~U+0669)转换为ASCII数字
    private String toAsciiDigits(String str) {
        // Example: the string of U+0661 and U+0662 becomes "12"; any other character is copied
        // unchanged.
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            int ch = str.charAt(i);
            if (ch > 1631 && ch < 1642) {
                ch -= 1632;
                buffer.append(ch);
            } else {
                buffer.append((char) ch);
            }
        }
        return buffer.toString();
    }

    /**
     * 按appid和数据类型合并user表中的数据
     *
     * @return 合并后的用户数据
     */
    public JSONArray getUserRecords() {
        // Reads all remaining user rows at once, which also deletes them, and folds them into one
        // record per app id and data type.
        JSONArray userArray = queryRecords("user", -1);
        Map<String,JSONObject> recordsByKey = new HashMap<String,JSONObject>();
        //进行合并录入
        for (int i = 0; i < userArray.length(); i++) {
            JSONObject record = userArray.optJSONObject(i);
            String appId = record.optString("__appid");
            String dataType = record.optString("__data_type");
            // Keys join app id and data type with no separator, and rows merge in ascending __id,
            // so later rows count as newer.
            String key = appId + dataType;
            if(recordsByKey.containsKey(key)){
                record = mergeProps(dataType, recordsByKey.get(key), record);
                recordsByKey.put(key,record);
            } else {
                recordsByKey.put(key, record);
            }
        }
        // The HashMap sets the order of the output, not the order of the rows.
        return new JSONArray(recordsByKey.values());
    }

    public boolean hasDatabaseFile(Context context) {
        // Checks for easpro_data, not the file the helper opens.
        return context.getDatabasePath("easpro_data").exists();
    }

    public String getJsonById(int id) {
        // The id is passed as a bound argument; with no matching row, null is returned.
        SQLiteDatabase db = helper.getWritableDatabase();
        Cursor cursor = db.rawQuery("select json from data where id = ?", new String[]{"" + id});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex("json"));
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public void saveRecord(String tableName, JSONObject data) {
        // When the limit is reached the record is dropped and nothing is inserted.
        if (!canStoreMore()) {
            Logger.debug("The data has reached the limit, oldest data will be deleted");
            return;
        }
        try {
            SQLiteDatabase database = helper.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("__data", data.toString());
            // creattime is the server time at insert, which deleteOlderThan later compares
            // against.
            values.put("creattime", Long.valueOf(ServerTimeManager.getInstance().getServerTime()));
            database.insert(tableName, null, values);
            Logger.debug("save data:" + tableName + ":" + data);
        } catch (Exception e) {
            Logger.error("saveData error:" + e.getMessage());
        }
    }

    public void updateJsonById(int id, String json) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Updates the single json column of the data table's row; an id with no row changes
        // nothing.
        db.execSQL("update data set json=? where id=?", new String[]{json, "" + id});
    }

    /**
     * Opens the database file whose name the constructor is given, at schema version 2, and counts
     * rows against maxRecords.
     */
    private static class DbHelper extends SQLiteOpenHelper {
        /**
         * 数据库文件
         */
        private final File databaseFile;
        private final int maxRecords;

        /**
         * Create a helper object to create, open, and/or manage a database. The
         * database is not actually created or opened until one of getWritableDatabase() or getReadableDatabase() is called.
         *
         * @param context The context to use to open or create the database.
         * @param name    The name of the database file.
         */
        public DbHelper(Context context, String name) {
            // Version 2 makes onUpgrade run once for databases created at version 1, which adds
            // the data table.
            super(context, name, null, 2);
            this.databaseFile = context.getDatabasePath(name);
            int max = SharedConfig.maxRecordsConfig;
            // A configured limit of 0 means unset and falls back to the default.
            this.maxRecords = (max == 0) ? SharedConfig.defaultMaxRecords : max;
        }

        /**
         * 判断event表和user表的数据总数是否小于设定的最大值，
         *
         * @return 如果数据库文件不存在或未达到设定的最大值则返回true，否则返回false。
         */
        boolean isBelowLimit() {
            // A missing file counts as below the limit without opening anything; otherwise the two
            // counters open, and if needed create, the database.
            return !databaseFile.exists() || countEvents()+countUsers() < maxRecords ;
        }

        int countEvents() {
            Cursor cursor = null;
            int count = 0;
            try {
                String sql = "SELECT count(*) FROM event";
                cursor = getReadableDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    // Returns 0 when the query fails, which lets saving go on.
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        int countUsers() {
            Cursor cursor = null;
            int count = 0;
            try {
                String sql = "SELECT count(*) FROM user";
                cursor = getReadableDatabase().rawQuery(sql, null);
                if (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex("count(*)"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return count;
        }

        void deleteDatabase() {
            // Closing before deleting keeps an open connection from writing to the removed file;
            // the next get call creates a new empty database through onCreate.
            close();
            databaseFile.delete();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // AUTOINCREMENT keeps ids from being reused, which the last-id lower bound in
            // queryRecords needs.
            db.execSQL("CREATE TABLE user (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");
            db.execSQL("CREATE TABLE event (__id INTEGER PRIMARY KEY AUTOINCREMENT,creattime INTEGER NOT NULL, __data TEXT NOT NULL DEFAULT '')");

            /****************************************************************************************
             * 创建data表和 把表中的第一条数据设置为空json “”
             */
            db.execSQL("create table data(id integer primary key,json text)");
            // Seeds row 1 with an empty string so getJsonById and updateJsonById have a row to
            // read and update.
            db.execSQL("insert into data values(?,?)", new String[]{"1", ""});
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            /************************************************************************
             * 升级到版本2时创建data表，并插入第一条数据
             * id json
             */
            if (newVersion == 2) {
                // create tables
                Logger.debug("DBCachUtil onCreate 开始创建data表格 插入一条数据");
                // Runs only on upgrade to version 2; onCreate already makes this table for new
                // installs.
                db.execSQL("create table data(id integer primary key,json text)");
                db.execSQL("insert into data values(?,?)", new String[]{"1", ""});

            }
        }
    }

}
