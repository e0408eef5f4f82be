/*
 * Caches response strings keyed by their exact request string in an SQLite table, reached through
 * a shared helper that init creates. addProtocolCache replaces any row for the request, stamps it
 * with the current time in seconds, and trims the table back toward 500 rows.
 * getProtocolResponseMsg returns the stored response only while it is younger than the caller's
 * duration. Both methods lock on the helper and open and close the database on every call, and
 * both do nothing or return null until init has run.
 */
package com.cynonex.EvSDK.EvSDKNetImpl.Common.DataCache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cynonex.EvSDK.EvSDKNetImpl.Utils.NetLogUtil;
import com.cynonex.EvUtils.Logger;

/*
 *=============================================================================
 功能：<br/>
    1.对开放接口的请求进行数据缓存。<br/>
*=============================================================================
 */
public class DataCache {
    /**
     * Set by either init overload; it is also the monitor that both cache methods lock on.
     */
    private static DataCacheDbHelper mDataCacheDbHelper;
    private static boolean DEBUG = false;
    private static String TAG = "DataCache";
    
    /**
     * 通过请求协议查找缓存相应协议
     * @param requestMsg
     * @param cacheDuration -- 缓存的有效时间，单位：秒
     * @return
     */
    public static CacheResponse getProtocolResponseMsg(String requestMsg, long cacheDuration) {
        // A non-positive duration means caching is off for this request, so the database is not
        // touched.
        if(cacheDuration <= 0)
        {
            return null;
        }
        
        CacheResponse cacheResponse = null;
        
        // All database access is serialized on the helper instance. Calling init again swaps the
        // lock object; before init there is no cache.
        if(mDataCacheDbHelper == null)
            return null;
        synchronized (mDataCacheDbHelper) {
            if(requestMsg == null)
                return null;
            
            SQLiteDatabase database = null;
            Cursor cursor = null;
            
            try {
                database = mDataCacheDbHelper.getReadableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            
            // Matches on the full request string. Only the first matching row is read below, with
            // column 0 as the response and column 1 as the stored time in seconds.
            cursor = database.query("protocol_data_cache_table", new String[] {
                    "response_msg", "update_time"
            }, "request_msg=?", new String[] {
                requestMsg
            }, null, null, null);
            
            if(cursor == null) {
                database.close();
                return null;
            }
            
            if(cursor.moveToFirst()) {
                long updateTime = cursor.getLong(1);
                // Both sides are in seconds, and the entry must be strictly younger than the
                // duration. For an entry stored at 1000 with a duration of 60, a lookup at 1059
                // hits (60 > 59) and one at 1060 misses (60 > 60 fails).
                if(cacheDuration > (System.currentTimeMillis() / 1000 - updateTime)) {
                    // 在缓存的有效间隔范围内
                    cacheResponse = new CacheResponse();
                    cacheResponse.response = cursor.getString(0);
                    cacheResponse.updateTime = updateTime;
                }
                if(DEBUG) {
                    Logger.p(TAG, "[updateTime, cacheDuration, currentTime] = " + updateTime + ", " + cacheDuration + ", " + System.currentTimeMillis() / 1000);
                }
            }
            if(NetLogUtil.isHttpLogoutEnable())
            {
                if(cacheResponse == null)
                {
                    // 没有命中缓存
                    Logger.p(TAG, "没有命中缓存, requestMsg = " + requestMsg);
                    
                }
                else {
                    Logger.p(TAG, "命中缓存, requestMsg = " + requestMsg);
                }
            }
            
            // The connection is closed after every lookup, so each call reopens the database
            // through the helper.
            cursor.close();
            database.close();
        }
        
        return cacheResponse;
    }
    
    /**
     * 添加协议缓存，如果请求数据已经存在，刷新数据
     */
    public static void addProtocolCache(String requesetMsg, String responseMsg) {
        if(mDataCacheDbHelper == null)
            return;
        synchronized (mDataCacheDbHelper) {
            if(requesetMsg == null || responseMsg == null)
                return;
            
            SQLiteDatabase database = null;
            Cursor cursor = null;
            
            try {
                database = mDataCacheDbHelper.getWritableDatabase();
                
                // Deleting before inserting keeps a single row per request string, so a refreshed
                // entry gets a new row and a new timestamp instead of a second copy.
                database.delete("protocol_data_cache_table", "request_msg=?", new String[]{
                 requesetMsg   
                });
                
                // 更新或者插入当前缓存记录
                ContentValues values = new ContentValues();
                values.put("request_msg", requesetMsg);
                values.put("response_msg", responseMsg);
                values.put("update_time", System.currentTimeMillis() / 1000);
                database.insert("protocol_data_cache_table", null, values);
                
                if(NetLogUtil.isHttpLogoutEnable()) {
                    Logger.p(TAG, "更新数据缓存： requesetMsg = " + requesetMsg + ", responseMsg = " + responseMsg);
                }
                
                // 检查缓存数是否超过缓存最大值
                cursor = database.query("protocol_data_cache_table", new String[] {
                       "_id" 
                }, null, null, null, null, "_id", String.valueOf(501));
                
                // The query above fetches at most 501 ids in ascending order. A count of 500 or
                // less means the table is within its limit and nothing is removed.
                if(cursor != null) {
                    if(cursor.getCount() <= 500) {
                        cursor.close();
                        database.close();
                        return;
                    }
                    
                    // 如果缓存进入最大值，删除最少使用的缓存
                    if(cursor.moveToFirst()) {
                        // Only the one row with the smallest _id is removed per insert, so a table
                        // of 501 rows drops back to 500. The log line reports the count read
                        // before this deletion.
                        database.delete("protocol_data_cache_table", "_id=" + cursor.getString(0), null);
                        if(NetLogUtil.isHttpLogoutEnable()) {
                            Logger.p(TAG, "缓存数:" + cursor.getCount() +", 超过最大缓存数（500), 删除最少使用的缓存");
                        }
                    }
                }
                else
                {
                    database.close();
                    return;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // Covers the paths that fall through to here, including a caught SQLException. The
                // early returns above have already closed both handles.
                if(cursor != null && !cursor.isClosed())
                    cursor.close();
                if(database != null && database.isOpen())
                    database.close();
            }
        }
    }
    
    /**
     * 初始化
     * @param context
     */
    public static void init(Context context) {
        // Replaces the helper, so later calls use the default database. The two-argument form
        // below takes an explicit database path.
        mDataCacheDbHelper = new DataCacheDbHelper(context);
    }

    /**
     * 初始化
     * @param context
     * @param DatabasePath 数据库路径
     */
    public static void init(Context context, String DatabasePath) {
        mDataCacheDbHelper = new DataCacheDbHelper(context, DatabasePath);
    }
}
