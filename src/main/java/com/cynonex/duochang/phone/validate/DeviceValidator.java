package com.cynonex.duochang.phone.validate;

/**
 * Tells a usable box id from an empty or unset one (all zeros).
 */
public final class DeviceValidator {

    private DeviceValidator() {
    }

    public static boolean isInvalid(String deviceId) {
        return deviceId == null || deviceId.trim().length() == 0 || deviceId.trim().matches("0+");
    }
}
