/*
 * Keeps the emoticon packages installed under the cache folder in step with the server list,
 * storing package records, tab image URLs and per-customer new and update flags in Emoticon.db.
 * requestData sends the installed ids and versions; requestCallback compares the reply with stored
 * versions, rebuilds tabDataList and the tab and state tables, fetches tab images and notifies the
 * tab listener. downloadPackage fetches a zip that DownloadTask unzips, flattens and records from
 * its config.json, reporting progress per folder. Construction migrates any legacy per-customer
 * database and installs the bundled default package once. Every Emoticon.db access synchronizes on
 * LOCK_NAME.
 */
package com.cynonex.Common.emoticon;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowEntry;
import com.cynonex.Common.Operation.MagicBrowOperation.MagicBrowOperation;
import com.cynonex.Common.innererror.InnerErrorReporter;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.Common.utils.EvAppState;
import com.cynonex.Common.utils.FileUtils;
import com.cynonex.Common.utils.PathUtils;
import com.cynonex.Common.utils.StringUtils;
import com.cynonex.EvSDK.EvSDKNetImpl.Common.innererror.InnerErrorCode;
import com.cynonex.EvSDK.EvSDKNetImpl.Utils.EvXZip;
import com.cynonex.EvSDK.common.Load.Core.BaseLoadResult;
import com.cynonex.EvSDK.common.Load.Core.Download.BaseDownloadParam;
import com.cynonex.EvSDK.common.Load.Core.IOnLoadListener;
import com.cynonex.EvSDK.common.Load.Core.LoadStatus;
import com.cynonex.EvSDK.common.Load.HttpDownload.HttpDownloadManager;
import com.cynonex.EvSDK.common.os.AsyncTaskCompat;
import com.cynonex.EvUtils.ContextHolder;
import com.cynonex.EvUtils.EvSDKRequest;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance lives in the static instance field. releaseResources sets its lists and maps to
 * null, so after release() a caller must get a new object through init or getInstance instead of
 * keeping the old reference.
 */
public class EmoticonManager {
    
    /**
     * Log tag; requestData also sets it as the owner of the MagicBrowOperation observer.
     */
    private final static String TAG = "EmoticonManager";
    /**
     * Gates some of the debug logging; the logic runs the same with either value.
     */
    private static final boolean DEBUG_ENABLED = true;
    /**
     * Set by init, or in getInstance from ContextHolder when init has not run; release() clears
     * it. The constructor and the preference, asset and database calls read it, so it must be
     * non-null before an instance is built.
     */
    private static Context appContext = null;
    /**
     * The shared instance; init creates it only if none exists, and release() drops it so the next
     * getInstance builds a new one.
     */
    private static EmoticonManager instance = null;
    // 静态资源存放路径
    private static String cacheDir = PathUtils.getRootPath();

    /**
     * Open only while rows are copied out of a legacy per-customer database: the constructor and
     * emptyBufferData create it, and deleteDatabase closes it and sets it to null right after
     * copyDbData. The legacy read methods return empty results when it is null.
     */
    private DatabaseHelper customerDbHelper = null;
    
    /**
     * Helper for Emoticon.db, the store for installed packages, tab rows and per-customer flags;
     * created in the constructor and closed in releaseResources.
     */
    private EmoticonDatabaseHelper emoticonDbHelper = null;

    /**
     * Added to a customer id to name that customer's legacy database; for example id 42 gives
     * 42.db.
     */
    private static final String DB_SUFFIX = ".db";

    /**
     * Legacy database name used when the profile has no customer id.
     */
    private static final String COMMON_DB = "common.db";

    /**
     * Current database, opened at version 1 with the schema from EmoticonDatabaseHelper.
     */
    private static final String EMOTICON_DB = "Emoticon.db";

    /**
     * One row per server package with its gray, color and list image URLs; requestCallback clears
     * and refills it on each changed reply and compares it with the next reply to decide which
     * images to fetch again.
     */
    private static final String TAB_TABLE = "EmoticonTab";

    /**
     * Per-customer flags: new marks a package shown as new, isupdate marks one whose local version
     * differs from the server. clearEmptyStates deletes rows where both are 0.
     */
    private static final String STATE_TABLE = "EmoticonState";

    /**
     * Legacy table, read only from a per-customer database during migration.
     */
    private static final String AVAILABLE_PACKAGE_TABLE = "EmoticonAvailablePackage";

    /**
     * Installed packages, one row each with local version, name and image and emoji types, owned
     * by a customerId; the bundled default package has isdef=1 and customerId common.
     */
    private static final String USER_PACKAGE_TABLE = "EmoticonUserPackage";

    /**
     * Column naming the owner of a row in the user package and state tables; getCustomerId
     * supplies the value.
     */
    private static final String COLUMN_CUSTOMER_ID = "customerId";

    /**
     * Stored as customerId when the profile has no customer id and for default package rows;
     * fillLocalPidVersions, queryLocalTypeMap and queryUserPackageIds still find default rows for
     * any customer through isdef=1.
     */
    private static final String COMMON_CUSTOMER = "common";

    /**
     * Column for the version read from a package's config.json; requestCallback compares it with
     * the server version.
     */
    private static final String LOCAL_VERSION_KEY = "localVersion";
    
    /**
     * Key in config.json whose value saveConfigPackage stores as the package name.
     */
    private static final String PACKAGE_NAME_KEY = "packagename";
    
    /**
     * Key in config.json whose value saveConfigPackage stores as localVersion.
     */
    private static final String VERSION_KEY = "version";

    /**
     * Column and key for the package id; for installed packages saveConfigPackage stores the
     * folder name passed to it as this value.
     */
    public static final String EP_ID = "epId";

    public static final String NAME = "name";

    public static final String ENABLE = "enable";

    public static final String NEW = "new";

    public static final String OWNED = "owned";

    public static final String IS_DEF = "isdef";

    /**
     * Set to 1 while a newer server version waits to be installed; clearUpdateState resets it to 0
     * when saveConfigPackage records a package again.
     */
    public static final String IS_UPDATE = "isupdate";

    public static final String ZIP_ID = "zipid";

    private static final String GID = "gid";

    private static final String CID = "cid";

    private static final String LID = "lid";

    public static final String THUMB = "thumb";

    public static final String IMAGE = "image";

    public static final String BIG_IMAGE = "bigimage";

    public static final String SOUND = "sound";

    /**
     * Image type from config.json; a tab entry keeps -1 when no installed record supplied it.
     */
    public static final String IMAGE_TYPE = "imagetype";

    /**
     * Emoji type from config.json; -1 in a tab entry means unknown, and getBarDataMap then skips
     * the default package fallback.
     */
    public static final String EMOJI_TYPE = "emojitype";

    /**
     * Folder name of a package under cacheDir; also the key of the local maps built in
     * requestCallback.
     */
    public static final String ZIP_FOLDER = "zipfolder";
    
    public static final String STB_STATIC_IMAGE = "stbstaticimage";

    /**
     * config.json key of the array of emoticon objects read by parseEmoticons.
     */
    private static final String EMOJIS = "emojis";
    
    /**
     * Temp names used while a tab image downloads; renameTempImage moves each to its final name
     * once the download completes, so a final name only appears for a finished file.
     */
    private static final String GRAY_TEMP_IMAGE = "gray_temp.png";
    
    private static final String COLOR_TEMP_IMAGE = "color_temp.png";
    
    private static final String LIST_TEMP_IMAGE = "list_temp.png";
    
    /**
     * Final tab image names, checked by ensurePackageImages and returned by the get*ImagePath
     * methods.
     */
    private static final String GRAY_IMAGE = "gray.png";
    
    private static final String COLOR_IMAGE = "color.png";
    
    private static final String LIST_IMAGE = "list.png";

    /**
     * Subfolder of cacheDir holding package zips and their unzipped contents until copyDirectory
     * flattens them into the package folder.
     */
    private static final String TEMP_DIR_NAME = "temp";

    /**
     * Package states returned by getPackageState and getDownloadState. STATE_PENDING and
     * STATE_LOADING both have the value 0, and STATE_READY and STATE_DONE both 1, so comparing
     * with either name of a pair matches the same result.
     */
    public static final int STATE_PENDING = 0;
    
    // 已下载
    public static final int STATE_READY = 1;
    
    // 下载中
    public static final int STATE_LOADING = 0;
    
    public static final int STATE_DONE = 1;
    
    /**
     * Returned when no user package row exists and no task for the package is running or pending,
     * including when no task was ever started.
     */
    public static final int STATE_FAILED = 2;
    
    /**
     * Passed to download listeners on success; error messages append an inner error code to
     * FAILED_MESSAGE through StringUtils.appendErrorCode.
     */
    private static final String COMPLETE_MESSAGE = "下载完成";
    
    private static final String FAILED_MESSAGE = "下载失败";
    
    /**
     * Every read and write on Emoticon.db synchronizes on this constant string, so those calls run
     * one at a time across threads, each opening and closing the database inside its block.
     */
    private static final String LOCK_NAME = "lock";
    
    /**
     * Preferences file holding the default-copy flag and the last zip name.
     */
    private static final String PREFS_NAME = "default_share";
    
    /**
     * Set to true once the bundled default package is installed or found in the database; while
     * false, each construction tries again.
     */
    private static final String PREF_IS_DEFAULT_COPY = "is_default_copy";
    
    private static final String PREF_LAST_ZIP_NAME = "last_zip_name";
    
    /**
     * Descriptor inside each package folder; isLocalPackageValid requires it and the parsers read
     * it.
     */
    private static final String CONFIG_FILE_NAME = "config.json";

    /**
     * Server list from the last reply that rebuilt the tabs; requestCallback compares the next
     * reply with it to skip the rebuild when nothing changed. clearAvailablePackages and
     * emptyBufferData empty it, which forces the next rebuild.
     */
    private List<MagicBrowEntry> availablePackages = new ArrayList<MagicBrowEntry>();

    /**
     * Folder names mapped to true while the bundled default package is being installed;
     * saveConfigPackage reads it to store the record as the default, and the entry is removed
     * after the install and on a download error.
     */
    private Map<String, Boolean> defaultPackageFlags = new HashMap<String, Boolean>();
    
    /**
     * True from requestData until requestCallback finishes; a second requestData call meanwhile
     * returns without sending.
     */
    private boolean requesting = false;

    /**
     * Customer id from the profile, read in the constructor and emptyBufferData; empty means no
     * customer, mapped to common by getCustomerId.
     */
    private String customerId = null;
    
    /**
     * cacheDir/temp, created in the constructor.
     */
    private String tempPath = null;
    
    /**
     * Folder and temp zip name of the bundled default package. It starts as "0" and becomes the
     * server epId once requestCallback renames the folder. It is stored in the preferences, so a
     * new process starts from the name the folder last took.
     */
    private static String lastZipName = "0";
    
    /**
     * Told when a downloaded tab image has been renamed into place.
     */
    public static interface OnStatusListener {

        void onStatus(LoadStatus status);
    }
    
    private OnStatusListener statusListener = null;

    /**
     * Receives download or install progress for one package folder; progress runs from 0 to 100,
     * except that addDownloadListener reports 1 for an already installed package.
     */
    public static interface OnDownloadListener {

        void onProgress(LoadStatus status, int progress, String message);
    }
    
    /**
     * One listener per package folder; addDownloadListener replaces an earlier one for the same
     * folder.
     */
    private Map<String, OnDownloadListener> downloadListeners = new HashMap<String, OnDownloadListener>();

    /**
     * Told after requestCallback changes or clears tabDataList and after saveConfigPackage records
     * a package.
     */
    public static interface OnTabDataChangeListener {

        void onTabDataChange();
    }
    
    private OnTabDataChangeListener tabChangeListener = null;

    public static interface OnBarDataChangeListener {

        void onBarDataChange();
    }
    
    private OnBarDataChangeListener barChangeListener = null;

    // 现有的下载任务
    private AsyncTaskCompat<Void, ProgressInfo, Void> currentTask = null;
    
    /**
     * Package tasks by folder name, used to tell whether a download is still running; image
     * downloads have no folder and are not stored.
     */
    private Map<String, AsyncTaskCompat<Void, ProgressInfo, Void>> taskMap
            = new HashMap<String, AsyncTaskCompat<Void,ProgressInfo,Void>>();

    /**
     * Tab groups built from the last server reply; empty before the first reply and after a failed
     * one, in which case getTabDataList falls back to the default package record.
     */
    private List<EmoticonGroup> tabDataList = new ArrayList<EmoticonGroup>();

    /**
     * Reused by getBarDataMap, which clears and refills it on each call and returns it.
     */
    private Map<String, List<EmoticonInfo>> barDataMap = new HashMap<String, List<EmoticonInfo>>();

