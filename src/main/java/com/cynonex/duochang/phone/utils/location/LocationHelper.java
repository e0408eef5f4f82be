package com.cynonex.duochang.phone.utils.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.cynonex.Common.utils.EvAppState;
import com.cynonex.EvUtils.Logger;

/**
 * The phone's last known place, found once through the network location when the user allows it;
 * the app state reports it through PROVIDER.
 */
public final class LocationHelper {

    private static final String TAG = "LocationHelper";
    private static Location lastLocation = null;

    /** The app state's view of the last place (-1 when none is known; no city name here). */
    public static final EvAppState.LocationProvider PROVIDER = new EvAppState.LocationProvider() {
        @Override
        public String getCityName() {
            return null;
        }

        @Override
        public double getLongitude() {
            return lastLocation == null ? -1 : lastLocation.getLongitude();
        }

        @Override
        public double getLatitude() {
            return lastLocation == null ? -1 : lastLocation.getLatitude();
        }
    };

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    private LocationHelper() {
    }

    public static Location getLastLocation() {
        return lastLocation;
    }

    /** Asks for one network fix; nothing happens without the location permission or provider. */
    @SuppressWarnings("deprecation")
    public static void startLocating(Context context) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.debug(TAG, "no location permission");
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return;
        }
        Location known = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (known != null) {
            lastLocation = known;
        }
        manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, listener, Looper.getMainLooper());
    }
}
