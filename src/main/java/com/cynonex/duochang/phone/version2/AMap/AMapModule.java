/*
 * Exposes map-style calls to JavaScript through the React Native bridge under the name
 * "AMapModule". Every method that takes a Promise resolves it at once with a fixed result built
 * from Arguments maps and arrays. Those results hold zero counts, empty lists, empty strings and
 * 0.0 coordinates, and none of the query or location arguments is read. The constructor also
 * publishes the bridge context in a static field.
 */
package com.cynonex.duochang.phone.version2.AMap;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

public class AMapModule extends ReactContextBaseJavaModule {

  private static final String TAG = AMapModule.class.getSimpleName();
  /**
   * Overwritten by every constructor call, so it holds the context of the most recently created
   * module; being static and public, it is reachable without a module instance.
   */
  public static ReactApplicationContext sReactApplicationContext;

  private Promise onceLocationPromise;
  private Promise poiSearchPromise;
  private Promise geocodeSearchPromise;
  private Promise reGeocodeSearchPromise;
  private Promise tipSearchPromise;
  private Promise districtSearchPromise;


  public AMapModule(ReactApplicationContext reactContext) {
    super(reactContext);
    sReactApplicationContext = reactContext;
  }

  @Override
  public String getName() {
    // JavaScript finds the module by this exact string, so renaming it changes the key under
    // NativeModules.
    return "AMapModule";
  }

  @ReactMethod
  public void init(String appKey) {
    // Only writes a log line; appKey is neither stored nor passed anywhere.
    Log.i(TAG, "init");
  }

  @ReactMethod
  public void getDistance(ReadableMap startLocation, ReadableMap endLocation, final Promise promise) {
    // Resolves 0 for any pair of locations; neither map is read, so null or malformed arguments do
    // not make this call fail.
    promise.resolve(0);
  }

  @ReactMethod
  public void searchTips(ReadableMap queryOptions, final Promise promise) {
    // Resolves {count: 0, tips: []} whatever queryOptions contains.
    WritableMap tipsResult = Arguments.createMap();
    tipsResult.putInt("count", 0);
    tipsResult.putArray("tips", Arguments.createArray());
    promise.resolve(tipsResult);
  }

  @ReactMethod
  public void searchAroundPOIs(ReadableMap queryOptions, final Promise promise) {
    // The resolved shape is {count: 0, pois: [], suggestion: {keywords: [], cities: []}}, with the
    // suggestion map nested under the outer result.
    WritableMap poiSuggestionResult = Arguments.createMap();
    poiSuggestionResult.putArray("keywords", Arguments.createArray());
    poiSuggestionResult.putArray("cities", Arguments.createArray());

    WritableMap poiSearchResult = Arguments.createMap();
    poiSearchResult.putInt("count", 0);
    poiSearchResult.putArray("pois", Arguments.createArray());
    poiSearchResult.putMap("suggestion", poiSuggestionResult);
    promise.resolve(poiSearchResult);
  }

  @ReactMethod
  public void searchPOIById(ReadableMap queryOptions, final Promise promise) {
    // Builds the same shape as searchAroundPOIs, whatever id or options queryOptions carries.
    WritableMap poiSuggestionResult = Arguments.createMap();
    poiSuggestionResult.putArray("keywords", Arguments.createArray());
    poiSuggestionResult.putArray("cities", Arguments.createArray());

    WritableMap poiSearchResult = Arguments.createMap();
    poiSearchResult.putInt("count", 0);
    poiSearchResult.putArray("pois", Arguments.createArray());
    poiSearchResult.putMap("suggestion", poiSuggestionResult);
    promise.resolve(poiSearchResult);
  }

  @ReactMethod
  public void searchGeocode(ReadableMap queryOptions, final Promise promise) {
    // Resolves {count: 0, geocodes: []}.
    WritableMap geocodeSearchResult = Arguments.createMap();
    geocodeSearchResult.putInt("count", 0);
    geocodeSearchResult.putArray("geocodes", Arguments.createArray());
    promise.resolve(geocodeSearchResult);
  }