    /**
     * checkUpdate请求回调
     */
    private EvSDKRequest.OperationListener requestCallback=new EvSDKRequest.OperationListener(){
        // Runs when the MagicBrowOperation request ends. A failed, missing or empty reply clears
        // the tabs and notifies; a reply equal to availablePackages only rechecks tab images and
        // sends no notice; any other reply rebuilds the tabs and the tab and state tables. Every
        // branch resets requesting, which lets requestData send again.
        @Override
        public void onEvent(EvSDKRequest.OperationEvent event) {
            // Covers a missing event, a missing result and any result type other than Success.
            if ((event == null || event.result == null)
                    || (event.result.resultType != EvSDKRequest.OperationResult.ResultType.Success)) {
                /* 调用接口错误 */
                Logger.warn(TAG, "available emoticon result is null");
                tabDataList.clear();
                // 更新数据状态
                requesting = false;
                notifyTabDataChange();
                return;
            }
            MagicBrowOperation.MagicBrowResult result = (MagicBrowOperation.MagicBrowResult) event.result;
            if (result == null) {
                /* 调用接口错误 */
                Logger.warn(TAG, "available emoticon result is null");
                tabDataList.clear();
                // 更新数据状态
                requesting = false;
                notifyTabDataChange();
                return;
            }
            // Tab table rows for this reply, written after clearTabTable once the loop ends.
            List<ContentValues> tabRecords = new ArrayList<ContentValues>();
            // 可用表情
            List<MagicBrowEntry> packageList = result.entries;
            // Size of the server list; zero means no package is offered, and the tabs are cleared.
            int size = packageList.size();
            // 不支持任何表情
            if (size == 0) {
                Logger.debug(TAG, "Does not support any emoticon");
                tabDataList.clear();
                // 更新数据状态
                requesting = false;
                notifyTabDataChange();
                return;
            }
            // 请求前表情数据
            Map<String, MagicBrowEntry> originalTab = queryTabMap();
            // 与内存中保存的表情包列表对比
            if (isSamePackageList(availablePackages, packageList)) {
                // Same list as last time: tabDataList and the tables stay as they are, and only
                // the tab images are checked against the stored tab rows.
                MagicBrowEntry packageInfo = null;
                MagicBrowEntry tabInfo = null;
                for (int i = 0; i < size; i++) {
                    packageInfo = packageList.get(i);
                    updateDefaultPackage(packageInfo);
                    // Stored tab row for this folder, or null when there is none, in which case
                    // ensurePackageImages only fetches missing images.
                    tabInfo = originalTab.get(packageInfo.zipFolder);
                    ensurePackageImages(packageInfo, tabInfo);
                }
                // 更新数据状态
                requesting = false;
                return;
            }
            // 查询正在更新的表情
            List<String> updateZipFolder = queryUpdatingZipFolders();
            // 查询新的表情
            List<String> newZipFolder = queryNewZipFolders();
            // 查询本地表情包版本
            Map<String, String> locaPackageVersionMap = queryLocalVersionMap();
            // 查询本地表情包类型
            Map<String, EmoticonGroup> localPackageGroupMap = queryLocalTypeMap();
            // 清空内存中表情集合
            clearAvailablePackages();
            // 清空缓存表情条目
            tabDataList.clear();
            // 更新表情包状态
            List<ContentValues> localVersionValues = new ArrayList<ContentValues>();
            // 更新表情数据
            MagicBrowEntry packageInfo = null;
            Logger.debug(TAG, "packageList = " + packageList);
            // For each server package, in server order, builds its tab entry, any state row it
            // needs and its tab table row.
            for (int i = 0; i < size; i++) {
                // 第i个表情包数据
                packageInfo = packageList.get(i);
                // Each entry starts not updatable with image and emoji types of -1; the branches
                // below fill them from local records.
                EmoticonGroup entry = new EmoticonGroup();
                // Stays empty unless a version change or the new flag needs a state row; only a
                // non-empty value is queued for insertStateRecords.
                ContentValues emoticonStateValue = new ContentValues();
                entry.setEpId(packageInfo.epId);
                entry.setName(packageInfo.name);
                entry.setZipFolder(packageInfo.zipFolder);
                // 0为不可用
                entry.setEnable(packageInfo.enable == 1);
                // The server sends 1 for a set flag; any other value reads as false.
                entry.setNew(packageInfo.newFlag == 1);
                entry.setDefault(packageInfo.defaultFlag == 1);
                entry.setCanUpdate(false);
                entry.setImageType(-1);
                entry.setEmojiType(-1);
                // A default package is never flagged new here, although newZipFolder below may set
                // it again. If the folder named by lastZipName exists, it is renamed to the server
                // epId and lastZipName follows. Later lookups by that static name (getBarDataMap,
                // uploadDownloadTrack) then use the new folder, also after a restart, since the name
                // is stored. For example, <root>/0 with epId "abc" becomes <root>/abc, and
                // lastZipName becomes "abc".
                if (packageInfo.defaultFlag == 1) {
                    entry.setNew(false);
                    File file = new File(PathUtils.getRootPath() + File.separator + lastZipName);
                    if (file.exists()) {
                        String key = PathUtils.getRootPath() + File.separator + lastZipName;
                        String value = PathUtils.getRootPath() + File.separator + packageInfo.epId;
                        FileUtils.rename(key, value);
                        lastZipName = packageInfo.epId;
                        SharedPreferences.Editor editor = appContext.getSharedPreferences(PREFS_NAME,
                                Context.MODE_PRIVATE).edit();
                        editor.putString(PREF_LAST_ZIP_NAME, lastZipName);
                        editor.commit();
                    }
                    updateDefaultPackage(packageInfo);
                }
                else if (locaPackageVersionMap.containsKey(packageInfo.zipFolder)) {
                    // 本地表情包版本号
                    String localVersion = locaPackageVersionMap.get(packageInfo.zipFolder);
                    // An empty stored version does not count as a change.
                    if (!StringUtils.isEmpty(localVersion)) {
                        // 表情包有更新
                        if (!StringUtils.isEqual(localVersion, packageInfo.version, false)) {
                            // 删除对应用户表情包记录
                            deleteUserPackage(packageInfo.zipFolder);
                            // Removing the folder from the type map keeps this entry's types at
                            // -1, since the installed record was just deleted.
                            localPackageGroupMap.remove(packageInfo.zipFolder);
                            // 设置对应表情可更新
                            entry.setCanUpdate(true);
                            // State row with isupdate=1, so queryUpdatingZipFolders marks the
                            // package updatable on later replies until a reinstall clears it.
                            // Example: stored version 1.0 and server version 1.1 produce this row.
                            emoticonStateValue.put(COLUMN_CUSTOMER_ID, getCustomerId());
                            emoticonStateValue.put(EP_ID, packageInfo.epId);
                            emoticonStateValue.put(ZIP_FOLDER, packageInfo.zipFolder);
                            emoticonStateValue.put(IS_UPDATE, 1);
                            emoticonStateValue.put(NEW, packageInfo.newFlag);
                            localVersionValues.add(emoticonStateValue);
                        }
                    }
                }
                // A package still flagged for update from an earlier reply stays updatable even
                // though its installed record was removed then.
                if (updateZipFolder.contains(packageInfo.zipFolder)) {
                    entry.setCanUpdate(true);
                }
                // A new package gets a state row with isupdate=0 and the server new flag; a
                // package already given an update row only has new copied into it.
                if (entry.isNew()) {
                    // monitor value is empty
                    if (emoticonStateValue.size() == 0) {
                        emoticonStateValue.put(COLUMN_CUSTOMER_ID, getCustomerId());
                        emoticonStateValue.put(EP_ID, packageInfo.epId);
                        emoticonStateValue.put(ZIP_FOLDER, packageInfo.zipFolder);
                        emoticonStateValue.put(IS_UPDATE, 0);
                        emoticonStateValue.put(NEW, packageInfo.newFlag);
                    }
                    else {
                        emoticonStateValue.put(NEW, packageInfo.newFlag);
                    }
                }
                
                // Packages that are neither new nor changed write no state row.
                if (emoticonStateValue.size() > 0) {
                    Logger.debug(TAG, "emoticonStateValue = " + emoticonStateValue.toString());
                    localVersionValues.add(emoticonStateValue);
                }
                // Types come from the current customer's installed record or from the default
                // record, which queryLocalTypeMap includes through isdef=1.
                if (localPackageGroupMap.containsKey(packageInfo.zipFolder)) {
                    // 本地表情包类型数据
                    EmoticonGroup localpackageInfo = localPackageGroupMap.get(packageInfo.zipFolder);
                    entry.setImageType(localpackageInfo.getImageType());
                    entry.setEmojiType(localpackageInfo.getEmojiType());
                }
                // Runs after the state row is built, so a stored new flag marks the entry new,
                // even a default package set not new above, without changing what is written to
                // the table.
                if (newZipFolder.contains(packageInfo.zipFolder)) {
                    entry.setNew(true);
                }
                // 添加到最新表情包列表中
                tabDataList.add(entry);
                // Tab row carrying the three image URLs; the next changed reply compares against
                // these to refetch images.
                ContentValues tabValue = new ContentValues();
                tabValue.put(EP_ID, packageInfo.epId);
                tabValue.put(ZIP_FOLDER, packageInfo.zipFolder);
                tabValue.put(GID, packageInfo.gid);
                tabValue.put(CID, packageInfo.cid);
                tabValue.put(LID, packageInfo.lid);
                tabRecords.add(tabValue);
                // 第i个表情包对应的tab数据
                MagicBrowEntry tabInfo = originalTab.get(packageInfo.zipFolder);
                // Fetches missing images and refetches any whose URL differs from the stored row.
                ensurePackageImages(packageInfo, tabInfo);
            }
            // 覆盖内存中表情数据
            availablePackages.addAll(packageList);
            // The old tab rows go only after the loop has read them through originalTab, and
            // before the new rows are inserted, since the tab table keeps epId and zipfolder
            // unique.
            clearTabTable();
            // 保存表情包tab数据
            insertTabRecords(tabRecords);
            // 新安装，更新表情包版本或锁定状态
            insertStateRecords(localVersionValues);
            // 更新数据状态
            requesting = false;
            // The tab listener is told on this path and the failure paths, not when the list was
            // unchanged.
            notifyTabDataChange();
        }

    };
    
    /**
     * Frees the instance's tasks, lists, listeners and databases and drops the static references;
     * a later getInstance builds a fresh instance from ContextHolder unless init runs first.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.releaseResources();
        }
        appContext = null;
        instance = null;
    }
    
    /**
     * Ignored for a null context, and when an instance already exists, in which case cachePath is
     * not applied either. Otherwise cacheDir is set before construction, because the constructor
     * derives tempPath from it and the path getters read it on each call.
     */
    public static synchronized void init(Context context, String cachePath) {
        if (context == null) {
            return;
        }
        if (appContext != null && instance != null) {
            return;
        }
        appContext = context;
        cacheDir = cachePath;
        instance = new EmoticonManager(context);
    }
    
    /**
     * Creates the instance on first use with the context from init or else from ContextHolder;
     * cacheDir keeps the value it has, the PathUtils root unless init set another.
     */
    public static synchronized EmoticonManager getInstance() {
        if (instance == null) {
            if (appContext == null) {
                appContext = ContextHolder.getContext();
            }
            instance = new EmoticonManager(appContext);
        }
        return instance;
    }
    
    /**
     * Order matters: the database helper must exist before clearEmptyStates and the legacy copy
     * use it, and copyDefaultPackage runs last so its hasDefaultPackage check sees a default
     * record copied from a legacy database. lastZipName is loaded before copyDefaultPackage names
     * the zip and folder after it.
     */
    private EmoticonManager(Context context) {
        Logger.debug(TAG, "create EmoticonManager instance");
        tempPath = cacheDir + File.separator + TEMP_DIR_NAME;
        
        // Package zips are written and unzipped here, so it must exist before any download.
        PathUtils.makeDirs(tempPath);
        // Keeps the current static value when nothing is stored, so a first run uses 0.
        lastZipName = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(PREF_LAST_ZIP_NAME, lastZipName);
        
        // 创建数据库
        emoticonDbHelper = new EmoticonDatabaseHelper(appContext, EMOTICON_DB, null, 1);
        // 清空状态
        clearEmptyStates();

        // Picks the legacy database to migrate: common.db without a customer id, otherwise
        // <customerId>.db. Each is copied into Emoticon.db and then deleted, so each file is
        // migrated at most once.
        customerId = EvAppState.getInstance().getProfile().getCustomerId();
        Logger.debug(TAG, "customerId = " + customerId);
        if (StringUtils.isEmpty(customerId)) {
            if (databaseExists(COMMON_DB)) {
                customerDbHelper = new DatabaseHelper(context, COMMON_DB, null, 1);
                copyDbData();
                deleteDatabase(COMMON_DB);
            }
        }
        else {
            if (databaseExists(customerId + DB_SUFFIX)) {
                customerDbHelper = new DatabaseHelper(context, customerId + DB_SUFFIX, null, 1);
                copyDbData();
                deleteDatabase(customerId + DB_SUFFIX);
            }
        }
        copyDefaultPackage();
    }

    /**
     * Moves one legacy database into Emoticon.db: its default package row only if Emoticon.db has
     * none, its tab rows, its non-default packages under the current customer and its state rows
     * flagged new or updatable. customerDbHelper must be set; deleteDatabase removes the file
     * afterwards.
     */
    private void copyDbData() {
        Logger.debug(TAG, "start copy db data");
        if (!hasDefaultPackage()) {
            insertDefaultRecord(getDefaultPackageValues());
        }
        insertTabRecords(readAvailablePackageValues());
        insertUserPackages(readUserPackageValues());
        insertStateValues(queryUpdateCandidates());
        Logger.debug(TAG, "copy db data successfully");
    }

    /**
     * Closes and clears customerDbHelper before deleting the file, so it must only be called after
     * the helper was created; an empty name or missing context gives false and does nothing.
     */
    private boolean deleteDatabase(String dbName) {
        if (!StringUtils.isEmpty(dbName) && appContext != null) {
            Logger.debug(TAG, "delete database - " + dbName);
            customerDbHelper.close();
            customerDbHelper = null;
            appContext.deleteDatabase(dbName);
            return true;
        }
        return false;
    }

