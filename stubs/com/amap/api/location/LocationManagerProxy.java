// Stand-in for the AMap location SDK: no positioning is done. Each request reports one fix, on
// the main thread, at the place set in the static fields below (tests may change them; a null
// city makes the fix fail with an error code).
package com.amap.api.location;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.location.core.AMapLocException;

public class LocationManagerProxy {

    /** City every fix reports. */
    public static String city = "北京市";
    /** Province every fix reports. */
    public static String province = "北京市";

    /** Error code of a fix when no city is set. */
    static final int ERROR_NO_RESULT = 33;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<AMapLocationListener> listeners = new ArrayList<AMapLocationListener>();

    private LocationManagerProxy() {
    }

    public static LocationManagerProxy getInstance(Context context) {
        return new LocationManagerProxy();
    }

    /**
     * GPS is never used here, so this flag changes nothing.
     */
    public void setGpsEnable(boolean enable) {
    }

    /**
     * minTime and minDistance are ignored and only one fix comes per request; the SDK repeats
     * fixes by them.
     */
    public void requestLocationData(final String provider, long minTime, float minDistance,
            final AMapLocationListener listener) {
        listeners.add(listener);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Dropped when the listener was removed (or the proxy destroyed) in the meantime.
                if (!listeners.remove(listener)) {
                    return;
                }
                AMapLocation location = new AMapLocation(provider);
                location.setTime(System.currentTimeMillis());
                location.setProvince(province);
                location.setCity(city);
                if (city == null) {
                    location.setAMapException(new AMapLocException(ERROR_NO_RESULT, "no location result"));
                }
                listener.onLocationChanged(location);
            }
        });
    }

    public void removeUpdates(AMapLocationListener listener) {
        while (listeners.remove(listener)) {
            // remove every pending request of this listener
        }
    }

    public void destroy() {
        listeners.clear();
    }

    /** Same as destroy(); the SDK has both spellings. */
    public void destory() {
        destroy();
    }
}
