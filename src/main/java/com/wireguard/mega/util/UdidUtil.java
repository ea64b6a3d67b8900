/*
 * Gets a device identifier from DeviceUuidFactory as a string, or null when the identifier is
 * rejected or the lookup throws.
 */
package com.wireguard.mega.util;

import android.content.Context;

import com.wireguard.mega.uuid.DeviceUuidFactory;

public class UdidUtil {
    /**
     * Rejects null, empty, the literal text "null" or "Null", and anything shorter than eight
     * characters.
     */
    private static boolean invalid(String device_id){
        return device_id == null || device_id.isEmpty()
                || (device_id != null && (device_id.equals("null") || device_id.equals("Null") || device_id.equals("Null")))
                || (device_id != null && device_id.length() < 8);
    }

    public static String getUniqueIdentifier(Context context){
        try {
            DeviceUuidFactory deviceUuidFactory = new DeviceUuidFactory(context);
            String device_id =   deviceUuidFactory.getUuid().toString();
            if(invalid(device_id)){
                return null;
            }else {
                return device_id;
            }
        } catch (Exception e){
            // Any exception, including one from the factory, yields null.
            e.printStackTrace();
        }
        return null;
    }
}