  @ReactMethod
  public void searchReGeocode(ReadableMap queryOptions, final Promise promise) {

    // The result is assembled from the innermost map outward: location goes into streetNumber,
    // streetNumber into addressComponent, addressComponent into regeocode, and regeocode into the
    // wrapper that is resolved.
    WritableMap locationResult = Arguments.createMap();
    locationResult.putDouble("latitude", 0.000000);
    locationResult.putDouble("longitude", 0.000000);

    WritableMap streetNumberResult = Arguments.createMap();
    streetNumberResult.putString("street", "");
    streetNumberResult.putString("number", "");
    streetNumberResult.putMap("location", locationResult);
    streetNumberResult.putDouble("distance", 0);
    streetNumberResult.putString("direction", "");

    WritableMap addressComponentResult = Arguments.createMap();
    addressComponentResult.putString("country", "");
    addressComponentResult.putString("countryCode", "");
    addressComponentResult.putString("province", "");
    addressComponentResult.putString("city", "");
    addressComponentResult.putString("citycode", "");
    addressComponentResult.putString("district", "");
    addressComponentResult.putString("adcode", "");
    addressComponentResult.putString("township", "");
    addressComponentResult.putString("towncode", "");
    addressComponentResult.putString("neighborhood", "");//poi 的区域；
    addressComponentResult.putString("building", "");//驻地
    addressComponentResult.putMap("streetNumber", streetNumberResult);
    addressComponentResult.putArray("businessAreas", Arguments.createArray());

    // The resolved object's single top-level key is regeocode, whose address string is empty and
    // whose road, intersection, POI and AOI lists are all empty.
    WritableMap regeocodeResult = Arguments.createMap();
    regeocodeResult.putString("formattedAddress", "");
    regeocodeResult.putMap("addressComponent", addressComponentResult);
    regeocodeResult.putArray("roads", Arguments.createArray());
    regeocodeResult.putArray("roadinters", Arguments.createArray());
    regeocodeResult.putArray("pois", Arguments.createArray());
    regeocodeResult.putArray("aois", Arguments.createArray());

    WritableMap regeocodeSearchResult = Arguments.createMap();
    regeocodeSearchResult.putMap("regeocode", regeocodeResult);
    promise.resolve(regeocodeSearchResult);
  }

  @ReactMethod
  public void searchDistrict(ReadableMap queryOptions, final Promise promise) {
    // Resolves {count: 0, districts: []}.
    WritableMap districtResult = Arguments.createMap();
    districtResult.putInt("count", 0);
    districtResult.putArray("districts", Arguments.createArray());
    promise.resolve(districtResult);
  }

  @ReactMethod
  public void getOnceLocationInfo(ReadableMap onceLocationOptions, final Promise promise) throws Exception {
    // errorCode is 0 and errorInfo is empty, while every coordinate and measurement below is 0 and
    // every text field is empty.
    WritableMap locationResult = Arguments.createMap();
    locationResult.putDouble("latitude", 0.000000);
    locationResult.putDouble("longitude", 0.000000);

    WritableMap onceLocationResult = Arguments.createMap();
    onceLocationResult.putInt("errorCode", 0);
    onceLocationResult.putString("errorInfo", "");

    // Coordinates appear twice, as the nested location map and as top-level latitude and
    // longitude, both 0.0.
    onceLocationResult.putMap("location", locationResult);
    onceLocationResult.putDouble("latitude", 0.000000);
    onceLocationResult.putDouble("longitude", 0.000000);
    onceLocationResult.putDouble("accuracy", 0);
    onceLocationResult.putDouble("altitude", 0);
    onceLocationResult.putDouble("speed", 0);
    onceLocationResult.putDouble("bearing", 0);
    onceLocationResult.putString("buildingId", "");
    onceLocationResult.putString("floor", "");
    onceLocationResult.putString("address", "");
    onceLocationResult.putString("country", "");
    onceLocationResult.putString("province", "");
    onceLocationResult.putString("city", "");
    onceLocationResult.putString("district", "");
    onceLocationResult.putString("street", "");
    onceLocationResult.putString("streetNum", "");
    onceLocationResult.putString("cityCode", "");
    onceLocationResult.putString("adCode", "");
    onceLocationResult.putString("poiName", "");
    onceLocationResult.putString("aoiName", "");
    onceLocationResult.putInt("gpsAccuracyStatus", 0);
    onceLocationResult.putInt("locationType", 0);
    onceLocationResult.putString("locationDetail", "");
    // timestamp is written with putInt, so JavaScript receives an integer rather than a float.
    onceLocationResult.putInt("timestamp", 0);

    promise.resolve(onceLocationResult);
  }

  private void initClient() throws Exception {
  }
}
