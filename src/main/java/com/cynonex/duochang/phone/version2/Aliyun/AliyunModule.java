/*
 * Forwards log entries from JavaScript to Aliyun Log Service producer clients, each registered
 * under a caller-chosen name. config builds a persistent LogProducerClient and stores it in a
 * lazily created map, destroying any client it replaces. addLog turns each field of a ReadableMap
 * into a string, with nested maps serialized by map2JSON, and sends the entry through the client
 * registered under the given name. config must therefore run for a name before addLog uses that
 * name.
 */
package com.cynonex.duochang.phone.version2.Aliyun;

import android.util.Log;

import com.aliyun.sls.android.producer.LogProducerCallback;
import com.aliyun.sls.android.producer.LogProducerClient;
import com.aliyun.sls.android.producer.LogProducerConfig;
import com.aliyun.sls.android.producer.LogProducerException;
import com.aliyun.sls.android.producer.LogProducerResult;
import com.cynonex.duochang.phone.version2.MainApplication;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AliyunModule extends ReactContextBaseJavaModule {
    private static final String TAG = "AliyunModule";

    private ReactApplicationContext context;
    /**
     * Null until config first runs; keyed by the name that callers pass to both config and addLog.
     */
    private HashMap<String, LogProducerClient> clients;

    public AliyunModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.context = reactContext;
    }

    @Override
    public String getName() {
        return "AliyunModule";
    }
    

    @ReactMethod
    public void init(String AppKey) {
        // Only writes a log line; AppKey is not used and no client is created here.
        Log.i(TAG, "init");
        
    }

    @ReactMethod
    public void config(String name,String endpoint, String project, String accessKeyID, String accessKeySecret, String token){
        if(this.clients == null){
            this.clients = new HashMap<String, LogProducerClient>();
        }
        
        try {
            LogProducerConfig config = new LogProducerConfig(endpoint, project, accessKeyID, accessKeySecret, token);
            // Logs are buffered in a per-name file under the app files directory, e.g. name "app"
            // uses aliyun_logs_app.dat, capped at 10 files of 1024 * 1024 bytes and 65536 logs.
            config.setPersistent(1);
            config.setPersistentFilePath(MainApplication.getInstance().getFilesDir() + "/aliyun_logs_" + name + ".dat");
            config.setPersistentMaxFileCount(10);
            config.setPersistentMaxFileSize(1024 * 1024);
            config.setPersistentMaxLogCount(65536);
            
            // The callback only writes the send outcome, request id, log count and byte count to
            // logcat.
            LogProducerClient client = new LogProducerClient(config, new LogProducerCallback() {
                @Override
                public void onCall(int resultCode, String errorMessage, String requestId, int count, int sendBytes) {
                    Log.d("LogProducerCallback", String.format("%s %s %s %s %s", LogProducerResult.fromInt(resultCode), errorMessage, requestId, count, sendBytes));
                }
            });
            // A repeated name replaces the earlier client in the map, and the earlier client is destroyed.
            LogProducerClient previous = this.clients.put(name,client);
            if (previous != null) {
                previous.destroyLogProducer();
            }
        } catch (LogProducerException e) {
            // If the config or client cannot be built, the exception is only printed and the map
            // is left unchanged, so an earlier client under the same name stays registered.
            e.printStackTrace();
        }
    }


    /**
     * Converts a ReadableMap into a JSON object string whose values are all strings. Nested maps
     * recurse, so a child becomes an escaped JSON string inside its parent, e.g. {a: {b: 1}}
     * yields {"a":"{\"b\":\"1\"}"}. Keys of type Null match no branch and are dropped.
     */
    private String map2JSON(ReadableMap map) throws JSONException {
        JSONObject personObj = new JSONObject();
        ReadableMapKeySetIterator iterator = map.keySetIterator();

        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
          
            if(ReadableType.Array == map.getType(key)){
              personObj.put(key, map.getArray(key).toString());
            } else if(ReadableType.Boolean == map.getType(key)){
              personObj.put(key, String.valueOf(map.getBoolean(key)));
    
            } else if(ReadableType.Number == map.getType(key)){
              // Numbers pass through getInt before becoming strings, e.g. 42 becomes "42".
              personObj.put(key, String.valueOf(map.getInt(key)));
    
            } else if(ReadableType.String == map.getType(key)){
              personObj.put(key, map.getString(key));
    
            } else if(ReadableType.Map == map.getType(key)){
              personObj.put(key, map2JSON(map.getMap(key)));
            }
        }
        
        return personObj.toString();
    }
    @ReactMethod
    public void addLog(String name, ReadableMap content){
        
        // Applies the same per-type conversion as map2JSON, but each key becomes a content field
        // of one log entry; only nested maps go through map2JSON, and if that throws, the key is
        // left out of the entry.
        com.aliyun.sls.android.producer.Log log = new com.aliyun.sls.android.producer.Log();
        ReadableMapKeySetIterator iterator = content.keySetIterator();

        while (iterator.hasNextKey()) {
          String key = iterator.nextKey();
          
          if(ReadableType.Array == content.getType(key)){
            log.putContent(key, content.getArray(key).toString());
          } else if(ReadableType.Boolean == content.getType(key)){
            log.putContent(key, String.valueOf(content.getBoolean(key)));

          } else if(ReadableType.Number == content.getType(key)){
            log.putContent(key, String.valueOf(content.getInt(key)));

          } else if(ReadableType.String == content.getType(key)){
            log.putContent(key, content.getString(key));

          } else if(ReadableType.Map == content.getType(key)){
            
              try{
                log.putContent(key, map2JSON(content.getMap(key)));
              } catch (JSONException e){
                e.printStackTrace();
              }
          }
        }
        // Requires that config has registered this name: before any config the map is null, and an
        // unknown name yields a null client, so either case throws here. The addLog result is only
        // written to logcat.
        Log.d("LogProducerResult", this.clients.get(name).addLog(log).toString());
        
    }
}
