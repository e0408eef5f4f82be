/*
 * Queues error-code reports in a local SQLite table and uploads them in batches on the service's
 * worker thread. An ACTION_ADD intent serializes its parcelable extra to JSON and inserts it. It
 * moves on to uploading only once at least MIN_RECORD_COUNT rows are stored; any other action goes
 * straight to uploading. Each upload reads up to BATCH_SIZE of the oldest rows, sends them as one
 * array request of type "7" through EventReporter, and deletes those rows only when the reply has
 * error code zero. A failed send records lastFailureTime, which is static and so shared by every
 * instance in the process, and blocks further uploads for RETRY_INTERVAL_MS.
 */
package com.cynonex.Common.innererror;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.cynonex.Common.R;
import com.cynonex.Common.report.EventReporter;
import com.cynonex.EvSDK.EvSDKNetImpl.NetProxy.EvNetPacket;
import com.cynonex.EvUtils.JsonParams;
import com.cynonex.EvUtils.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class InnerErrCodeReportService extends IntentService {
    public final static String EXTRA_DATA = "data";
    @SuppressWarnings("unused")
    private static final String TAG = InnerErrCodeReportService.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final int MIN_RECORD_COUNT = 3;//累计达到该数量才提交
    private static final int BATCH_SIZE=20;//数据库中一次查询最大数量
    /**
     * Static so the back-off survives the service being destroyed and recreated within the same
     * process; -1 means no failure is pending.
     */
    private static long lastFailureTime=-1;//上次提交失败的时间
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    private static final long RETRY_INTERVAL_MS= 2*60*1000;//失败重试间隔
    /**
     * Created in onCreate and closed in onDestroy.
     */
    private SQLiteOpenHelper dbHelper;
    private Gson gson;
    public final static String ACTION_REPORT = "report";
    public final static String ACTION_ADD = "add";
    public static final String CHANNEL_ID = "service_01";

    public InnerErrCodeReportService() {
        super(InnerErrCodeReportService.class.getSimpleName());
    }

    /**
     * On API 26 and above the service runs in the foreground under its own channel. The database
     * helper and Gson are created first.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        dbHelper=new ReportDbHelper(this);
        gson=new Gson();
        // sdk>=26 需要设置channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), importance);
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager == null) {
                return;
            }
            notificationManager.createNotificationChannel(notificationChannel);
            // 把这个服务设置为前台服务，会有常驻通知
            startForeground(107, new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setAutoCancel(true)
                    .setContentTitle("service")
                    .setOngoing(true)
                    .setPriority(2)
                    .build());
        }
    }

    @Override
    public void onDestroy() {
        // 清除 服务 前置优先级
        stopForeground(true);
        dbHelper.close();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Cursor cursor=null;
        // One database handle serves both the insert and the upload loop, and it is closed before
        // each return from this method.
        SQLiteDatabase db=dbHelper.getWritableDatabase();
        if(ACTION_ADD.equals(intent.getAction())){
            InnerErrorCodeReportData errInfo= intent.getParcelableExtra(EXTRA_DATA);
            ContentValues content=new ContentValues();
            content.put("content",gson.toJson(errInfo));
            db.insert("report_content",null,content);
            // The query is limited to MIN_RECORD_COUNT rows, so its count reaches at most 3, which
            // is all that is needed to test the threshold; with 2 stored rows the count is 2 and
            // the method returns without uploading.
            cursor=db.query("report_content",new String[]{"_id"},
                    null,null,null,null,null,String.valueOf(MIN_RECORD_COUNT));
            if(cursor==null||cursor.getCount()<MIN_RECORD_COUNT){
                if(cursor!=null){
                    cursor.close();
                }
                db.close();
                return;
            }
        }
        if(cursor!=null){
            cursor.close();
        }
        // A failure at time T suppresses uploads until T + 120000 ms: a call 60 s after the
        // failure returns early, while one at 130 s tries again. The > 0 test skips the check
        // while the value is -1.
        if(lastFailureTime>0){
            if((System.currentTimeMillis()-lastFailureTime)<RETRY_INTERVAL_MS){
                db.close();
                return;
            }
        }
        //每次取一批记录上传，成功后删除
        while ((cursor=db.query("report_content",null,null,
                null,null,null,"_id ASC",String.valueOf(BATCH_SIZE)))!=null &&
                cursor.getCount()!=0){
            JsonParams reqParam=new JsonParams();
            reqParam.isArray=true;//以数组形式提交
            // Ids of exactly the rows sent in this batch, so the delete step removes those and
            // nothing else.
            List<Integer> rowIds=new ArrayList<>(cursor.getCount());
            while (cursor.moveToNext()){
                rowIds.add(cursor.getInt(cursor.getColumnIndex("_id")));
                String json=cursor.getString(cursor.getColumnIndex("content"));
                InnerErrorCodeReportData reportData=gson.fromJson(json,InnerErrorCodeReportData.class);
                JsonParams param=new JsonParams();
                param.put("time",reportData.a);
                param.put("innererrorcode",reportData.b);
                param.put("errorcode",reportData.c);
                param.put("errormessage",reportData.d);
                param.put("customerid",reportData.e);
                param.put("companycode",reportData.f);
                param.put("roomid",reportData.g);
                param.put("roomname",reportData.h);
                param.put("sessionid",reportData.i);
                reqParam.addChild(param);
            }
            cursor.close();
            EventReporter.ReportRequest request=new EventReporter.ReportRequest();
            request.type="7";
            request.params=reqParam;
            EvNetPacket packet=EventReporter.report(request);
            // A null packet and a non-zero error code are both treated as failure and start the
            // back-off.
            if(null==packet||packet.errorCode!=0){
                lastFailureTime=System.currentTimeMillis();
                db.close();
                return;
            }
            // The deletes run in one transaction: if any of them throws, setTransactionSuccessful
            // is skipped and endTransaction rolls back the whole batch, so none of its rows is
            // removed.
            db.beginTransaction();
            try {
                for(int id:rowIds){
                    db.delete("report_content", "_id=?",
                            new String[]{String.valueOf(id)});
                }
                db.setTransactionSuccessful();
            }catch (Exception e){
                e.printStackTrace();
                Logger.log(TAG, e.toString());
            }
            db.endTransaction();
            // A successful batch clears any earlier back-off.
            lastFailureTime=-1;
        }
        if(cursor!=null){
            cursor.close();
        }
        db.close();
    }
}