    /**
     * Builds the default package row from a legacy database under customerId common. With several
     * isdef=1 rows each overwrites the values, so the last row wins; with none the values stay
     * empty and insertDefaultRecord ignores them.
     */
    private ContentValues getDefaultPackageValues() {
        // 默认表情ContentValues
        ContentValues defaultValue = new ContentValues();
        if (customerDbHelper == null) {
            return defaultValue;
        }
        SQLiteDatabase sqLiteDatabase = customerDbHelper.getReadableDatabase();
        String queryDeafultPackage = "select * from " + USER_PACKAGE_TABLE;
        queryDeafultPackage += " where " + IS_DEF + "=1";
        Logger.debug(TAG, "sql = " + queryDeafultPackage);
        Cursor cursor = sqLiteDatabase.rawQuery(queryDeafultPackage, null);
        while (cursor.moveToNext()) {
            defaultValue.put(COLUMN_CUSTOMER_ID, COMMON_CUSTOMER);
            defaultValue.put(LOCAL_VERSION_KEY,
                    cursor.getString(cursor.getColumnIndex(LOCAL_VERSION_KEY)));
            defaultValue.put(EP_ID, cursor.getString(cursor.getColumnIndex(EP_ID)));
            defaultValue.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
            defaultValue.put(ZIP_FOLDER, cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
            defaultValue.put(IMAGE_TYPE, cursor.getInt(cursor.getColumnIndex(IMAGE_TYPE)));
            defaultValue.put(EMOJI_TYPE, cursor.getInt(cursor.getColumnIndex(EMOJI_TYPE)));
            defaultValue.put(IS_DEF, cursor.getInt(cursor.getColumnIndex(IS_DEF)));
        }
        cursor.close();
        sqLiteDatabase.close();
        return defaultValue;
    }

    /**
     * Copies the contents of the first entry under spath into dpath, not spath itself, which
     * removes one folder level. For example, temp/<folder>/<inner>/config.json ends up as
     * <cacheDir>/<folder>/config.json. Which entry comes first follows File.list(), whose order is
     * unspecified, so the source should hold exactly one entry. A folder inside that entry is moved
     * with its contents to the same name under dpath. The result is false when a path is empty,
     * spath has no entries or such a folder cannot be moved. If spath does not exist, list()
     * returns null; the resulting exception is caught, also giving false.
     */
    private boolean copyDirectory(String spath, String dpath) {
        String filepath = null;
        if (StringUtils.isEmpty(spath) || StringUtils.isEmpty(dpath)) {
            Logger.warn(TAG, "spath or dpath is empty, please check");
            return false;
        }
        FileInputStream fi = null;
        FileOutputStream fo = null;
        try {
            File dTemp = new File(dpath);
            // 指定目标文件路径
            if (dTemp.exists()) {
                dTemp.mkdirs();
            }
            else {
                // 创建目标文件夹
                dTemp.mkdirs();
                dTemp.createNewFile();
            }
            // 源文件夹下的文件路径数组
            String[] filePath = new File(spath).list();
            File file = null;
            int i = 0;
            // An empty source folder gives false before anything is copied.
            if (filePath.length <= 0) {
                return false;
            }
            // 第一个文件夹的名子
            String b = filePath[0];
            // Path of the wrapper entry whose children are copied into dpath.
            filepath = spath + File.separator + b;
            String srcPath[] = new File(filepath).list();
            for (i = 0; i < srcPath.length; i++) {
                Logger.debug(TAG, i + "、filepath = " + srcPath[i]);
                // Builds the child path with exactly one separator whether or not spath ends in
                // one.
                if (spath.endsWith(File.separator)) {
                    file = new File(spath + b + File.separator + srcPath[i]);
                }
                else {
                    file = new File(spath + File.separator + b + File.separator + srcPath[i]);
                }
                // Files are copied in 1024-byte chunks, overwriting a file of the same name under
                // dpath.
                if (file.isFile()) {
                    // 构建一个目标
                    dTemp = new File(dpath + "/" + file.getName());
                    Logger.debug(TAG, "dTemp = " + dTemp.getPath());
                    if (!dTemp.exists()) {
                        dTemp.createNewFile();
                    }
                    fi = new FileInputStream(file);
                    fo = new FileOutputStream(dTemp);
                    byte[] buff = new byte[1024];
                    int num = 0; // 记录读取的个数
                    while ((num = fi.read(buff)) != -1) {
                        fo.write(buff, 0, num);
                    }
                    fo.flush();
                    while (file.length() != dTemp.length()) {
                        while ((num = fi.read(buff)) != -1) {
                            fo.write(buff, 0, num);
                        }
                        fo.flush();
                    }
                    fo.close();
                    fi.close();
                }
                if (file.isDirectory()) {
                    // copyDirectory would drop this folder's own level, so the folder is moved
                    // whole from the temp folder, replacing one left by an earlier install.
                    String d = dpath + "/" + srcPath[i];
                    FileUtils.delete(d);
                    if (!FileUtils.rename(file.getPath(), d)) {
                        return false;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        finally {
            // Closes the last streams when an exception left them open; errors while closing are
            // only printed.
            try {
                if (fo != null) {
                    fo.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
            try {
                if (fi != null) {
                    fi.close();
                }
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Calls the tab listener on the calling thread; saveConfigPackage posts its call to the main
     * looper, while requestCallback calls it directly.
     */
    private void notifyTabDataChange() {
        if (tabChangeListener != null) {
            Logger.debug(TAG, "onTabDataChange");
            tabChangeListener.onTabDataChange();
        }
    }

    /**
     * Inserts the default row in its own transaction; null or empty values are skipped.
     */
    private void insertDefaultRecord(ContentValues value) {
        synchronized (LOCK_NAME) {
            if (value == null || value.size() == 0) {
                return;
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "insert default record to table : " + USER_PACKAGE_TABLE);
            Logger.debug(TAG, "values = " + value.toString());
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.insert(USER_PACKAGE_TABLE, null, value);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }
    
    /**
     * Name of the stored task's status for the folder, which callers compare with AsyncTask.Status
     * names; null when no task was stored for it.
     */
    private String getTaskStatus(String packageId) {
        if (taskMap.get(packageId) == null) {
            Logger.debug(TAG, "task is null");
            return null;
        }

        return taskMap.get(packageId).getStatus().name();
    }

    /**
     * localVersion of the first isdef=1 row, or null when there is none.
     */
    private String getDefaultPackageVersion() {
        synchronized (LOCK_NAME) {
            String localVersion = null;
            Logger.debug(TAG, "get default emoticon package version");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String sql = "select " + LOCAL_VERSION_KEY + " from " + USER_PACKAGE_TABLE;
            sql += " where ";
            sql += IS_DEF + "=1";
            Logger.debug(TAG, "sql = " + sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                localVersion = cursor.getString(cursor.getColumnIndex(LOCAL_VERSION_KEY));
            }
            Logger.debug(TAG, LOCAL_VERSION_KEY + " = " + localVersion);
            cursor.close();
            sqLiteDatabase.close();
            return localVersion;
        }
    }

    /**
     * Reads epId, zipfolder and the three image URLs from the legacy available table. If the query
     * throws, for example because the table does not exist, the database is closed and an empty
     * list is returned.
     */
    private List<ContentValues> readAvailablePackageValues() {
        List<ContentValues> availablePackageList = new ArrayList<ContentValues>();
        if (customerDbHelper == null) {
            return availablePackageList;
        }
        SQLiteDatabase sqLiteDatabase = customerDbHelper.getReadableDatabase();
        String availablePackageSql = "select " + EP_ID + "," + ZIP_FOLDER + "," + GID + ",";
        availablePackageSql += CID + "," + LID;
        availablePackageSql += " from " + AVAILABLE_PACKAGE_TABLE;
        Logger.debug(TAG, availablePackageSql);
        Cursor cursor = null;
        try {
            cursor = sqLiteDatabase.rawQuery(availablePackageSql, null);
        }
        catch (SQLiteException se) {
            sqLiteDatabase.close();
            sqLiteDatabase = null;
        }
        if (cursor != null) {
            ContentValues availablePackageValues = null;
            while (cursor.moveToNext()) {
                availablePackageValues = new ContentValues();
                availablePackageValues.put(EP_ID,
                        cursor.getString(cursor.getColumnIndex(EP_ID)));
                availablePackageValues.put(ZIP_FOLDER,
                        cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
                availablePackageValues.put(GID,
                        cursor.getString(cursor.getColumnIndex(GID)));
                availablePackageValues.put(CID,
                        cursor.getString(cursor.getColumnIndex(CID)));
                availablePackageValues.put(LID,
                        cursor.getString(cursor.getColumnIndex(LID)));
                availablePackageList.add(availablePackageValues);
            }
            cursor.close();
            sqLiteDatabase.close();
        }
        return availablePackageList;
    }
    
    /**
     * Reads the legacy non-default packages and assigns each to the current customer through
     * getCustomerId.
     */
    private List<ContentValues> readUserPackageValues() {
        List<ContentValues> userPackageList = new ArrayList<ContentValues>();
        if (customerDbHelper == null) {
            return userPackageList;
        }
        SQLiteDatabase sqLiteDatabase = customerDbHelper.getReadableDatabase();
        String sql = "select * from " + USER_PACKAGE_TABLE;
        sql += " where ";
        sql += IS_DEF + "=0";
        Logger.debug(TAG, "sql = " + sql);
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        ContentValues userPackageValues = null;
        while (cursor.moveToNext()) {
            userPackageValues = new ContentValues();
            userPackageValues.put(COLUMN_CUSTOMER_ID, getCustomerId());
            userPackageValues.put(LOCAL_VERSION_KEY,
                    cursor.getString(cursor.getColumnIndex(LOCAL_VERSION_KEY)));
            userPackageValues.put(EP_ID, cursor.getString(cursor.getColumnIndex(EP_ID)));
            userPackageValues.put(NAME, cursor.getString(cursor.getColumnIndex(NAME)));
            userPackageValues.put(ZIP_FOLDER, cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
            userPackageValues.put(IMAGE_TYPE, cursor.getInt(cursor.getColumnIndex(IMAGE_TYPE)));
            userPackageValues.put(EMOJI_TYPE, cursor.getInt(cursor.getColumnIndex(EMOJI_TYPE)));
            userPackageValues.put(IS_DEF, cursor.getInt(cursor.getColumnIndex(IS_DEF)));
            userPackageList.add(userPackageValues);
        }
        cursor.close();
        sqLiteDatabase.close();
        return userPackageList;
    }

    /**
     * True when no requestData call is waiting for its callback.
     */
    public boolean isIdle() {
        return requesting == false;
    }

    public void setOnStatusListener(OnStatusListener listener) {
        statusListener = listener;
    }

    public void removeOnStatusListener() {
        statusListener = null;
    }

    public void addOnTabDataChangeListener(OnTabDataChangeListener listener) {
        Logger.debug(TAG, "addOnTabDataChangeListener");
        tabChangeListener = listener;
    }

    public void removeOnTabDataChangeListener() {
        Logger.debug(TAG, "removeOnTabDataChangeListener");
        tabChangeListener = null;
    }
    
    public void addOnBarDataChangeListener(OnBarDataChangeListener listener) {
        Logger.debug(TAG, "addOnBarDataChangeListener");
        barChangeListener = listener;
    }
    
    public void removeOnBarDataChangeListener() {
        Logger.debug(TAG, "removeOnBarDataChangeListener");
        barChangeListener = null;
    }

    /**
     * An already installed package, one with a user row for the current customer, is reported
     * complete at once with progress 1 before the listener is stored; later events for the folder
     * go to the stored listener.
     */
    public void addDownloadListener(String packageId, OnDownloadListener listener) {
        if (getPackageState(packageId) == STATE_READY) {
            listener.onProgress(LoadStatus.LoadStatus_Complete, 1, COMPLETE_MESSAGE);
        }
        downloadListeners.put(packageId, listener);
    }
    
    /**
     * Removes every entry holding this exact listener object, whichever folders it was registered
     * for.
     */
    public void removeDownloadListener(OnDownloadListener listener) {
        if (downloadListeners.values() != null) {
            Iterator<OnDownloadListener> iterator = downloadListeners.values().iterator();
            OnDownloadListener temp;
            while(iterator.hasNext()){
                temp = (OnDownloadListener) iterator.next();
                if (temp == listener) {
                    iterator.remove();
                    Logger.debug(TAG, "remove IOnDownloadListener ok");
                }
            }
        }
    }

    /**
     * Cancels every stored task, then empties and nulls the collections, drops all listeners and
     * closes both database helpers. Nothing on this instance may be used afterwards, because its
     * maps and lists are null.
     */
    private void releaseResources() {
        if (taskMap != null) {
            for (AsyncTaskCompat<Void, ProgressInfo, Void> t : taskMap.values()) {
                t.cancel(true);
            }
            taskMap = null;
        }
        if (availablePackages != null) {
            availablePackages.clear();
            availablePackages = null;
        }
        if (tabDataList != null) {
            tabDataList.clear();
            tabDataList = null;
        }
        if (barDataMap != null) {
            barDataMap.clear();
            barDataMap = null;
        }
        clearDownloadListeners();
        
        removeOnBarDataChangeListener();
        removeOnStatusListener();
        removeOnTabDataChangeListener();
        cancelAllTasks();

        if (customerDbHelper != null) {
            customerDbHelper.close();
            customerDbHelper = null;
        }
        if (emoticonDbHelper != null) {
            emoticonDbHelper.close();
            emoticonDbHelper = null;
        }
    }
    
    /**
     * Emptying the list makes the next server reply differ from it, so requestCallback rebuilds
     * the tabs.
     */
    public void clearAvailablePackages() {
        if (availablePackages != null) {
            availablePackages.clear();
        }
    }

    /**
     * Sends the installed package ids and versions to MagicBrowOperation, one request at a time;
     * requestCallback handles the reply and clears requesting.
     */
    public void requestData() {
        if (DEBUG_ENABLED) {
            Logger.debug(TAG, "request data");
        }
        if (requesting)
            return;
        // 更新数据状态
        requesting = true;
        // 封装参数
        MagicBrowOperation.MagicBrowParam param = new MagicBrowOperation.MagicBrowParam();
        param.cocode = EvAppState.getInstance().getSession().getCompanyCode();
        // 查询请求资源封装
        fillLocalPidVersions(param.recordGroups);

        EvSDKRequest.OperationObserver observer = MagicBrowOperation.getInstance().createObserver();
        // 请求发起者
        observer.setOwner(TAG);
        observer.onFinishListener = requestCallback;
        // 发起请求
        MagicBrowOperation.getInstance().start(param, observer);
        return;
    }
    
    /**
     * Deletes state rows that are neither new nor updatable; a missing row already reads as not
     * new and not updating, so these rows carry nothing.
     */
    private void clearEmptyStates() {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "delete state -- new=0 and update=0");
            sqLiteDatabase.delete(STATE_TABLE, NEW + "=? and " + IS_UPDATE + "=?", new String[] {
                String.valueOf(0), String.valueOf(0)
            });
            sqLiteDatabase.close();
            Logger.debug(TAG, "delete state successfully");
        }
    }

    /**
     * Deletes only regular files; an empty path, a folder or a path that does not exist gives
     * false.
     */
    private boolean deleteFile(String path) {
        if (StringUtils.isEmpty(path)) 
            return false;
        if (DEBUG_ENABLED) {
            Logger.warn(TAG, "deleteFile " + path);
        }
        File file = new File(path);
        return file.isFile() && file.exists() && file.delete();
    }

    /**
     * Unzips into temp/<folder>, deletes the zip, flattens the result into cacheDir/<folder>,
     * removes the temp folder and records the package from its config.json. The default flag for
     * the folder is removed only after saveConfigPackage has read it, and in the failure branch
     * too. Example: temp/abc.zip holding wrap/config.json ends as <cacheDir>/abc/config.json.
     */
    private boolean unzipAndInstall(String zip, String folder) {
        Logger.debug(TAG, "unZipFile: localPath = " + zip);
        // 解压到临时文件夹
        EvXZip.UnZipFolder(zip, tempPath + File.separator + folder);
        FileUtils.delete(zip);
        boolean copyResult = copyDirectory(tempPath + File.separator + folder, cacheDir
                + File.separator + folder);
        if (copyResult) {
            Logger.debug(TAG, "copy successfully");
            FileUtils.delete(tempPath + File.separator + folder);
            String content = readConfigJson(folder);
            boolean result = saveConfigPackage(content, folder);
            defaultPackageFlags.remove(folder);
            return result;
        }
        else {
            Logger.debug(TAG, "copy failed");
            defaultPackageFlags.remove(folder);
            return false;
        }
    }

    /**
     * Returns whether the insert wrote a row; insert returns -1 on failure, which gives false.
     */
    private boolean insertUserPackage(ContentValues value) {
        synchronized (LOCK_NAME) {
            if (value == null || value.size() == 0) {
                return false;
            }
            Logger.debug(TAG, "insert record to table : " + USER_PACKAGE_TABLE);
            Logger.debug(TAG, "value : " + value.toString());
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            sqLiteDatabase.beginTransaction();
            boolean insertResult = (sqLiteDatabase.insert(USER_PACKAGE_TABLE, null, value) != -1);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
            return insertResult;
        }
    }

    /**
     * Builds a user package row from config.json: packagename, version, imagetype, emojitype and
     * zipfolder are kept, other keys ignored, and epId is set to the folder name passed in.
     * Nothing is saved when none of those keys appears. A pending default install is stored with
     * isdef=1 under common after deleting old default rows; otherwise it replaces the current
     * customer's row for the config's zipfolder. Returns true once the row was built, even if the
     * insert failed.
     */
    private boolean saveConfigPackage(String content, String zipFolder) {
        boolean saveResult = false;
        String zipFolderNow = null;
        if (!StringUtils.isEmpty(content)) {
            ContentValues configPackageValue = null;
            try {
                JSONObject object = new JSONObject(content);
                configPackageValue = new ContentValues();
                Iterator<String> keys = object.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key == null || key.length() == 0) {
                        continue;
                    }
                    if (key.equals(PACKAGE_NAME_KEY)) {
                        configPackageValue.put(NAME, object.getString(PACKAGE_NAME_KEY));
                    } else if (key.equals(VERSION_KEY)) {
                        configPackageValue.put(LOCAL_VERSION_KEY, object.getString(VERSION_KEY));
                    } else if (key.equals(IMAGE_TYPE)) {
                        // getInt throws JSONException when a type value is not a number, which
                        // ends in the catch that reports a failed install.
                        configPackageValue.put(IMAGE_TYPE, object.getInt(IMAGE_TYPE));
                    } else if (key.equals(EMOJI_TYPE)) {
                        configPackageValue.put(EMOJI_TYPE, object.getInt(EMOJI_TYPE));
                    } else if (key.equals(ZIP_FOLDER)) {
                        zipFolderNow = object.getString(ZIP_FOLDER);
                        configPackageValue.put(ZIP_FOLDER, zipFolderNow);
                    }
                }
                if (configPackageValue.size() > 0) {
                    configPackageValue.put(EP_ID, zipFolder);
                    if (defaultPackageFlags.containsKey(zipFolder) && defaultPackageFlags.get(zipFolder)) {
                        configPackageValue.put(IS_DEF, 1);
                        configPackageValue.put(COLUMN_CUSTOMER_ID, COMMON_CUSTOMER);
                        deleteDefaultPackage();
                    }
                    else {
                        configPackageValue.put(IS_DEF, 0);
                        configPackageValue.put(COLUMN_CUSTOMER_ID, getCustomerId());
                        deleteUserPackage(zipFolderNow);
                    }
                    /* 清除更新状态 */
                    clearUpdateState(zipFolderNow);
                    // The update flag is cleared before the insert, so the next requestCallback no
                    // longer marks the package updatable. Only a successful insert refreshes the
                    // tab's types in memory. The download and reinstall tasks call this off the
                    // main thread, where requestCallback rebuilds tabDataList and the tab
                    // listener runs, so the refresh and the notice are posted there.
                    final boolean inserted = insertUserPackage(configPackageValue);
                    final ContentValues installedValue = configPackageValue;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (inserted) {
                                // 更新表情包数据
                                updateTabData(installedValue);
                            }
                            notifyTabDataChange();
                        }
                    });
                    saveResult = true;
                    defaultPackageFlags.remove(zipFolder);
                    uploadDownloadTrack(zipFolder, zipFolderNow, true);
                }
                
            }
            catch (JSONException je) {
                // A malformed config.json is reported as a failed install, and false is returned.
                uploadDownloadTrack(zipFolder, zipFolderNow, false);
                je.printStackTrace();
            }
        }
        else {
            Logger.debug(TAG, "content is null");
        }
        return saveResult;
    }
    
    /**
     * Copies the installed record's image and emoji types into the first tab entry whose epId
     * equals the record's epId; nothing changes when no entry matches.
     */
    private void updateTabData(ContentValues value) {
        EmoticonGroup temp = null;
        Iterator<EmoticonGroup> iterator = tabDataList.iterator();
        while(iterator.hasNext()){
            temp = iterator.next();
            if (StringUtils.isEqual(temp.getEpId(), value.getAsString(EP_ID), false)) {
                temp.setImageType(value.getAsInteger(IMAGE_TYPE));
                temp.setEmojiType(value.getAsInteger(EMOJI_TYPE));
                break;
            }
        }
    }
    
    /**
     * Resets isupdate on the current customer's state row for the folder; an empty folder name
     * skips the update.
     */
    private void clearUpdateState(String zipFolder) {
        synchronized (LOCK_NAME) {
            if (!StringUtils.isEmpty(zipFolder)) {
                SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
                Logger.debug(TAG, "update update state to table : " + STATE_TABLE);
                ContentValues stateValue = new ContentValues();
                stateValue.put(IS_UPDATE, 0);
                sqLiteDatabase.update(STATE_TABLE, stateValue, ZIP_FOLDER + "=? and "
                        + COLUMN_CUSTOMER_ID + "=?", new String[] {
                        zipFolder, getCustomerId()
                });
                Logger.debug(TAG, "update successfully");
                sqLiteDatabase.close();
            }
        }
    }
    
    /**
     * Deletes a file or a whole folder tree; false when the path is empty, does not exist or any
     * part could not be removed.
     */
    private boolean deleteFolder(String folderPath) {
        if (StringUtils.isEmpty(folderPath))
            return false;
        Logger.warn(TAG, "delete folder  " + folderPath);
        File directory = new File(folderPath);
        if (!directory.exists()) {
            return false;
        }
        else {
            if (directory.isFile()) {
                return deleteFile(folderPath);
            }
            else {
                return deleteDirectory(folderPath);
            }
        }
    }

    /**
     * Depth first: files and subfolders go first, then the folder itself. The first failure stops
     * the walk and returns false, leaving the remaining entries in place.
     */
    private boolean deleteDirectory(String spath) {
        if (StringUtils.isEmpty(spath))
            return false;
        if (!spath.endsWith(File.separator)) {
            spath = spath + File.separator;
        }
        File filedir = new File(spath);
        if (!(filedir.exists() && filedir.isDirectory())) {
            return false;
        }
        Logger.warn(TAG, "delete directory  " + spath);
        File[] fileArr = filedir.listFiles();
        boolean flag = true;
        for (int i = 0; i < fileArr.length; i++) {
            if (fileArr[i].isFile()) {
                flag = deleteFile(fileArr[i].getAbsolutePath());
                if (!flag)
                    break;
            }
            else {
                flag = deleteDirectory(fileArr[i].getAbsolutePath());
                if (!flag)
                    break;
            }
        }
        if (!flag)
            return false;
        // 删除自己
        if (filedir.delete()) {
            return true;
        }
        else {
            return false;
        }
    }
    
    /**
     * Removes every isdef=1 row whatever its customer, so only the row inserted next remains as
     * the default.
     */
    private void deleteDefaultPackage() {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "delete default package to table : " + USER_PACKAGE_TABLE);
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.delete(USER_PACKAGE_TABLE, IS_DEF + "=?", new String[] {
                String.valueOf(1)
            });
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "delete successfully");
            sqLiteDatabase.close();
        }
    }
    
    /**
     * Removes only the rows for this folder owned by the current customer id.
     */
    private void deleteUserPackage(String zipfolder) {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "delete user package to table : " + USER_PACKAGE_TABLE);
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.delete(USER_PACKAGE_TABLE, ZIP_FOLDER + "=? and " + COLUMN_CUSTOMER_ID
                    + "=?", new String[] {
                    zipfolder, getCustomerId()
            });
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "delete successfully");
            sqLiteDatabase.close();
        }
    }

