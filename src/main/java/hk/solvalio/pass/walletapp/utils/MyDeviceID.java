package hk.solvalio.pass.walletapp.utils;

import android.os.Build;

import java.util.UUID;

public class MyDeviceID {

    /**
     * The device library identifier sent to pass web services: a name-based UUID of the device's
     * build properties, so it is the same on every call.
     */
    public static String getDeviceId() {
        String device = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        return UUID.nameUUIDFromBytes(device.getBytes()).toString();
    }

}