    /**
     * Maps an empty customer id to common, so data without a customer is stored and queried under
     * that value.
     */
    private String getCustomerId() {
        if (StringUtils.isEmpty(customerId)) {
            Logger.debug(TAG, "getCurrentCustomerId ---- " + COMMON_CUSTOMER);
            return COMMON_CUSTOMER;
        }
        Logger.debug(TAG, "getCurrentCustomerId ---- " + customerId);
        return customerId;
    }
    
    /**
     * Deletes all tab rows in one transaction before requestCallback writes the new ones.
     */
    private void clearTabTable() {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "empty record to table : " + TAB_TABLE);
            sqLiteDatabase.beginTransaction();
            sqLiteDatabase.delete(TAB_TABLE, null, null);
            String sql = "update sqlite_sequence set seq=0";
            sql += " where name='" + TAB_TABLE + "'";
            Logger.debug(TAG, sql);
            sqLiteDatabase.rawQuery(sql, null);
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }

    private void updateDefaultPackage(MagicBrowEntry packageInfo) {
        Logger.debug(TAG, "update default emoticon package");
    }

    /**
     * Reads cacheDir/<zipFolder>/config.json and turns its emojis array into EmoticonInfo objects
     * tagged with the config's zipfolder. A non-empty genre is used as their epId instead of
     * zipFolder, which lets the default package be read from its folder under the tab's epId. An
     * unreadable or malformed file gives an empty list.
     */
    private List<EmoticonInfo> parseBarData(String zipFolder, String genre) {
        Logger.info("defaultBarDataMap", zipFolder + "dd" + genre);
        List<EmoticonInfo> result = new ArrayList<EmoticonInfo>();
        String content = readConfigJson(zipFolder);
        if (!StringUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                Iterator<String> keys = object.keys();
                JSONArray emoticons = null;
                String packageZipFolder = null;
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key == null || key.length() == 0) {
                        continue;
                    }
                    // Keys may come in any order; both values are kept until the loop ends.
                    if (key.equals(ZIP_FOLDER)) {
                        packageZipFolder = object.getString(key);
                    }
                    if (key.equals(EMOJIS)) {
                        emoticons = object.getJSONArray(key);
                        
                    }
                }
                result = parseEmoticons(emoticons, zipFolder, genre, packageZipFolder);
            }
            catch (JSONException je) {
                je.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Path of the final gray tab image written by ensurePackageImages; null for an empty folder
     * name.
     */
    public String getGrayImagePath(String zipFolder) {
        if (StringUtils.isEmpty(zipFolder)) {
            return null;
        }
        return cacheDir + File.separator + zipFolder + File.separator + GRAY_IMAGE;
    }
    
    public String getColorImagePath(String zipFolder) {
        if (StringUtils.isEmpty(zipFolder)) {
            return null;
        }
        return cacheDir + File.separator + zipFolder + File.separator + COLOR_IMAGE;
    }
    
    public String getListImagePath(String zipFolder) {
        if (StringUtils.isEmpty(zipFolder)) {
            return null;
        }
        return cacheDir + File.separator + zipFolder + File.separator + LIST_IMAGE;
    }
    
    /**
     * True only while the bundled default package is being installed into this folder.
     */
    public boolean isDefaultPending(String zipfolder) {
        return defaultPackageFlags.containsKey(zipfolder)
                && defaultPackageFlags.get(zipfolder);
    }
    
    /**
     * Downloads the zip to temp/<zipfolder>.zip, or, when a valid installed folder exists and no
     * update is pending, only records it again from its config.json; progress goes to the listener
     * added for zipfolder.
     */
    public void downloadPackage(String url, String zipfolder) {
        startDownload(url, null, zipfolder, null);
    }
    
    /**
     * Checks for the file in the app's database folder; false for an empty name or no context.
     */
    private boolean databaseExists(String dbName) {
        if (!StringUtils.isEmpty(dbName) && appContext != null) {
            boolean result = appContext.getDatabasePath(dbName).exists();
            if (result) {
                Logger.debug(TAG, dbName + " exist");
            }
            else {
                Logger.debug(TAG, dbName + " is no exist");
            }
            return result;
        }
        Logger.warn(TAG, "condition error");
        return false;
    }
    
    /**
     * Joins the legacy available and state tables on epId and keeps packages flagged new or
     * updatable, each assigned to the current customer. Without customerDbHelper an inner error is
     * reported and the list is empty.
     */
    private List<ContentValues> queryUpdateCandidates() {
        List<ContentValues> updateList = new ArrayList<ContentValues>();
        if (customerDbHelper == null) {
            String errorCode = InnerErrorCode.addLocalErrNetworkType("0008A4");
            Logger.info(TAG, "InnerErrorCode = " + errorCode);
            InnerErrorReporter.report(errorCode);
            return updateList;
        }
        SQLiteDatabase sqLiteDatabase = customerDbHelper.getReadableDatabase();
        String sql = "select * from (select " + AVAILABLE_PACKAGE_TABLE + "." + EP_ID + ","
                + AVAILABLE_PACKAGE_TABLE + "." + ZIP_FOLDER + "," + AVAILABLE_PACKAGE_TABLE + "."
                + IS_UPDATE + "," + STATE_TABLE + "." + NEW + " from " + AVAILABLE_PACKAGE_TABLE
                + " inner join " + STATE_TABLE + " on " + AVAILABLE_PACKAGE_TABLE + "." + EP_ID
                + "=" + STATE_TABLE + "." + EP_ID + ") where (" + IS_UPDATE + "=1 or " + NEW + "=1)";
        Logger.debug(TAG, "sql = " + sql);
        Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
        while (cursor.moveToNext()) {
            ContentValues updateCandiates = new ContentValues();
            updateCandiates.put(COLUMN_CUSTOMER_ID, getCustomerId());
            updateCandiates.put(EP_ID, cursor.getString(cursor.getColumnIndex(EP_ID)));
            updateCandiates.put(ZIP_FOLDER, cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
            updateCandiates.put(IS_UPDATE, cursor.getInt(cursor.getColumnIndex(IS_UPDATE)));
            updateCandiates.put(NEW, cursor.getInt(cursor.getColumnIndex(NEW)));
            updateList.add(updateCandiates);
        }
        cursor.close();
        sqLiteDatabase.close();
        return updateList;
    }

    /**
     * Inserts the migrated state rows in one transaction; null or empty lists are skipped.
     */
    private void insertStateValues(List<ContentValues> values) {
        synchronized (LOCK_NAME) {
            if (values == null || values.size() == 0) {
                return;
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "insert record to table : " + STATE_TABLE);
            Logger.debug(TAG, "values = " + values.toString());
            sqLiteDatabase.beginTransaction();
            for (ContentValues value : values) {
                sqLiteDatabase.insert(STATE_TABLE, null, value);
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }

    /**
     * Inserts the migrated user package rows in one transaction; null or empty lists are skipped.
     */
    private void insertUserPackages(List<ContentValues> values) {
        synchronized (LOCK_NAME) {
            if (values == null || values.size() == 0) {
                return;
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "insert record to table : " + USER_PACKAGE_TABLE);
            Logger.debug(TAG, "values = " + values.toString());
            sqLiteDatabase.beginTransaction();
            for (ContentValues value : values) {
                sqLiteDatabase.insert(USER_PACKAGE_TABLE, null, value);
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }
    
    /**
     * Inserts tab rows in one transaction. SQLiteDatabase.insert reports a conflict on the unique
     * epId or zipfolder columns by returning -1, so a duplicate is skipped and the rest still go
     * in; a thrown constraint exception stops the loop but keeps the rows already inserted.
     */
    private void insertTabRecords(List<ContentValues> values) {
        synchronized (LOCK_NAME) {
            if (values == null || values.size() == 0) {
                return;
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "insert record to table : " + TAB_TABLE);
            Logger.debug(TAG, "values = " + values.toString());
            sqLiteDatabase.beginTransaction();
            try {
                for (ContentValues value : values) {
                    sqLiteDatabase.insert(TAB_TABLE, null, value);
                }
            }
            catch (SQLiteConstraintException sqe) {
            } 
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }
    
    /**
     * Writes the state rows built by requestCallback in one transaction; each row is inserted as a
     * new row beside any existing row for the same package.
     */
    private void insertStateRecords(List<ContentValues> values) {
        synchronized (LOCK_NAME) {
            if (values == null || values.size() == 0) {
                return;
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "insert record to table : " + STATE_TABLE);
            Logger.debug(TAG, "values = " + values.toString());
            sqLiteDatabase.beginTransaction();
            for (ContentValues value : values) {
                sqLiteDatabase.insert(STATE_TABLE, null, value);
            }
            sqLiteDatabase.setTransactionSuccessful();
            sqLiteDatabase.endTransaction();
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }

    
    /**
     * Counts every pair of equal entries, by MagicBrowEntry.equals, across the two lists and
     * reports equal when the sizes match and the count equals that size, so order is ignored.
     * Example: [A, B] against [B, A] counts 2 of 2 and gives true; [A, B] against [A, C] counts 1
     * and gives false. A null list never compares equal.
     */
    private boolean isSamePackageList(List<MagicBrowEntry> orginalDatas,
            List<MagicBrowEntry> newDatas) {
        if (orginalDatas == null || newDatas == null) {
            Logger.debug(TAG, "no equals");
            return false;
        }
        else if (newDatas.size() != orginalDatas.size()){
            Logger.debug(TAG, "no equals");
            return false;
        }
        Logger.debug(TAG, "orginalDatas = " + orginalDatas);
        Logger.debug(TAG, "newDatas = " + newDatas);
        int i = 0;
        for (MagicBrowEntry oldPackage : orginalDatas) {
            for (MagicBrowEntry newPackage : newDatas) {
                if (oldPackage.equals(newPackage)) {
                    i++;
                }
            }
        }
        if (i == orginalDatas.size()) {
            Logger.debug(TAG, "equals -- i = " + i);
            return true;
        }
        Logger.debug(TAG, "no equals -- i = " + i);
        return false;
    }
    
    /**
     * Folders with isupdate=1 for the current customer; requestCallback marks them updatable.
     */
    private List<String> queryUpdatingZipFolders() {
        synchronized (LOCK_NAME) {
            List<String> updateZipFolder = new ArrayList<String>();
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String sql = "select " + ZIP_FOLDER + " from " + STATE_TABLE;
            sql += " where " + IS_UPDATE + "=1";
            sql += " and " + COLUMN_CUSTOMER_ID + "=?";
            String currentCustomerId = getCustomerId();
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                currentCustomerId
            });
            while (cursor.moveToNext()) {
                updateZipFolder.add(cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
            }
            Logger.debug(TAG, "get getUserUpdateZipFolder --- " + updateZipFolder.toString());
            cursor.close();
            sqLiteDatabase.close();
            return updateZipFolder;
        }
    }
    
    /**
     * Folders with new=1 for the current customer; requestCallback marks them new.
     */
    private List<String> queryNewZipFolders() {
        synchronized (LOCK_NAME) {
            List<String> newZipFolder = new ArrayList<String>();
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String sql = "select " + ZIP_FOLDER + " from " + STATE_TABLE;
            sql += " where " + NEW + "=1";
            sql += " and " + COLUMN_CUSTOMER_ID + "=?";
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                getCustomerId()
            });
            while (cursor.moveToNext()) {
                newZipFolder.add(cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
            }
            Logger.debug(TAG, "emoticonStateList = " + newZipFolder);
            cursor.close();
            sqLiteDatabase.close();
            return newZipFolder;
        }
    }

    /**
     * Maps each of the current customer's installed folders to its localVersion; a folder found
     * twice keeps the later row. Default rows under common appear only when the current customer
     * is common.
     */
    private Map<String, String> queryLocalVersionMap() {
        synchronized (LOCK_NAME) {
            Logger.debug(TAG, "get local zipfolder and ver");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            Map<String, String> versionMap = new HashMap<String, String>();
            Logger.debug(TAG, "select record to table : " + USER_PACKAGE_TABLE);
            String sql = "select " + ZIP_FOLDER + "," + LOCAL_VERSION_KEY;
            sql += " from " + USER_PACKAGE_TABLE;
            sql += " where " + COLUMN_CUSTOMER_ID + "=?";
            String currentCustomerId = getCustomerId();
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                currentCustomerId
            });
            while (cursor.moveToNext()) {
                versionMap.put(cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)),
                        cursor.getString(cursor.getColumnIndex(LOCAL_VERSION_KEY)));
            }
            Logger.debug(TAG, "local zipfolder and ver data -- " + versionMap.toString());
            cursor.close();
            sqLiteDatabase.close();
            return versionMap;
        }
    }
    
    /**
     * Cancels each stored task with interruption allowed; the tasks stay in taskMap.
     */
    private void cancelAllTasks() {
        if (taskMap != null && taskMap.values() != null) {
            for (AsyncTaskCompat<Void, ProgressInfo, Void> t : taskMap.values()) {
                t.cancel(true);
            }
        }
    }

    /**
     * cacheDir/<zipFolder>, plus /<packageName> when one is given; null for an empty folder name.
     */
    public String getPackagePath(String zipFolder, String packageName) {
        if (StringUtils.isEmpty(zipFolder))
            return null;
        if (StringUtils.isEmpty(packageName)) {
            return cacheDir + File.separator + zipFolder;
        }
        return cacheDir + File.separator + zipFolder + File.separator + packageName;
    }
    
        
    /**
     * An empty localPath means a package zip, stored as temp/<zipfolder>.zip; with no folder
     * either there is no path to derive and the call is dropped. Both flags are false, so the URL
     * is not encoded and deleteIfFailEnable is false.
     */
    private void startDownload(String url, String localPath, String zipfolder, String zipFolder) {
    
        if (StringUtils.isEmpty(localPath)) {
            if (StringUtils.isEmpty(zipfolder))
                return;
            localPath = tempPath + File.separator + zipfolder + ".zip";
        }
        // 是否需要解码
        boolean urlEncodeEnible = false;
        // 启动下载程序 是否把失败文件删掉
        boolean isNeedDelete = false;
        executeDownloadTask(url, localPath, zipfolder, zipFolder, urlEncodeEnible, isNeedDelete);
    
    }

    /**
     * Starts nothing while a task for the same folder is running or pending. A DownloadTask
     * handles images (no folder), the default package install, a folder without a valid install
     * and a package flagged for update; otherwise a LocalPackageTask records the existing folder
     * again. Only tasks with a folder go into taskMap, and each is started with executeParallely.
     */
    private void executeDownloadTask(String url, String localPath, String zipfolder, String zipFolder, boolean urlEncodeEnible,
            boolean isNeedDelete) {
        if (StringUtils.isEmpty(url) || StringUtils.isEmpty(localPath)) {
            Logger.warn(TAG, "url or localpath is null");
            return;
        }
        if (getDownloadState(zipfolder) == STATE_LOADING) {
            return;
        }

        Boolean isDefaultPackage = defaultPackageFlags.get(zipfolder);
        if ((StringUtils.isEmpty(zipfolder)) || (isDefaultPackage != null && isDefaultPackage) ||
                !isLocalPackageValid(zipfolder) || isPackageUpdating(zipfolder)) {
            currentTask = new DownloadTask(zipfolder, zipFolder, url, localPath, urlEncodeEnible,
                    isNeedDelete);
        }
        else {
            Logger.debug(TAG, "local emoticon package is exist");
            currentTask = new LocalPackageTask(zipfolder);
        }
        if (!StringUtils.isEmpty(zipfolder)) {
            taskMap.put(zipfolder, currentTask);
        }
        currentTask.executeParallely(null);
    }

    /**
     * Valid means cacheDir/<zipfolder> is a folder and contains config.json.
     */
    private boolean isLocalPackageValid(String zipfolder) {
        if (StringUtils.isEmpty(zipfolder))
            return false;
        File packageDir = new File(getPackagePath(zipfolder, null));
        File configFile = new File(getPackagePath(zipfolder, CONFIG_FILE_NAME));
        return packageDir.exists() && packageDir.isDirectory() && configFile.exists();
    }

    /**
     * Reads isupdate of the current customer's state row whose epId equals the argument; false
     * without a row.
     */
    private boolean isPackageUpdating(String epId) {
        synchronized (LOCK_NAME) {
            boolean result = false;
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "isUpdateState");
            }
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            Cursor cursor = sqLiteDatabase.query(STATE_TABLE, new String[] {
                IS_UPDATE
            }, EP_ID + "=? and " + COLUMN_CUSTOMER_ID + "=?", new String[] {
                epId, getCustomerId()
            }, null, null, null);

            if (cursor.moveToNext()) {
                result = (cursor.getInt(cursor.getColumnIndex(IS_UPDATE)) == 1);
            }
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "isUpdateState --- " + result);
            }
            cursor.close();
            sqLiteDatabase.close();
            return result;
        }
    }
    
    /**
     * Reports an install result as an event with pid, zipfolder and issuccess 1 or 0. Skipped when
     * either id is empty or when epId equals lastZipName, so the bundled default package install
     * is not reported.
     */
    private void uploadDownloadTrack(String epId,String zipFolder, boolean isSucceeded) {
        if (StringUtils.isEmpty(epId) || StringUtils.isEmpty(zipFolder)) {
            Logger.warn(TAG, "pid is null or zipfolder is null");
            return;
        }
        if (StringUtils.isEqual(epId, lastZipName, false)) {
            return;
        }
        
        Logger.warn(TAG, "upload user track download emoticon");
        JsonParams param = new JsonParams();
        param.put("pid", epId);
        param.put(ZIP_FOLDER, zipFolder);
        param.put("issuccess", isSucceeded ? "1" : "0");
        EventReporter.report(EventReporter.buildEvent("3", param, "下载魔法表情", null));
    }
    
    /**
     * Fetches the gray, color and list tab images for a package into cacheDir/<epId>. Each missing
     * final image is downloaded under its temp name and renamed when complete; with a stored tab
     * row, an image whose URL changed is deleted and fetched again. Example: gid changing from u1
     * to u2 deletes gray.png and downloads u2 to gray_temp.png.
     */
    private void ensurePackageImages(MagicBrowEntry packageInfo, MagicBrowEntry tabInfo) {
        if (packageInfo == null) {
            Logger.debug(TAG, "packageInfo is null");
            return;
        }
        // A null tab row is allowed; only the missing-file checks run then.
        if (tabInfo == null) {
            Logger.debug(TAG, "tabMap is null");
        }
        
        Logger.debug(TAG, packageInfo.epId + "、check picture is exist or need to update");
        // 检查目录是否存在
        ensureDirectory(getPackagePath(packageInfo.epId, null));

        // 下载灰色静态表情配图
        String grayImagePath = cacheDir + File.separator + packageInfo.epId + File.separator
                + GRAY_IMAGE;

        String grayTempImagePath = cacheDir + File.separator + packageInfo.epId + File.separator
                + GRAY_TEMP_IMAGE;

        if (!fileExists(grayImagePath)) {
            Logger.debug(TAG, packageInfo.epId + "、download " + GRAY_IMAGE);
            downloadToFile(packageInfo.gid , grayTempImagePath, null);
        }

        // 下载彩色静态表情配图
        String colorImagePath = cacheDir + File.separator + packageInfo.epId
                + File.separator + COLOR_IMAGE;

        String colorTempImagePath = cacheDir + File.separator + packageInfo.epId + File.separator
                + COLOR_TEMP_IMAGE;

        if (!fileExists(colorImagePath)) {
            Logger.debug(TAG, packageInfo.epId + "、download " + COLOR_IMAGE);
            downloadToFile(packageInfo.cid, colorTempImagePath, null);
        }

        // 下载动态表情配图
        String listImagePath = cacheDir + File.separator + packageInfo.epId + File.separator
                + LIST_IMAGE;

        String listTempImagePath = cacheDir + File.separator + packageInfo.epId + File.separator
                + LIST_TEMP_IMAGE;

        if (!fileExists(listImagePath)) {
            Logger.debug(TAG, packageInfo.epId + "、download " + LIST_IMAGE);
            downloadToFile(packageInfo.lid, listTempImagePath, null);
        }

        // The URL comparisons below need the stored row, and the server entry's gid, cid and lid
        // must be non-null for them.
        if (tabInfo == null) {
            return;
        }
        // 重新下载灰色静态表情配图
        if (!packageInfo.gid.equals(tabInfo.gid)) {
            deleteFile(grayImagePath);
            downloadToFile(packageInfo.gid , grayTempImagePath, null);
        }
        // 重新下载彩色静态表情配图
        if (!packageInfo.cid.equals(tabInfo.cid)) {
            deleteFile(colorImagePath);
            downloadToFile(packageInfo.cid, colorTempImagePath, null);
        }

        // 重新下载动态表情配图
        if (!packageInfo.lid.equals(tabInfo.lid)) {
            deleteFile(listImagePath);
            downloadToFile(packageInfo.lid, listTempImagePath, null);
        }
    }

    private boolean fileExists(String filePath) {
        if (StringUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        if (file.exists()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Image downloads pass no folder, so they are not tracked in taskMap and their completion
     * triggers renameTempImage instead of a download listener.
     */
    private void downloadToFile(String url, String localPath, String packageId) {
        startDownload(url, localPath, packageId, null);
    }
    
    /**
     * Reads name, thumb, image, stbstaticimage, bigimage and sound from each array object,
     * ignoring other keys; each of those values must be a string. epId is genre when given, else
     * the folder name. An empty array gives an empty list, and any JSON error discards the whole
     * result and gives an empty list.
     */
    private List<EmoticonInfo> parseEmoticons(JSONArray emoticons, String epId, String genre, String zipFolder) {
        Logger.debug(TAG, "getEmoticonData : emoticons = " + emoticons.toString());
        List<EmoticonInfo> barDataList = null;
        try {
            for (int i = 0; i < emoticons.length(); i++) {
                if (barDataList == null) {
                    barDataList = new ArrayList<EmoticonInfo>();
                }
                JSONObject emoticon = new JSONObject(emoticons.get(i).toString());
                Iterator<String> keys = emoticon.keys();
                EmoticonInfo barData = new EmoticonInfo();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object object = emoticon.get(key);
                    if (StringUtils.isEqual(key, NAME, false)) {
                        barData.setName((String) object);
                    }
                    else if (StringUtils.isEqual(key, THUMB, false)) {
                        barData.setThumb((String) object);
                    }
                    else if (StringUtils.isEqual(key, IMAGE, false)) {
                        barData.setImage((String) object);
                    }
                    else if (StringUtils.isEqual(key, STB_STATIC_IMAGE, false)) {
                        barData.setStbStaticImage((String) object);
                    }
                    else if (StringUtils.isEqual(key, BIG_IMAGE, false)) {
                        barData.setBigImage((String) object);
                    }
                    else if (StringUtils.isEqual(key, SOUND, false)) {
                        barData.setSound((String) object);
                    }
                }
                if (TextUtils.isEmpty(genre)) {
                    barData.setEpId(epId);
                } else {
                    barData.setEpId(genre);
                }
                barData.setZipFolder(zipFolder);
                Logger.debug(TAG, "barData = " + barData.toString());
                barDataList.add(barData);
            }
            if (barDataList == null) {
                Logger.debug(TAG, "barDataList = null");
                return new ArrayList<EmoticonInfo>();
            }
            else {
                Logger.debug(TAG, "barDataList = " + barDataList.toString());
                return barDataList;
            }
        }
        catch (JSONException je) {
            je.printStackTrace();
            return new ArrayList<EmoticonInfo>();
        }
    }

    private void ensureDirectory(String path) {
        File directory = new File(path);
        if (!directory.exists()) {
            directory.mkdirs();
        }
    }

    /**
     * STATE_READY when the current customer has a user package row for epId, STATE_LOADING while
     * its task is running or pending, and STATE_FAILED otherwise, including when no task exists.
     * Default rows are stored under common, so a default package counts as ready only when the
     * customer id is empty.
     */
    public int getPackageState(String epId) {
        int state = STATE_PENDING;
        if (isPackageExists(epId)) {
            state = STATE_READY;
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "emoticon package state is " + state);
            }
            return state;
        }
        if (StringUtils.isEqual(getTaskStatus(epId), AsyncTask.Status.RUNNING.name(), false)
                || StringUtils.isEqual(getTaskStatus(epId), AsyncTask.Status.PENDING.name(), false)) {
            state = STATE_LOADING;
        }
        else {
            state = STATE_FAILED;
        }
        if (DEBUG_ENABLED) {
            Logger.debug(TAG, "emoticon package state is " + state);
        }
        return state;
    }

    /**
     * Checks for a user package row with this epId owned by the current customer.
     */
    private boolean isPackageExists(String epId) {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String queryPidByEpId = "select _id from " + USER_PACKAGE_TABLE;
            queryPidByEpId += " where (" + EP_ID + "=?";
            queryPidByEpId += " and " + COLUMN_CUSTOMER_ID + "=?)";
            String currentCustomerId = getCustomerId();
            Logger.debug(TAG, queryPidByEpId);
            Cursor cursor = sqLiteDatabase.rawQuery(queryPidByEpId, new String[] {
                epId, currentCustomerId
            });
            boolean isExist = false;
            if (cursor.moveToFirst()) {
                isExist = true;
            }
            cursor.close();
            sqLiteDatabase.close();
            Logger.debug(TAG, "isExist = " + isExist);
            return isExist;
        }
    }

    /**
     * Runs one download through downloadSync in the background and turns the download manager's
     * status callbacks into ProgressInfo updates. A package zip is installed inside the completion
     * callback before success is published; an image download is renamed into place from
     * onProgressUpdate.
     */
    private class DownloadTask extends AsyncTaskCompat<Void, ProgressInfo, Void> {

        /**
         * One object reused for every publish of this task.
         */
        private ProgressInfo progressInfo = new ProgressInfo();

        // 下载任务对应的表情包
        private String zipfolder = null;

        // 下载统计上报使用的表情包目录
        private String zipFolder = null;

        private String url = null;

        private String localPath = null;
        // 是否需要解码
        private boolean urlEncodeEnible = false;
        // 启动下载程序 是否把失败文件删掉
        private boolean isNeedDelete = false;

        public DownloadTask(String zipfolder, String zipFolder, String url, String localPath,
                boolean urlEncodeEnible, boolean isNeedDelete) {
            this.zipfolder = zipfolder;
            this.url = url;
            this.localPath = localPath;
            this.urlEncodeEnible = urlEncodeEnible;
            this.isNeedDelete = isNeedDelete;
        }
        
        /**
         * Works in the background: takes the file name after the last slash, maps the three temp
         * image names to their final names and renames only when the final file is absent;
         * onPostExecute then tells the status listener. Example: <cacheDir>/abc/gray_temp.png
         * becomes <cacheDir>/abc/gray.png; any other name, such as a package zip, does nothing.
         */
        private void renameTempImage(final String source) {
            new AsyncTaskCompat<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    boolean result = false;
                    if (StringUtils.isEmpty(source)) {
                        return result;
                    }
                    File temp = new File(source);
                    if (!temp.exists()) {
                        return result;
                    }
                    String fileName = "";
                    String[] str = source.split("\\/");
                    fileName = str[str.length - 1];
                    String prev = source.substring(0, source.length() - fileName.length());
                    String target = null;
                    if (StringUtils.isEqual(fileName, GRAY_TEMP_IMAGE, false)) {
                        target = prev + GRAY_IMAGE;
                    }
                    else if (StringUtils.isEqual(fileName, COLOR_TEMP_IMAGE, false)) {
                        target = prev + COLOR_IMAGE;
                    }
                    else if (StringUtils.isEqual(fileName, LIST_TEMP_IMAGE, false)) {
                        target = prev + LIST_IMAGE;
                    }
                    if (StringUtils.isEmpty(target)) {
                        return result;
                    }
                    if (!StringUtils.isEqual(source, target, false)) {
                        File image = new File(target);
                        // An existing final image is kept and the temp file stays; the result is
                        // false and no listener is told.
                        if (!image.exists()) {
                            temp.renameTo(image);
                        }
                        else {
                            return result;
                        }
                    }
                    result = true;
                    return result;
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    super.onPostExecute(result);
                    if (result != null && result) {
                        if (statusListener != null) {
                            statusListener.onStatus(LoadStatus.LoadStatus_Complete);
                        }
                    }
                }
            }.executeParallely(null);
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // deleteIfFailEnable set here is overwritten with isNeedDelete below, so the caller's
            // choice applies.
            BaseDownloadParam param = new BaseDownloadParam();
            param.url = url;
            param.localPath = localPath;
            param.deleteIfFailEnable = true;
            // Maps each download status to a progress update. The completion branch runs the
            // install before publishing, so 100 reaches the listener only after the package record
            // was written.
            param.listener = new IOnLoadListener() {
                @Override
                public void onLoad(BaseLoadResult result) {
                    if (result.status == LoadStatus.LoadStatus_Complete) {

                        Logger.debug(TAG,
                                "download successfully" + "url = " + url + "total size = "
                                        + result.totalSize);

                        /* 指定包的下载，则处理 */
                        if (!StringUtils.isEmpty(zipfolder)) {
                            if (unzipAndInstall(localPath, zipfolder)) {
                                progressInfo.status = result.status;
                                progressInfo.progress = 100;
                                progressInfo.message = result.msg;
                                publishProgress(progressInfo);
                            }
                            else {
                                // An unzip, copy or config failure is reported as an error with an
                                // inner code appended to the message.
                                String errInnerCode = InnerErrorCode.addLocalErrNetworkType("0008A1");
                                InnerErrorReporter.report(errInnerCode);
                                progressInfo.status = LoadStatus.LoadStatus_Error;
                                progressInfo.progress = 0;
                                progressInfo.message = StringUtils.appendErrorCode(EmoticonManager.FAILED_MESSAGE, errInnerCode);
                                publishProgress(progressInfo);
                            }
                        }
                        else {
                            progressInfo.status = result.status;
                            progressInfo.progress = 100;
                            progressInfo.message = result.msg;
                            publishProgress(progressInfo);
                        }
                    }
                    else if (result.status == LoadStatus.LoadStatus_Error) {
                        
                        // The code differs between image downloads (no folder) and package
                        // downloads.
                        String errInnerCode = StringUtils.isEmpty(zipfolder) ? InnerErrorCode
                                .addLocalErrNetworkType("0008A0")
                                : InnerErrorCode.addLocalErrNetworkType("0008A2");
                        InnerErrorReporter.report(errInnerCode);
                        if (StringUtils.isEmpty(zipFolder)) {
                            uploadDownloadTrack(zipfolder, zipFolder, false);
                        }
                        // A failed default-package download drops its pending flag, so later calls
                        // do not treat the folder as a default install.
                        if (defaultPackageFlags.containsKey(zipfolder)) {
                            defaultPackageFlags.remove(zipfolder);
                            Logger.debug(TAG, "update download error");
                        }
                        else {
                            Logger.debug(TAG, "normal download error");
                        }
                        progressInfo.status = result.status;
                        progressInfo.progress = 0;
                        progressInfo.message = StringUtils.appendErrorCode(FAILED_MESSAGE, errInnerCode);
                        publishProgress(progressInfo);
                    }
                    else if (result.status == LoadStatus.LoadStatus_Loading) {
                        // Without a total size no percentage can be computed, so the update is
                        // dropped.
                        if (result.totalSize <= 0) {
                            return;
                        }
                        progressInfo.status = result.status;
                        // Whole percent from bytes: 512 of 2048 gives 25. The multiply happens
                        // before the cast, in the type of curSize.
                        progressInfo.progress = (int) (result.curSize * 100 / result.totalSize);
                        progressInfo.message = result.msg;
                        publishProgress(progressInfo);
                    }
                    else if (result.status == LoadStatus.LoadStatus_Cancel) {
                        Logger.debug(TAG, "download pause");
                        if (result.totalSize <= 0) {
                            return;
                        }
                        progressInfo.status = result.status;
                        progressInfo.progress = (int) (result.curSize * 100 / result.totalSize);
                        progressInfo.message = result.msg;
                        publishProgress(progressInfo);
                    }
                    else if (result.status == LoadStatus.LoadStatus_Ready) {
                        Logger.debug(TAG, "download connect");
                        progressInfo.status = result.status;
                        progressInfo.progress = 0;
                        progressInfo.message = result.msg;
                        publishProgress(progressInfo);
                    }
                }
            };
            // 是否需要解码
            param.encodeUrlEnable = urlEncodeEnible;
            // 启动下载程序 是否把失败文件删掉
            param.deleteIfFailEnable = isNeedDelete;
            // Called from the task's background method, which returns only after it ends, so the
            // task counts as running for getDownloadState the whole time.
            HttpDownloadManager.getInstance().downloadSync(param);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        /**
         * Without a folder, or without a listener for it, only a completion matters: it renames
         * the temp image at localPath, which does nothing for a zip. Otherwise the update goes to
         * the folder's listener.
         */
        @Override
        protected void onProgressUpdate(ProgressInfo... values) {
            super.onProgressUpdate(values);
            Logger.debug(TAG, "download percent = " + values[0].progress);
            if (StringUtils.isEmpty(zipfolder) || downloadListeners.get(zipfolder) == null) {
                if (values[0].status == LoadStatus.LoadStatus_Complete) {
                    renameTempImage(localPath);
                }
                return;
            }
            downloadListeners.get(zipfolder).onProgress(values[0].status, values[0].progress,
                    values[0].message);
        }

    }

    /**
     * Mutable carrier of status, percent and message from the background work to onProgressUpdate.
     */
    private static class ProgressInfo {

        public LoadStatus status = LoadStatus.LoadStatus_Ready;

        public int progress = 0;

        public String message = "";

    }

    /**
     * Records a package already unpacked under cacheDir again from its config.json without
     * downloading, then reports complete or an error to the folder's listener.
     */
    private class LocalPackageTask extends AsyncTaskCompat<Void, ProgressInfo, Void> {

        private String zipfolder = null;

        private ProgressInfo progressInfo = new ProgressInfo();

        public LocalPackageTask(String zipfolder) {
            this.zipfolder = zipfolder;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // An empty folder or a failed save both fall through to the error report.
            if (!StringUtils.isEmpty(zipfolder)) {
                String content = readConfigJson(zipfolder);
                if (saveConfigPackage(content, zipfolder)) {
                    progressInfo.status = LoadStatus.LoadStatus_Complete;
                    progressInfo.progress = 100;
                    progressInfo.message = EmoticonManager.COMPLETE_MESSAGE;
                    publishProgress(progressInfo);
                    return null;
                }
            }
            String errInnerCode = InnerErrorCode.addLocalErrNetworkType("0008A2");
            InnerErrorReporter.report(errInnerCode);
            progressInfo.status = LoadStatus.LoadStatus_Error;
            progressInfo.progress = 0;
            progressInfo.message = StringUtils.appendErrorCode(EmoticonManager.FAILED_MESSAGE, errInnerCode);
            publishProgress(progressInfo);
            return null;
        }

        @Override
        protected void onProgressUpdate(ProgressInfo... values) {
            super.onProgressUpdate(values);
            // Updates are dropped when no listener is registered for the folder.
            if (!StringUtils.isEmpty(zipfolder) && downloadListeners.get(zipfolder) != null) {
                downloadListeners.get(zipfolder).onProgress(values[0].status,
                        values[0].progress, values[0].message);
            }
        }

    }

    /**
     * Returns a new list, so callers cannot change tabDataList through it. Before the first server
     * reply or after a failed one it holds only the default package record, if there is one.
     */
    public List<EmoticonGroup> getTabDataList() {
        List<EmoticonGroup> tabDataTempList = new ArrayList<EmoticonGroup>();
        if (tabDataList.size() == 0) {
            EmoticonGroup defaultGroup = getLocalDefaultPackage();
            if (defaultGroup != null) {
                tabDataTempList.add(defaultGroup);
            }
        }
        else {
            tabDataTempList.addAll(tabDataList);
        }
        Logger.debug(TAG, "------------------------");
        Logger.debug(TAG, "tabDataTempList = " + tabDataTempList.toString());
        return tabDataTempList;
    }

    /**
     * Builds a tab entry from the first isdef=1 row whatever its customer, marked disabled and not
     * new; null when there is none.
     */
    private EmoticonGroup getLocalDefaultPackage() {
        synchronized (LOCK_NAME) {
            EmoticonGroup defaultPackage = null;
            Logger.debug(TAG, "get default package");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String queryDefaultPackageSql = "select * from " + USER_PACKAGE_TABLE;
            queryDefaultPackageSql += " where " + IS_DEF + "=1";
            Logger.debug(TAG, queryDefaultPackageSql);
            Cursor cursor = sqLiteDatabase.rawQuery(queryDefaultPackageSql, null);
            if (cursor.moveToFirst()) {
                defaultPackage = new EmoticonGroup();
                defaultPackage.setEpId(cursor.getString(cursor.getColumnIndex(EP_ID)));
                defaultPackage.setEnable(false);
                defaultPackage.setNew(false);
                defaultPackage.setZipFolder(cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
                defaultPackage.setName(cursor.getString(cursor.getColumnIndex(NAME)));
                defaultPackage.setDefault(cursor.getInt(cursor.getColumnIndex(IS_DEF)) == 1);
                defaultPackage.setImageType(cursor.getInt(cursor.getColumnIndex(IMAGE_TYPE)));
                defaultPackage.setEmojiType(cursor.getInt(cursor.getColumnIndex(EMOJI_TYPE)));
            }

            if (defaultPackage != null) {
                Logger.debug(TAG, "local default package -- " + defaultPackage.toString());
            }
            else {
                Logger.debug(TAG, "local default package -- null");
            }

            cursor.close();
            sqLiteDatabase.close();
            return defaultPackage;
        }
    }
    
    /**
     * Appends one map with ver and pid for each row of the current customer or with isdef=1; these
     * maps are what requestData sends.
     */
    private void fillLocalPidVersions(List<Map<String, String>> recordGroups) {
        synchronized (LOCK_NAME) {
            Map<String, String> map = null;
            Logger.debug(TAG, "get local pid and ver");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            Logger.debug(TAG, "select record to table : " + USER_PACKAGE_TABLE);
            String sql = "select " + EP_ID + "," + LOCAL_VERSION_KEY;
            sql += " from " + USER_PACKAGE_TABLE;
            sql += " where " + COLUMN_CUSTOMER_ID + "=?";
            sql += " or " + IS_DEF + "=1";
            String currentCustomerId = getCustomerId();
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                currentCustomerId
            });
            while (cursor.moveToNext()) {
                map = new HashMap<String, String>();
                map.put("ver", cursor.getString(cursor.getColumnIndex(LOCAL_VERSION_KEY)));
                map.put("pid", cursor.getString(cursor.getColumnIndex(EP_ID)));
                Logger.debug(TAG, map.toString());
                recordGroups.add(map);
            }
            Logger.debug(TAG, "local pid and ver data -- " + recordGroups.toString());
            cursor.close();
            sqLiteDatabase.close();
        }
    }
    
    /**
     * Maps zipfolder to an entry holding epId and the two types, for the current customer's rows
     * and the default rows.
     */
    private Map<String, EmoticonGroup> queryLocalTypeMap() {
        synchronized (LOCK_NAME) {
            Map<String, EmoticonGroup> packageTypeDataMap = null;
            Logger.debug(TAG, "get local imagetype and emojitype");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            packageTypeDataMap = new HashMap<String, EmoticonGroup>();
            Logger.debug(TAG, "select record to table : " + USER_PACKAGE_TABLE);
            String sql = "select " + EP_ID + "," + ZIP_FOLDER + "," + IMAGE_TYPE + ",";
            sql += EMOJI_TYPE;
            sql += " from " + USER_PACKAGE_TABLE;
            sql += " where (" + COLUMN_CUSTOMER_ID + "=?";
            sql += " or " + IS_DEF + "=1)";
            String currentCustomerId = getCustomerId();
            EmoticonGroup packageTypeData = null;
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                currentCustomerId
            });
            while (cursor.moveToNext()) {
                packageTypeData = new EmoticonGroup();
                packageTypeData.setEpId(cursor.getString(cursor.getColumnIndex(EP_ID)));
                packageTypeData.setZipFolder(cursor.getString(cursor.getColumnIndex(ZIP_FOLDER)));
                packageTypeData.setImageType(cursor.getInt(cursor.getColumnIndex(IMAGE_TYPE)));
                packageTypeData.setEmojiType(cursor.getInt(cursor.getColumnIndex(EMOJI_TYPE)));
                packageTypeDataMap.put(packageTypeData.getZipFolder(), packageTypeData);
            }
            Logger.debug(TAG, "local imagetype and emojitype data -- " + packageTypeDataMap.toString());
            cursor.close();
            sqLiteDatabase.close();
            return packageTypeDataMap;
        }
    }
    
    /**
     * epIds of the current customer's packages plus the default rows; getBarDataMap parses
     * config.json only for tabs whose epId is in this list.
     */
    private List<String> queryUserPackageIds() {
        synchronized (LOCK_NAME) {
            List<String> usedPackageList = null;
            Logger.debug(TAG, "get user package epId");
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String sql = "select " + EP_ID;
            sql += " from " + USER_PACKAGE_TABLE;
            sql += " where (" + COLUMN_CUSTOMER_ID + "=?";
            sql += " or " + IS_DEF + "=1)";
            String currentCustomerId = getCustomerId();
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, new String[] {
                currentCustomerId
            });
            usedPackageList = new ArrayList<String>();
            while (cursor.moveToNext()) {
                usedPackageList.add(cursor.getString(cursor.getColumnIndex(EP_ID)));
            }
            Logger.debug(TAG, "user package epId -- " + usedPackageList.toString());
            cursor.close();
            sqLiteDatabase.close();
            return usedPackageList;
        }
    }

    /**
     * Maps zipfolder to the stored tab row with its image URLs; requestCallback reads it before
     * clearTabTable so it can compare old and new URLs.
     */
    private Map<String, MagicBrowEntry> queryTabMap() {
        synchronized (LOCK_NAME) {
            Map<String,MagicBrowEntry> barDataList = null;
            barDataList = new HashMap<String,MagicBrowEntry>();
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String sql = "select * from ";
            sql += TAB_TABLE;
            Logger.debug(TAG, sql);
            Cursor cursor = sqLiteDatabase.rawQuery(sql, null);
            MagicBrowEntry tabData = null;
            while (cursor.moveToNext()) {
                tabData = new MagicBrowEntry();
                tabData.epId = cursor.getString(cursor.getColumnIndex(EP_ID));
                tabData.zipFolder = cursor.getString(cursor.getColumnIndex(ZIP_FOLDER));
                tabData.gid = cursor.getString(cursor.getColumnIndex(GID));
                tabData.cid = cursor.getString(cursor.getColumnIndex(CID));
                tabData.lid = cursor.getString(cursor.getColumnIndex(LID));
                barDataList.put(tabData.zipFolder, tabData);
            }
            Logger.debug(TAG, "tabPidMap = " + barDataList.toString());
            cursor.close();
            sqLiteDatabase.close();
            return barDataList;
        }
    }
    
    /**
     * Sets the map to null after clearing it; releaseResources is its only caller.
     */
    private void clearDownloadListeners() {
        if (downloadListeners != null) {
            downloadListeners.clear();
            downloadListeners = null;
        }
    }
    
    /**
     * Rebuilds and returns the shared barDataMap, so a later call clears what an earlier caller
     * holds. Each tab gets an empty list, replaced by its parsed config.json when its epId is an
     * installed package id. A default tab with a known emoji type whose list is still empty is
     * read from the lastZipName folder under its own epId. Example: default record epId 0, folder
     * renamed to abc, tab epId abc; abc is not an installed id, so the list comes from
     * <cacheDir>/abc.
     */
    public Map<String, List<EmoticonInfo>> getBarDataMap() {
        barDataMap.clear();
        List<String> userPackageIds = queryUserPackageIds();
        ArrayList<EmoticonGroup> currentTabDataList = new ArrayList<EmoticonGroup>(getTabDataList());
        for (EmoticonGroup group : currentTabDataList) {
            barDataMap.put(group.getEpId(), new ArrayList<EmoticonInfo>());
            for (String user : userPackageIds) {
                if (StringUtils.isEqual(user, group.getEpId(), false)) {
                    List<EmoticonInfo> barDataList = parseBarData(user, null);
                    barDataMap.put(user, barDataList);
                }
            }
            if (group.isDefault() && group.getEmojiType() != -1) {
                if (barDataMap.get(group.getEpId()).size() == 0) {
                    List<EmoticonInfo> defaultBarDatas = parseBarData(lastZipName, group.getEpId());
                    barDataMap.put(group.getEpId(), defaultBarDatas);
                }
            }
        }
        Logger.debug(TAG, "**************************");
        Logger.debug(TAG, "barDataMap = " + barDataMap.toString());
        return barDataMap;
    }
    
    /**
     * Parses config.json of the folder named by the default record's epId; the map is empty
     * without a default record. getDefaultTabDataList holds at most one entry, so the size check
     * means a record exists.
     */
    public Map<String, List<EmoticonInfo>> getDefaultBarDataMap() {
        Map<String, List<EmoticonInfo>> defaultBarDataMap = new HashMap<String, List<EmoticonInfo>>();
        List<EmoticonGroup> defaultTabDataList = getDefaultTabDataList();
        List<EmoticonInfo> defaultBarDatas = null;
        if (defaultTabDataList.size() == 1) {
            defaultBarDatas = parseBarData(defaultTabDataList.get(0).getEpId(), null);
            defaultBarDataMap.put(defaultTabDataList.get(0).getEpId(), defaultBarDatas);
        }
        Logger.debug(TAG, "**************************");
        Logger.debug(TAG, "defaultBarDataMap = " + defaultBarDataMap.toString() + "-"
                + defaultBarDatas + "-" + defaultTabDataList.toString());
        return defaultBarDataMap;
    }

    /**
     * Zero or one entry: the default package record when present.
     */
    public List<EmoticonGroup> getDefaultTabDataList() {
        List<EmoticonGroup> defaultTabDataList = new ArrayList<EmoticonGroup>();
        EmoticonGroup defaultGroup = getLocalDefaultPackage();
        if (defaultGroup != null) {
            defaultTabDataList.add(defaultGroup);
        }
        Logger.debug(TAG, "------------------------");
        Logger.debug(TAG, "defaultTabDataList = " + defaultTabDataList.toString());
        return defaultTabDataList;
    }
    
    /**
     * Clears new on the current customer's state row whose epId equals the given folder name; with
     * no such row nothing changes.
     */
    public void clearNewState(String zipfolder) {
        synchronized (LOCK_NAME) {
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getWritableDatabase();
            Logger.debug(TAG, "upadte new state to table : " + STATE_TABLE);
            ContentValues value = new ContentValues();
            value.put(NEW, 0);
            sqLiteDatabase.update(STATE_TABLE, value, EP_ID + "=? and " + COLUMN_CUSTOMER_ID + "=?",
                    new String[] {
                            zipfolder, getCustomerId()
                    });
            Logger.debug(TAG, "insert successfully");
            sqLiteDatabase.close();
        }
    }

    /**
     * Rereads the customer id from the profile: clears the cached server list so the next reply
     * rebuilds the tabs, and migrates that customer's legacy database if one exists. tabDataList
     * is kept until that reply.
     */
    public void emptyBufferData() {
        Logger.debug(TAG, "empty buffer data");
        clearAvailablePackages();
        customerDbHelper = null;
        customerId = EvAppState.getInstance().getProfile().getCustomerId();
        Logger.debug(TAG, "customerId = " + customerId);
        if (StringUtils.isEmpty(customerId)) {
            if (databaseExists(COMMON_DB)) {
                customerDbHelper = new DatabaseHelper(appContext, COMMON_DB, null, 1);
                copyDbData();
                deleteDatabase(COMMON_DB);
            }
        }
        else {
            if (databaseExists(customerId + DB_SUFFIX)) {
                customerDbHelper = new DatabaseHelper(appContext, customerId + DB_SUFFIX, null, 1);
                copyDbData();
                deleteDatabase(customerId + DB_SUFFIX);
            }
        }
    }

    /**
     * Installs the bundled defaultpackagemobile.zip asset once. When Emoticon.db already has a
     * default record, only the preference is set. Otherwise the asset is copied to
     * temp/<lastZipName>.zip, the folder is flagged as a default install so saveConfigPackage
     * stores isdef=1, and unzipAndInstall installs it; only success sets the preference, so a
     * failure is tried again on the next construction.
     */
    private void copyDefaultPackage() {
        SharedPreferences sp = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (DEBUG_ENABLED) {
            Logger.info(TAG, "解压=" + sp.getBoolean(PREF_IS_DEFAULT_COPY, false));
        }
        // 初始化默认表情包
        if (!sp.getBoolean(PREF_IS_DEFAULT_COPY, false)) {
            if (hasDefaultPackage()) {
                Logger.debug(TAG, "default emoticon package is exist");
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean(PREF_IS_DEFAULT_COPY, true);
                editor.commit();
            }
            else {
                String file_name = lastZipName;
                String tempPath1 = tempPath + File.separator + file_name + ".zip";
                File zipFile = new File(tempPath1);
                if (!zipFile.exists()) {
                    try {
                        zipFile.createNewFile();
                    }
                    catch (IOException ioe) {
                        ioe.printStackTrace();
                    }
                }
                FileOutputStream outputStream = null;
                InputStream inputStream = null;
                try {
                    outputStream = new FileOutputStream(zipFile);
                    // Set before the install so saveConfigPackage sees it; removed after
                    // unzipAndInstall whatever its result.
                    defaultPackageFlags.put(file_name, true);
                    String fileName = "defaultpackagemobile.zip";
                    inputStream = appContext.getAssets().open(fileName);
                    byte[] b = new byte[1024];
                    int len = 0;
                    // Copies in 1024-byte chunks until read returns 0 or less.
                    do {
                        len = inputStream.read(b);
                        if (len <= 0)
                            break;
                        outputStream.write(b, 0, len); // 写入
                    } while (true);
                    outputStream.flush();
                    inputStream.close();
                    outputStream.close();
                    if (unzipAndInstall(tempPath1, file_name)) {
                        Logger.debug(TAG, "init default emoticon package successfully");
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(PREF_IS_DEFAULT_COPY, true);
                        editor.commit();
                    }
                    else {
                        Logger.debug(TAG, "init default emoticon package failed");
                    }
                    defaultPackageFlags.remove(file_name);
                }
                catch (FileNotFoundException fne) {
                    fne.printStackTrace();
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                }
                finally {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Schema of the legacy per-customer databases. They are opened only after databaseExists finds
     * the file, so onCreate does not run for them; their rows are copied into Emoticon.db and the
     * files deleted.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            Logger.debug(TAG, "create DatabaseHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Logger.debug(TAG, "create database and tables");

            Logger.debug(TAG, "create table " + EmoticonManager.TAB_TABLE);
            String sql = "CREATE TABLE " + EmoticonManager.TAB_TABLE + " (";
            sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += EmoticonManager.EP_ID + " TEXT UNIQUE";
            sql += ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table " + EmoticonManager.AVAILABLE_PACKAGE_TABLE);
            sql = "CREATE TABLE " + EmoticonManager.AVAILABLE_PACKAGE_TABLE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "latestVersion TEXT,"
                    + "epId TEXT UNIQUE,"
                    + "name TEXT,"
                    + "enable INTEGER,"
                    + "new INTEGER,"
                    + "owned INTEGER,"
                    + "zipId TEXT,"
                    + "gid TEXT,"
                    + "cid TEXT,"
                    + "lid TEXT,"
                    + "zipfolder TEXT UNIQUE,"
                    + "isdef INTEGER ,"
                    + "isupdate INTEGER"
                    + ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table " + EmoticonManager.USER_PACKAGE_TABLE);
            sql = "CREATE TABLE " + EmoticonManager.USER_PACKAGE_TABLE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "localVersion TEXT,"
                    + "epId TEXT UNIQUE,"
                    + "name TEXT,"
                    + "zipfolder TEXT UNIQUE,"
                    + "imagetype INTEGER,"
                    + "emojitype INTEGER,"
                    + "isdef INTEGER"
                    + ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table " + EmoticonManager.STATE_TABLE);
            sql = "CREATE TABLE " + EmoticonManager.STATE_TABLE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "epId TEXT UNIQUE,"
                    + "new INTEGER"
                    + ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table Emoticon");
            sql = "CREATE TABLE Emoticon (";
            sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += EmoticonManager.EP_ID + " TEXT,";
            sql += EmoticonManager.NAME + " TEXT,";
            sql += EmoticonManager.ZIP_FOLDER + " TEXT,";
            sql += EmoticonManager.THUMB + " TEXT,";
            sql += EmoticonManager.IMAGE + " TEXT,";
            sql += EmoticonManager.STB_STATIC_IMAGE + " TEXT,";
            sql += EmoticonManager.BIG_IMAGE + " TEXT,";
            sql += EmoticonManager.SOUND + " TEXT";
            sql += ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create database and tables successfully");
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
        }

    }
    
    /**
     * Schema of Emoticon.db at version 1. The tab table keeps epId and zipfolder unique; the user
     * package and state tables do not, and their rows are told apart by the customerId column.
     */
    public static class EmoticonDatabaseHelper extends SQLiteOpenHelper {

        public EmoticonDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
            Logger.debug(TAG, "create EmoticonDatabaseHelper");
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            Logger.debug(TAG, "create database and tables");

            Logger.debug(TAG, "create table " + TAB_TABLE);
            String sql = "CREATE TABLE " + TAB_TABLE + " (";
            sql += "_id INTEGER PRIMARY KEY AUTOINCREMENT,";
            sql += EP_ID + " TEXT UNIQUE,";
            sql += ZIP_FOLDER + " TEXT UNIQUE,";
            sql += GID + " TEXT,";
            sql += CID + " TEXT,";
            sql += LID + " TEXT";
            sql += ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table " + USER_PACKAGE_TABLE);

            sql = "CREATE TABLE "
                    + USER_PACKAGE_TABLE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "customerId TEXT,"
                    + "localVersion TEXT,"
                    + "epId TEXT,"
                    + "name TEXT,"
                    + "zipfolder TEXT,"
                    + "imagetype INTEGER,"
                    + "emojitype INTEGER,"
                    + "isdef INTEGER" + ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create table " + STATE_TABLE);

            sql = "CREATE TABLE " + STATE_TABLE
                    + " ("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "customerId TEXT,"
                    + "epId TEXT,"
                    + "zipfolder TEXT,"
                    + "new INTEGER,"
                    + "isupdate INTEGER" + ")";
            sqLiteDatabase.execSQL(sql);

            Logger.debug(TAG, "create database and tables successfully");
        }

        @Override
        public void onUpgrade(SQLiteDatabase arg0, int arg1, int arg2) {
        }

    }
    
    /**
     * True when any isdef=1 row exists, whatever its customer.
     */
    private boolean hasDefaultPackage() {
        synchronized (LOCK_NAME) {
            boolean isExist = false;
            SQLiteDatabase sqLiteDatabase = emoticonDbHelper.getReadableDatabase();
            String queryDeafultPackage = "select _id from " + USER_PACKAGE_TABLE
                    + " where " + IS_DEF + "=1";
            Cursor cursor = null;
            Logger.debug(TAG, queryDeafultPackage);
            cursor = sqLiteDatabase.rawQuery(queryDeafultPackage, null);
            if (cursor.moveToFirst()) {
                isExist = true;
            }
            cursor.close();
            sqLiteDatabase.close();
            Logger.debug(TAG, "isExist = " + isExist);
            return isExist;
        }
    }

    /**
     * Reads config.json of the folder with a byte stream and returns the trimmed text, or null
     * when the file cannot be opened or read.
     */
    private String readConfigBytes(String zipfolder) {
        long startTime = System.currentTimeMillis();
        if (DEBUG_ENABLED) {
            Logger.debug(TAG, "time -- " + startTime);
        }
        FileInputStream fin = null;
        String content = null;
        try {
            fin = new FileInputStream(getPackagePath(zipfolder, CONFIG_FILE_NAME));
            byte[] bs = new byte[1024];
            StringBuffer sb = new StringBuffer();
            while (fin.read(bs) != -1) {
                sb.append(new String(bs));
            }
            content = sb.toString().trim();
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "time -- " + (System.currentTimeMillis() - startTime));
                Logger.debug(TAG, CONFIG_FILE_NAME + " content : " + content);
            }
        }
        catch (FileNotFoundException fne) {
            fne.printStackTrace();
        }
        catch (IOException ie) {
            ie.printStackTrace();
        }
        finally {
            if (fin != null) {
                try {
                    fin.close();
                }
                catch (IOException ieo) {
                    ieo.printStackTrace();
                }
            }
        }
        return content;
    }
    
    /**
     * Reads cacheDir/<zipfolder>/config.json line by line and joins the lines without separators
     * before trimming; line breaks in valid JSON only separate tokens, so parsing is unaffected.
     * Returns null when the file does not exist or cannot be read.
     */
    private String readConfigJson(String zipfolder)
    {
        String content = null;
        FileReader fr = null;
        BufferedReader br = null;
        long startTime = System.currentTimeMillis();
        if (DEBUG_ENABLED) {
            Logger.debug(TAG, "time -- " + startTime);
        }
        try {
            fr = new FileReader(getPackagePath(zipfolder, CONFIG_FILE_NAME));
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "time -- " + fr.toString());
            }
            br = new BufferedReader(fr);
            StringBuffer sb = new StringBuffer();
            String str = null;
            while ((str = br.readLine()) != null) {
                sb.append(str);
            }
            content = sb.toString().trim();
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "time -- " + (System.currentTimeMillis() - startTime));
                Logger.debug(TAG, CONFIG_FILE_NAME + " content : " + content);
            }
        }
        catch (FileNotFoundException fne) {
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "time -- " + "文件不存在");
            }
            fne.printStackTrace();
        }
        catch (IOException ie) {
            if (DEBUG_ENABLED) {
                Logger.debug(TAG, "time -- " + "IO异常");
            }
            ie.printStackTrace();
        }
        finally {
            if (fr != null) {
                try {
                    fr.close();
                }
                catch (IOException ieo) {
                    ieo.printStackTrace();
                }
            }
            if (br != null) {
                try {
                    br.close();
                }
                catch (IOException ieo) {
                    ieo.printStackTrace();
                }
            }
        }
        return content;
    }
    
    /**
     * STATE_LOADING while the folder's task is running or pending, otherwise STATE_FAILED, also
     * when no task was stored; executeDownloadTask uses it to avoid starting a second task for the
     * same folder.
     */
    private int getDownloadState(String packageName) {
        int state = EmoticonManager.STATE_PENDING;
        if (StringUtils.isEqual(getTaskStatus(packageName), AsyncTask.Status.RUNNING.name(), false)
                || StringUtils.isEqual(getTaskStatus(packageName), AsyncTask.Status.PENDING.name(), false)) {
            state = EmoticonManager.STATE_LOADING;
        }
        else {
            state = EmoticonManager.STATE_FAILED;
        }
        return state;
    }

}
